/*
 * Holds the explore playlist and the current position in it. init loads both from Hawk storage,
 * and after each setMusics a new thread writes them back. setMusics replaces the contents and
 * trims the list to at most fifteen entries around the position. init must run before any other
 * call, because the list is null until it is loaded.
 */
package com.solnevia.android.model;

import android.util.Log;

import com.solnevia.android.bean.ExploreInfo;
import com.orhanobut.hawk.Hawk;

import java.util.LinkedList;
import java.util.List;

public class ExploreManager {

    private static final String TAG = "ExploreManager";
    private static final String KEY_MUSICS = "musics";
    private static final String KEY_POSITION = "position";
    public static final int MAX_LIST_COUNT = 15;

    private int position = 0;
    private List<ExploreInfo> musicList;
    private static ExploreManager instance = new ExploreManager();

    public static ExploreManager getInstance(){
        return instance;
    }

    private ExploreManager(){

    }

    public void init(){
        getFromHawk();
    }

    public void setMusics(List<ExploreInfo> musics, int position){
        // keepListSize may replace musicList with a subList view of the list that was just filled,
        // so the list handed to callers afterwards can be that view.
        synchronized (this.musicList){
            this.musicList.clear();
            this.musicList.addAll(musics);

            this.position = keepListSize(position);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                saveToHawk();
            }
        }).start();
    }

    /**
     * Trims the list to MAX_LIST_COUNT and returns the position remapped into the trimmed list. If
     * at least 15 items follow the position, the window starts at it: with total 30 and position
     * 5, items 5..19 are kept and 0 is returned. Otherwise the last 15 are kept: with total 20 and
     * position 10, offset is 5, items 5..19 are kept and 5 is returned.
     */
    private int keepListSize(int position) {
        int currentPosition = position;
        int total = musicList.size();
        if (total > MAX_LIST_COUNT){
            if (total - position - 1 >= MAX_LIST_COUNT){
                currentPosition = 0;
                musicList = musicList.subList(position, position + MAX_LIST_COUNT);
            }else{
                int offset = musicList.size() - MAX_LIST_COUNT;
                currentPosition = position - offset;
                musicList = musicList.subList(offset, total);
            }
        }

        return currentPosition;
    }

    public void reset(){
        this.musicList.clear();
    }

    public boolean isEmpty(){
        return this.musicList.isEmpty();
    }

    public int getPosition(){
        return this.position;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public List<ExploreInfo> getAll(){
        return musicList;
    }

    public ExploreInfo get(int position){
        ExploreInfo e = null;
        // An index outside the list yields null instead of an exception.
        if (position >= 0 && position < musicList.size()){
            e = musicList.get(position);
        }
        return e;
    }

    public int getIndexOf(ExploreInfo e){
        return musicList.indexOf(e);
    }

    public int getSize(){
        return musicList.size();
    }

    private void saveToHawk(){
        try{
            synchronized (musicList){
                Hawk.put(KEY_MUSICS, musicList);
            }

            Hawk.put(KEY_POSITION, position);
        }catch(Exception e){
            Log.e(TAG, "Error on saveToHawk");
        }
    }

    private void getFromHawk(){
        // Nothing stored gives an empty LinkedList and position 0.
        this.musicList = Hawk.get(KEY_MUSICS, new LinkedList<ExploreInfo>());
        this.position = Hawk.get(KEY_POSITION, 0);
    }
}
