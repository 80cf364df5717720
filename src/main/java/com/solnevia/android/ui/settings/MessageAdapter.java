/*
 * Adapts a list of server notification items to ListView rows. The list is kept by reference, so
 * later changes to it show up after notifyDataSetChanged, and getItemId is simply the position.
 * getView keeps a ViewHolder in each row's tag, so the child lookups run once per inflated row.
 */
package com.solnevia.android.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.util.Common;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One row per notification: the sender's avatar and name, what happened and when.
 */
public class MessageAdapter extends BaseAdapter {
  private Context context;
  private List<ResultBeans.SMessageItem> data;

  public MessageAdapter(Context context, List<ResultBeans.SMessageItem> data) {
    this.context = context;
    this.data = data;
  }

  @Override
  public int getCount() {
    // data must be non-null, because its size is read on every layout pass.
    return data.size();
  }

  @Override
  public Object getItem(int position) {
    return data.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ResultBeans.SMessageItem item = data.get(position);
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.userIcon = (ImageView) convertView.findViewById(R.id.message_user_icon);
      viewHolder.userName = (TextView) convertView.findViewById(R.id.message_user_name);
      viewHolder.text = (TextView) convertView.findViewById(R.id.message_text);
      viewHolder.time = (TextView) convertView.findViewById(R.id.message_time);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // Every field is set again on each call, since a reused row still shows the previous item.
    // Constants.options supplies the round placeholder avatar.
    ImageLoader.getInstance().displayImage(item.fromUserpic, viewHolder.userIcon, Constants.options);
    viewHolder.userName.setText(item.fromUserName);
    // Type "8" is a new follower. The other types concern a share: title says what happened and
    // content names the song or quotes the comment.
    viewHolder.text.setText("8".equals(item.ntype) ? item.title : item.title + "：" + item.content);
    // time is a numeric string, in the unit the other time labels use.
    viewHolder.time.setText(Common.getProperTimeString(Long.parseLong(item.time)));
    return convertView;
  }

  /**
   * Holds the four child views, looked up once per inflated row.
   */
  private static class ViewHolder {
    ImageView userIcon;
    TextView userName;
    TextView text;
    TextView time;
  }
}
