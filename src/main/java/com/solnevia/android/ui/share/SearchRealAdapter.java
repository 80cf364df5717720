/*
 * Binds parallel lists of song ids, names, singers and albums into search-result rows, draws the
 * search words in red and loads each row's cover from a URL map keyed by song id. setData must run
 * before the list asks for rows, because getCount and every bind read those lists. Taps on a row's
 * play toggle and on its info area go back to the host through AdapterCallback. The adapter also
 * records which position was last toggled and whether it ended checked, so a later rebind restores
 * the checked state only on that row.
 */
package com.solnevia.android.ui.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnevia.android.R;
import com.solnevia.android.util.MyUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class SearchRealAdapter extends BaseAdapter {

    public void setCallback(AdapterCallback itc) {
        mCallback = itc;
    }

    /**
     * playInActivity receives true when the tapped toggle ended up checked (play) and false when
     * it was unchecked (pause); shareInActivity fires when the row's info area is tapped.
     */
    public interface AdapterCallback {
        void playInActivity(int position, boolean flag);

        void shareInActivity(int position);
    }

    private AdapterCallback mCallback = null;
    private LayoutInflater mInflater;
    /**
     * The lists are read with the same position, and getCount uses mSong's size, so each list must
     * be at least as long as mSong.
     */
    private ArrayList<String> mMids;
    private ArrayList<String> mSong;
    private ArrayList<String> mSinger;
    private ArrayList<String> mAlumn;
    /**
     * Maps an id from mMids to that row's cover URL; an id with no entry passes a null URL to
     * ImageLoader.
     */
    private Map<String, String> mURLs;
    /**
     * The search words joined with "|", passed to MyUtils.getSpanText to pick the text to colour.
     */
    private String mKeys;
    /**
     * -1 means no row has been toggled yet, so no toggle is drawn checked.
     */
    private int mCurrent = -1;
    private boolean mIsPlaying = false;

    public SearchRealAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @SuppressWarnings("rawtypes")
    public void setData(ArrayList ids, ArrayList song, ArrayList singer,
            ArrayList alumn, Map<String, String> urls, String search) {
        mMids = ids;
        mSong = song;
        mSinger = singer;
        mAlumn = alumn;
        mURLs = urls;
        // 多个关键字用 "|" 连接
        String[] strs = search.split(" ");
        if (strs == null || strs.length <= 1) {
            mKeys = search;
        } else {
            mKeys = strs[0];
            for (int i = 1; i < strs.length; i++) {
                mKeys = mKeys.concat("|" + strs[i]);
            }
        }
    }

    public void setCurrentPlay(int position) {
        mCurrent = position;
    }

    @Override
    public int getCount() {
        // Reads mSong directly, so this fails if setData has not been called yet.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.search_real_item, null);
            viewHolder.hSong = (TextView) convertView
                    .findViewById(R.id.search_songname);
            viewHolder.hSinger = (TextView) convertView
                    .findViewById(R.id.search_singername);
            viewHolder.hSearchAll = convertView
                    .findViewById(R.id.search_ss_view);
            viewHolder.hAlumnImage = (ImageView) convertView
                    .findViewById(R.id.search_alumn_image);
            viewHolder.hPlayButton = (ToggleButton) convertView
                    .findViewById(R.id.search_play_button);
            // The holder is stored on the row so a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            // A recycled row arrives with its old holder, and setContent below overwrites all of
            // its text, listeners and image.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setContent(viewHolder, position);
        return convertView;
    }

    private void setContent(ViewHolder h, final int position) {
        h.hSong.setText(MyUtils.getSpanText(mKeys, mSong.get(position),
                Color.RED));
        // Singer and album are shown as "singer - album" and highlighted with the same keys as the
        // song name.
        h.hSinger.setText(MyUtils.getSpanText(mKeys, mSinger.get(position)
                + " - " + mAlumn.get(position), Color.RED));
        // Rows are recycled, so the toggle is set on every bind; otherwise a reused row would
        // keep another song's checked state. Only the row last tapped to play shows checked.
        h.hPlayButton.setChecked(position == mCurrent && mIsPlaying);
        // The listener is replaced on every bind, so it always captures the position the row now
        // shows.
        h.hPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // The state is recorded before the callback runs, so a rebind triggered by the
                    // host already draws this row's toggle correctly.
                    mCurrent = position;
                    ToggleButton hToggleButton = (ToggleButton) v;
                    mIsPlaying = hToggleButton.isChecked();
                    if (hToggleButton.isChecked()) {
                        // 如果该按钮被按下
                        mCallback.playInActivity(position, true);
                    } else {
                        // 如果是点暂停
                        mCallback.playInActivity(position, false);
                    }
                }
            }
        });
        h.hSearchAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.shareInActivity(position);
                }

            }
        });
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory each cached
        // cover takes.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoader.getInstance().displayImage(
                mURLs.get(mMids.get(position)),
                h.hAlumnImage,
                options);
    }

    class ViewHolder {
        public TextView hSong; // 歌曲名
        public TextView hSinger; // 歌手名
        public View hSearchAll; // 整个ss区域
        public ImageView hAlumnImage; // 专辑图片
        public ToggleButton hPlayButton; // 播放按钮
    }
}
