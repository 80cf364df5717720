/*
 * Shows the user's favorite songs as numbered rows, each with a download-state icon and delete and
 * share controls; tapping either control closes the row's swipe menu. The list is held by
 * reference and can be swapped with setData. downloadStates, keyed by music URL, decides the icon,
 * and playPosition picks one row to draw in the highlight colour. A delete tap notifies the
 * listener, then removes the row from the held list itself and shifts playPosition to match. A
 * share tap only passes the song to the listener.
 */
package com.solnevia.android.ui.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.bean.BaseMusic;
import com.solnevia.android.bean.StoreBean;
import com.solnevia.android.widget.swipelistview.SwipeItemLayout;

import java.util.List;
import java.util.Map;

public class MyStoreAdapter extends BaseAdapter{
    //=========================================== 声明变量 ============================================//
    private Context context;
    private List<StoreBean> data;
    /**
     * Looked up by each song's music URL. A missing key or false shows the not-downloaded icon;
     * only true shows the downloaded one.
     */
    private Map<String, Boolean> downloadStates;
    //当前播放的位置，-1表示没有
    private int playPosition = -1;

    //编辑点击事件的监听
    private OnStoreClickListener listener;

    /**
     * 构造函数
     */
    public MyStoreAdapter(Context context, List<StoreBean> data, Map<String, Boolean> downloadStates) {
        this.context = context;
        this.data = data;
        this.downloadStates = downloadStates;
    }

    public void setData(List<StoreBean> data) {
        // Replaces the held list with the caller's object, so later deletes in getView remove from
        // that new list.
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * 设置点击事件的监听
     *
     * @param listener
     */
    public void setListener(OnStoreClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置当前播放的位置
     * @param playPosition
     */
    public void setPlayPosition(int playPosition) {
        // Does not redraw; the highlight moves only on the next notifyDataSetChanged or rebind.
        this.playPosition = playPosition;
    }

    //=========================================== 提供ListView需要的数据 ============================================//
    /**
     * 返回数据的大小
     *
     * @return
     */
    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * 返回指定位置的表格项
     * convertView为空时创建新的表格项，否则重用已有的表格项
     *
     * @param i
     * @param view
     * @param viewGroup
     * @return
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        //声明控件类型的变量
        ViewHolder viewHolder = new ViewHolder();

        //获取对应的数据
        if (i <= data.size()) {
            final StoreBean item = data.get(i);
            // Captured as final so the delete handler reads the URL and share id of the song bound
            // here.
            final BaseMusic music = item.getMusic();

            if (view == null) {
                //创建新的表格项目
                view = LayoutInflater.from(context).inflate(R.layout.item_profile_store, viewGroup, false);
                //获取表格项目中各个出现的对象
                viewHolder.listNum = (TextView) view.findViewById(R.id.list_num);
                viewHolder.musicName = (TextView) view.findViewById(R.id.store_music_name);
                viewHolder.singerName = (TextView) view.findViewById(R.id.store_singer_name);
                viewHolder.delete = (TextView) view.findViewById(R.id.store_list_delete);
                viewHolder.share = (TextView) view.findViewById(R.id.store_list_share);
                viewHolder.downloadState = (ImageView) view.findViewById(R.id.store_download_state);
                //设置表格项目的标签
                view.setTag(viewHolder);
            }else {    //在表格重用时使用
                //直接取出标签放着的控件
                viewHolder = (ViewHolder) view.getTag();
            }
            //设置数据选项目上显示的内容
            viewHolder.listNum.setText(String.valueOf(i+1));    //为了表示正常顺序
            viewHolder.musicName.setText(music.getMusicName());
            viewHolder.singerName.setText(music.getSinger());
            // The null check comes first because unboxing a missing Boolean would throw.
            if (downloadStates.get(music.getMusicUrl()) != null && downloadStates.get(music.getMusicUrl())) {
                viewHolder.downloadState.setImageResource(R.drawable.store_loaded);
            }else {
                viewHolder.downloadState.setImageResource(R.drawable.store_not_load);
            }
            //显示当前播放的项目
            if (playPosition != -1 && i == playPosition) {
                viewHolder.listNum.setTextColor(view.getResources().getColor(R.color.current_play_color));
                viewHolder.musicName.setTextColor(view.getResources().getColor(R.color.current_play_color));
                viewHolder.singerName.setTextColor(view.getResources().getColor(R.color.current_play_color));
            } else {
                viewHolder.listNum.setTextColor(view.getResources().getColor(R.color.black_pure));
                viewHolder.musicName.setTextColor(view.getResources().getColor(R.color.black_pure));
                viewHolder.singerName.setTextColor(view.getResources().getColor(R.color.default_singer_color));
            }

            //配置每个表格项上出现的控件的点击事件
            final View finalConvertView = view;
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //获取删除目标的音乐地址和编号
                    String fileName = music.getMusicUrl();
                    String id = String.valueOf(music.getShareId());
                    ((SwipeItemLayout)finalConvertView).smoothCloseMenu();
                    // The listener gets the share id as a string and the music URL. The local
                    // removal below happens whether or not a listener is set.
                    if (listener != null) {
                        listener.onDeleteClick(id, fileName);
                    }
                    // Removes by the position captured at bind time from the list this adapter
                    // holds, then redraws so the numbering and the playing row shift up.
                    data.remove(i);
                    // Keeps playPosition on the same song. With row 3 playing, deleting row 1
                    // moves it to 2, deleting row 3 clears it to -1, and deleting row 5 leaves it
                    // at 3.
                    if (i < playPosition) {
                        playPosition--;
                    } else if (i == playPosition) {
                        playPosition = -1;
                    }
                    notifyDataSetChanged();
                }
            });
            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SwipeItemLayout)finalConvertView).smoothCloseMenu();
                    if (listener != null) {
                        // Passes the song object from the bound item; no row is removed.
                        listener.onShareClick(item.getMusic());
                    }
                }
            });
            return view;
        }
        return null;
    }

    //=========================================== 自定义设置 ============================================//
    /**
     * 内部类，用于缓存表格项中的控件
     * 通过setTag()和getTag()实现重用
     */
    private class ViewHolder {
        TextView listNum;
        TextView musicName;
        TextView singerName;
        TextView delete;
        TextView share;
        ImageView downloadState;
    }

    /**
     * 删除和分享点击事件的监听
     */
    public interface OnStoreClickListener {
        void onDeleteClick(String fid, String fileName);
        void onShareClick(BaseMusic music);
    }
}
