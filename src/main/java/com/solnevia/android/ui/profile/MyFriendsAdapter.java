/*
 * Binds a list of friend entries to rows showing an avatar, a nickname, a recent-share line and a
 * follow toggle, and reports follow and row taps to an OnFriendClickListener. Rows reuse inflated
 * views through a ViewHolder kept in the view's tag. Every bind sets all state and click handlers
 * again, because a recycled row may have shown another friend. Follow taps are filtered first: a
 * signed-out user is sent to LoginOrRegisterActivity, and taps on one's own entry are undone, so
 * the listener hears only of a logged-in user following or unfollowing someone else.
 */
package com.solnevia.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnevia.android.R;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.widget.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyFriendsAdapter extends BaseAdapter {
  private Context context;
  private List<ResultBeans.SFriendItem> data;

  public interface OnFriendClickListener {
    void onFollowToggleClicked(ResultBeans.SFriendItem item, boolean isChecked, int position);
    void onUserItemClicked(int userId);
  }

  private OnFriendClickListener listener;

  public MyFriendsAdapter(Context context, List<ResultBeans.SFriendItem> data) {
    this.context = context;
    this.data = data;
  }

  public void setListener(OnFriendClickListener listener) {
    this.listener = listener;
  }

  /**
   * Replaces the whole list and redraws; passing null leaves the list empty, since getCount then
   * reports zero rows.
   */
  public void setData(List<ResultBeans.SFriendItem> data) {
    this.data = data;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return data != null ? data.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Only positions below getCount reach here, so data is non-null at this point.
    final ResultBeans.SFriendItem item = data.get(position);
    final ViewHolder viewHolder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_friends, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.userIcon = (ImageView)convertView.findViewById(R.id.user_icon);
      viewHolder.nickName = (TextView)convertView.findViewById(R.id.nick_name);
      viewHolder.recentState = (TextView)convertView.findViewById(R.id.recent_state);
      viewHolder.followToggle = (ToggleButton)convertView.findViewById(R.id.follow_toggle);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // Avatars are cached in memory and on disk and drawn as circles by CircleBitmapDisplayer.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer())
            .build();
    ImageLoader.getInstance().displayImage(item.userpic, viewHolder.userIcon, options);

    viewHolder.nickName.setText(item.nick);
    viewHolder.recentState.setText(context.getString(R.string.recent_share_song,item.sharem));
    // Any nonzero follow value shows the toggle as followed.
    if (item.follow == 0) {
      viewHolder.followToggle.setChecked(false);
    } else {
      viewHolder.followToggle.setChecked(true);
    }

    // Hiding with INVISIBLE rather than GONE keeps the row's layout the same for one's own entry;
    // Integer.valueOf throws NumberFormatException if uID is not numeric.
    if (UserManager.getInstance().getUserId() == Integer.valueOf(item.uID)) {
      viewHolder.followToggle.setVisibility(View.INVISIBLE);
    } else {
      viewHolder.followToggle.setVisibility(View.VISIBLE);
    }

    // The handler is attached again on each bind so it captures this row's item and position, not
    // those of the friend the recycled view showed before.
    viewHolder.followToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ToggleButton t = (ToggleButton) v;
        // A ToggleButton flips its state before onClick runs, so isChecked is the new state; the
        // early returns flip it back. For example, an unfollowed row tapped while signed out gives
        // true, which is reset to false.
        boolean isChecked = t.isChecked();
        if (!UserManager.getInstance().isLogin()) {
          context.startActivity(new Intent(context, LoginOrRegisterActivity.class));
          t.setChecked(isChecked ? false : true);
          return;
        }
        // The toggle is already hidden for one's own entry, and this check also undoes any tap
        // that still arrives for it.
        if (UserManager.getInstance().getUserId() == Integer.valueOf(item.uID)) {
          t.setChecked(isChecked ? false : true);
          return;
        }
        if (listener != null) {
          listener.onFollowToggleClicked(item, isChecked, position);
        }
      }
    });

    // A tap anywhere on the row opens the user by id, whether or not that user is followed.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onUserItemClicked(Integer.valueOf(item.uID));
        }
      }
    });
    return convertView;
  }

  private class ViewHolder {
    TextView nickName;
    TextView recentState;
    ToggleButton followToggle;
    ImageView userIcon;
  }
}
