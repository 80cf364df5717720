/*
 * Chooses the cache directory, so callers need not check the storage state themselves.
 */
package com.solnevia.android.util;

import android.content.Context;

import java.io.File;

public class AndroidCacheUtils {

    /**
     * The app's cache root: external cache when storage is available, else internal cache.
     */
    public static File getCacheDirFile(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
