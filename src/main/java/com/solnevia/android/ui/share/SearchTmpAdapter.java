/*
 * Lists suggestions while the user types. setData replaces both lists and the key pattern
 * together, and it must run before the adapter is used, because getCount reads mSong directly.
 * Each row is a bare TextView, reused when possible, and MyUtils.getSpanText colours it red
 * wherever the keys match.
 */
package com.solnevia.android.ui.share;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.util.MyUtils;

import java.util.ArrayList;

/**
 * Adapter for the suggestions shown while typing: one "song - singer" row per suggestion, with the
 * typed words highlighted. mSong and mSinger are parallel lists.
 */
public class SearchTmpAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<String> mSong;
    private ArrayList<String> mSinger;
    private String mKeys;

    public SearchTmpAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * For example, keys "  blue  sky " trim to "blue  sky", and the whitespace run then becomes
     * "|", giving "blue|sky".
     */
    public void setData(ArrayList<String> songs, ArrayList<String> singers, String keys) {
        mSong = songs;
        mSinger = singers;
        // Several words are joined with "|", as in SearchRealAdapter.
        mKeys = keys.trim().replaceAll("\\s+", "|");
    }

    @Override
    public int getCount() {
        // mSinger must be at least as long as mSong, because getView indexes both lists with the
        // same position.
        return mSong.size();
    }

    @Override
    public Object getItem(int position) {
        return mSong.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) mInflater.inflate(R.layout.item_search_tmp, parent, false);
        }
        row.setText(MyUtils.getSpanText(mKeys, mSong.get(position) + " - " + mSinger.get(position),
                Color.RED));
        return row;
    }
}
