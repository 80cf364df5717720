/*
 * Backs a list of favorite songs in which each row can be ticked for deletion. A parallel int
 * array, one entry per row, holds CHOSEN or NOT_CHOSEN. getView paints each row's box from that
 * array, and a row tap flips the entry and the icon in place. Callers read or overwrite that same
 * array through getChosenItems and count ticks with getSelectedCount. They must call
 * refreshAfterDelete whenever the list length changes, so the array is rebuilt at the new size
 * with every row unticked.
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
import com.solnevia.android.bean.ResultBeans;

import java.util.List;

public class EditStoreAdapter extends BaseAdapter {
    //=========================================== 声明变量 ============================================//
    private Context context;
    private List<ResultBeans.SNewFavlistItem> data;
    /**
     * Indexed by adapter position. Its length is fixed to getCount() when it is built, so it only
     * tracks the list while the list keeps that length.
     */
    private int[] chosenItems;

    //需要传递给外部的数据
    public static final int CHOSEN = 1;
    public static final int NOT_CHOSEN = 0;

    //编辑点击事件的监听
    private OnStoreClickListener listener;

    //=========================================== 初始化变量 ============================================//
    /**
     * 构造函数
     */
    public EditStoreAdapter(Context context, List<ResultBeans.SNewFavlistItem> data) {
        this.context = context;
        this.data = data;
        initChosenItems();
    }

    /**
     * 初始化已点击的项目的数组
     */
    private void initChosenItems() {
        chosenItems = null;
        // Sized from getCount(), so a null list gives an empty array rather than an error. A fresh
        // int array already holds 0, which equals NOT_CHOSEN, and the loop below writes the same
        // value explicitly.
        chosenItems = new int[getCount()];
        if (chosenItems.length > 0) {
            for (int i = 0; i < chosenItems.length; i++) {
                chosenItems[i] = NOT_CHOSEN;
            }
        }
    }

    /**
     * 需要返回给外部的已选择的项数组
     * @return
     */
    public int[] getChosenItems() {
        // Returns the live array, not a copy, so writes by the caller change what getView draws on
        // its next pass.
        return chosenItems;
    }

    public void refreshAfterDelete() {
        // Rebuilding before notifying keeps the array length equal to the row count the ListView
        // will ask for. Every selection is dropped: five rows with two ticked become three
        // unticked rows once those two are removed.
        initChosenItems();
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
            final ResultBeans.SNewFavlistItem item = data.get(i);

            if (view == null) {
                //创建新的表格项目
                view = LayoutInflater.from(context).inflate(R.layout.item_edit_store, viewGroup, false);
                //获取表格项目中各个出现的对象
                viewHolder.chooseBox = (ImageView) view.findViewById(R.id.edit_choose_box);
                viewHolder.musicName = (TextView) view.findViewById(R.id.edit_music_name);
                viewHolder.singerName = (TextView) view.findViewById(R.id.edit_singer_name);
                //设置表格项目的标签
                view.setTag(viewHolder);
            } else {    //在表格重用时使用
                //直接取出标签放着的控件
                viewHolder = (ViewHolder) view.getTag();
            }

            //根据标记的数值设置chooseBox的图片样式
            if (chosenItems[i] == NOT_CHOSEN) {
                viewHolder.chooseBox.setImageResource(R.drawable.store_pick1);
            } else {
                viewHolder.chooseBox.setImageResource(R.drawable.store_pick2);
            }

            //设置数据选项目上显示的内容
            viewHolder.musicName.setText(item.music.name);
            viewHolder.singerName.setText(item.music.singerName);

            //设置点击事件，配置每个表格项的点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder comes from the tag set when the row was inflated. i is the
                    // position this view was last bound to, since each bind replaces the listener.
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    if (chosenItems[i] == NOT_CHOSEN) {
                        viewHolder.chooseBox.setImageResource(R.drawable.store_pick2);
                        chosenItems[i] = CHOSEN;
                    } else {
                        viewHolder.chooseBox.setImageResource(R.drawable.store_pick1);
                        chosenItems[i] = NOT_CHOSEN;
                    }
                }
            });
            return view;
        }
        return null;
    }

    /**
     * 返回已经选择的项数
     * @return
     */
    public int getSelectedCount() {
        int count = 0;
        // Walks the whole array, so the cost grows with the list; for example {1,0,1} gives 2.
        for (int i = 0; i < chosenItems.length; i++) {
            if (chosenItems[i] == CHOSEN) {
                count++;
            }
        }
        return count;
    }

    //=========================================== 自定义设置 ============================================//
    /**
     * 内部类，用于缓存表格项中的控件
     * 通过setTag()和getTag()实现重用
     */
    private class ViewHolder {
        ImageView chooseBox;
        TextView musicName;
        TextView singerName;
    }

    public interface OnStoreClickListener {
        void onItemClick(View view, int position);
        void onSelectMusics(int num);
    }
}
