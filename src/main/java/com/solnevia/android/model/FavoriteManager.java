/*
 * Keeps the user's favorite list and a map from each favorite's music URL to whether its MP3 is
 * already in the download folder. On a login change or favorite change it clears the list and
 * pages through the server 20 items at a time. Each page is appended and a download is queued for
 * every track. When a short page arrives, it rebuilds the download map from disk and posts a
 * FavoriteEvent. DownloadDoneEvent marks a URL as downloaded and raises the count. init must run
 * first to create the list and subscribe to the EventBus.
 */
package com.solnevia.android.model;

import com.google.gson.Gson;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.event.ChangeFavoriteEvent;
import com.solnevia.android.event.DownloadDoneEvent;
import com.solnevia.android.event.FavoriteEvent;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.util.AndroidMD5;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FavoriteManager {
    private static final int DEFAULT_STORE_ID = 0;
    private static FavoriteManager instance;
    private List<ResultBeans.SNewFavlistItem> favoriteList;
    /**
     * Keyed by music URL. A value is true once a file named by the URL's MD5 plus .mp3 exists in
     * the download directory.
     */
    private Map<String, Boolean> downloadStates = new HashMap<>();
    /**
     * Paging cursor: the fID of the last item of the previous full page, or 0 to start from the
     * first page.
     */
    private int currentShareId = DEFAULT_STORE_ID;
    private int downloadCount = 0;

    private FavoriteManager(){

    }

    public static FavoriteManager getInstance(){
        if (instance == null){
            instance = new FavoriteManager();
        }
        return instance;
    }

    public Map<String, Boolean> getDownloadStates(){
        return downloadStates;
    }

    public synchronized void init(){
        if (favoriteList == null){
            favoriteList = new LinkedList<>();
        }
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public void reset(){
    }

    /**
     * Rebuilds the map by checking the disk for each favorite. downloadCount is only incremented
     * here, not cleared, so it must be reset before the call, as the paging callback does.
     */
    public synchronized void refreshDownloadStates(){
        downloadStates.clear();
        for(ResultBeans.SNewFavlistItem item : favoriteList) {
            String path = AndroidMD5.MD5(item.music.murl);
            File file = new File(MiaDownloadManager.getInstance().getDownloadDir(), path + ".mp3");
            if (file.exists()){
                downloadStates.put(item.music.murl, true);
                downloadCount ++;
            }else{
                downloadStates.put(item.music.murl, false);
            }
        }
    }

    /**
     * Returns the absolute path of the finished MP3 for the URL, or null if there is none. Partial
     * downloads lack the .mp3 suffix and are not matched.
     */
    public String getIsReadyDownload(String url){
        String path = AndroidMD5.MD5(url);
        File file = new File(MiaDownloadManager.getInstance().getDownloadDir(), path + ".mp3");
        if (file.exists()){
            return file.getAbsolutePath();
        }else{
            return null;
        }
    }

    public List<ResultBeans.SNewFavlistItem> getFavoriteList(){
        return favoriteList;
    }

    public void setFavoriteList(List<ResultBeans.SNewFavlistItem> favoriteList){
        // A null or empty list is ignored and the current favorites are kept.
        if (favoriteList != null && favoriteList.size() > 0){
            this.favoriteList = favoriteList;
        }
    }

    public void addFavorites(List<ResultBeans.SNewFavlistItem> favoriteList){
        if (favoriteList != null && favoriteList.size() > 0) {
            this.favoriteList.addAll(favoriteList);
        }
    }

    public void removeFavorite(int position){
        // Positions at or past the end are ignored.
        if (favoriteList.size() > position){
            favoriteList.remove(position);
        }
    }

    public void onEvent(LoginChangeEvent event){
        favoriteList.clear();
        getStoreList();
    }


    private void getStoreList(){
        // Asks for up to 20 favorites following the current cursor.
        RequestApi.getFavoriteList(currentShareId, 20, new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {

                Gson gson = new Gson();
                ResultBeans.SNewFavlist favoriteData = gson.fromJson(response, ResultBeans.SNewFavlist.class);

                if (favoriteData.v.data != null){
                    FavoriteManager.getInstance().addFavorites(favoriteData.v.data);
                    for(ResultBeans.SNewFavlistItem one : favoriteData.v.data){
                        MiaDownloadManager.getInstance().addDownloadTask(one.music.murl);
                    }
                }
                // A full page of 20 means more may follow, so the cursor moves to the 20th item's
                // fID and the next page is requested. A shorter or empty page ends paging, resets
                // the cursor and count, and recounts downloads from disk before notifying
                // listeners.
                if (favoriteData.v.data != null && favoriteData.v.data.size() == 20) {
                    currentShareId = favoriteData.v.data.get(19).fID;
                    getStoreList();
                }else{
                    currentShareId = DEFAULT_STORE_ID;
                    downloadCount = 0;
                    FavoriteManager.this.refreshDownloadStates();
                    EventBus.getDefault().post(new FavoriteEvent());
                }
            }

            // On failure, paging stops with the cursor reset, so the next fetch starts from the
            // first page, and no FavoriteEvent is posted.
            @Override
            public void onFailed(int errCode, String errMsg) {
                currentShareId = DEFAULT_STORE_ID;
            }
        });
    }

    public void onEvent(ChangeFavoriteEvent event){
        favoriteList.clear();
        getStoreList();
    }

    /**
     * Synchronized with refreshDownloadStates so a completion event and a rebuild do not
     * interleave on the map and count.
     */
    public synchronized void onEvent(DownloadDoneEvent event){
        downloadStates.put(event.url, true);
        downloadCount ++;
    }

    public int getDownloadCount(){
        return downloadCount;
    }

}
