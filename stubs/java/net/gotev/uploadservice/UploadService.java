package net.gotev.uploadservice;

/**
 * Replacement for the upload service library's UploadService, with the member the app sets.
 * Uploads run on threads of their own here (see BinaryUploadRequest) and no broadcasts are sent,
 * so the namespace is kept but not read.
 */
public class UploadService {

    public static String NAMESPACE = "net.gotev";
}
