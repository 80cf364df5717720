/*
 * Downloads music files into a cache subfolder and deletes them. Each request is queued on a
 * SerialExecutor, which passes tasks one by one to a single-thread pool, so downloads and deletes
 * run in submission order. A file is written under the MD5 of its URL. Only after the whole stream
 * is copied is it renamed to that name plus .mp3, and that rename posts a DownloadDoneEvent. A
 * download is skipped when the final file exists or Wi-Fi data is unavailable.
 */
package com.solnevia.android.model;

import android.util.Log;

import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.event.DownloadDoneEvent;
import com.solnevia.android.util.AndroidCacheUtils;
import com.solnevia.android.util.AndroidMD5;
import com.solnevia.android.util.AndroidNetWorkUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MiaDownloadManager {

    private static final String TAG = "MiaDownloadManager";
    /**
     * Static but assigned a new SerialExecutor by the constructor, which runs once for the lazily
     * created singleton.
     */
    public static Executor executor;
    private File downloadDir;
    private static MiaDownloadManager instance;

    public static MiaDownloadManager getInstance(){
        if (instance == null){
            instance = new MiaDownloadManager();
        }
        return instance;
    }

    private MiaDownloadManager(){
        // Needs the MiaApplication instance, so the singleton must not be requested before the
        // application exists.
        downloadDir = new File(AndroidCacheUtils.getCacheDirFile(MiaApplication.getInstance()), "download");
        if (!downloadDir.exists()){
            downloadDir.mkdirs();
        }
        executor = new SerialExecutor();
    }

    public void addDownloadTask(final String path){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(path);
            }
        });
    }

    private void download(String path) {
        // Both names derive from the URL hash, so the same URL always maps to the same pair of
        // files.
        String fileName = AndroidMD5.MD5(path);
        File savePath = new File(downloadDir, fileName);
        File finallyPath = new File(downloadDir, fileName + ".mp3");
        if (finallyPath.exists()){
            Log.i(TAG, "file is existed");
            return;
        }
        if (!AndroidNetWorkUtils.isWifiDataEnable(MiaApplication.getInstance())){
            Log.i(TAG, "not wifi net, stop download");
            return;
        }
        // A leftover partial file from an earlier attempt is removed before writing starts.
        if (savePath.exists()){
            if (savePath.delete()){
                savePath = new File(downloadDir, fileName);
            }
        }
        Log.i(TAG, "download start");
        try{
            byte[] bs = new byte[1024];
            int len;
            URL url = new URL(path);
            InputStream is = url.openStream();
            OutputStream os = new FileOutputStream(savePath);
            while((len = is.read(bs)) != -1){
                os.write(bs, 0, len);
            }
            os.close();
            is.close();
            // only a completely written file gets the final name
            if (savePath.renameTo(finallyPath)){
                Log.i(TAG, "download end");
                EventBus.getDefault().post(new DownloadDoneEvent(path));
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void addDeleteTask(final String path){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delete(path);
            }
        });
    }

    /**
     * Removes the finished .mp3 if it exists. Only when it is absent does it try the unfinished
     * file without the suffix.
     */
    private void delete(String path){
        String fileName = AndroidMD5.MD5(path);
        File savePath = new File(downloadDir, fileName + ".mp3");
        if (savePath.exists()){
            if (savePath.delete()){
                Log.i(TAG, "file is deleted");
            }
        }else{
            File unfinishedPath = new File(downloadDir, fileName);
            if (unfinishedPath.exists()){
                if (unfinishedPath.delete()){
                    Log.i(TAG, "file is deleted");
                }
            }
        }
    }

    public File getDownloadDir(){
        return downloadDir;
    }

    /**
     * Chains tasks so that each one, when it ends, dispatches the next. mActive is null only while
     * the chain is idle, so execute dispatches directly only when nothing is queued or running.
     */
    private static class SerialExecutor implements Executor{

        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        @Override
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try{
                        r.run();
                    }finally {
                        // Runs even if the task throws, so one failed download does not stall the
                        // tasks queued behind it.
                        scheduleNext();
                    }
                }
            });
            if (mActive == null){
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext(){
            // Leaves mActive null once the deque is empty, which lets the next execute restart the
            // chain.
            if ((mActive = mTasks.poll()) != null){
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

    public static final Executor THREAD_POOL_EXECUTOR;
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "MiaDownloadManager #" + mCount.getAndIncrement());
        }
    };
    static {
        // One core and one maximum thread with a 128-slot queue. Combined with the serial
        // executor, at most one task from this class runs at a time.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                sPoolWorkQueue, sThreadFactory);
    }
}
