/*
 * Eagerly created singleton wrapping a local HTTP caching proxy for streamed media, which stores
 * up to 512 MB in a music folder under the app cache directory. init must run before getProxyUrl,
 * which otherwise dereferences a null server.
 */
package com.solnevia.android.service;

import com.danikula.videocache.HttpProxyCacheServer;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.util.AndroidCacheUtils;

import java.io.File;

public class CacheProxyHelper {

    private static final String TAG = "CacheProxyHelper";
    private HttpProxyCacheServer httpProxyCacheServer;

    private static CacheProxyHelper instance = new CacheProxyHelper();
    /** 缓存总大小，512M */
    private static final int CACHE_SIZE = 512 * 1024 * 1024;


    private CacheProxyHelper() {
    }

    public static CacheProxyHelper getInstance() {
        return instance;
    }

    public void init() {
        File cacheRootDir = AndroidCacheUtils.getCacheDirFile(MiaApplication.getInstance());
        File cacheDir = new File(cacheRootDir, "music");
        if (!cacheDir.exists() || cacheDir.isFile()) {
            cacheDir.mkdirs();
        }

        // The cache limit is 512 * 1024 * 1024 = 536,870,912 bytes, which still fits in an int.
        httpProxyCacheServer = new HttpProxyCacheServer.Builder(MiaApplication.getInstance())
                .maxCacheSize(CACHE_SIZE)
                .cacheDirectory(cacheDir)
                .build();
    }

    /**
     * 获取代理url
     * @param url 需要播放的媒体url
     * @return 播放url
     */
    public String getProxyUrl(String url){
        // Returns a URL pointing at the local proxy, which serves the media for url through the
        // cache directory.
        return httpProxyCacheServer.getProxyUrl(url);
    }
}
