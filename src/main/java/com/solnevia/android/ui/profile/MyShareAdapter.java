/*
 * Binds a user's shared songs to rows with share text, time, cover, song and singer names, comment
 * and view counts, a play toggle, a store toggle and, for the host, a delete button. isHost is
 * fixed at construction and decides whether rows can be deleted and whether opening a row counts a
 * view. The playing row is tracked as playPosition, which is set from outside through
 * setPlayPosition and shifted here when a row is deleted. Store state and view counts are written
 * straight into the shown beans before the OnShareClickListener is called.
 */
package com.solnevia.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnevia.android.R;
import com.solnevia.android.bean.ProfileShareBean;
import com.solnevia.android.util.Common;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyShareAdapter extends BaseAdapter {
  /**
   * Values compared against getStar(); any value other than IS_STORED shows as not stored.
   */
  private static final int NOT_STORED = 0;
  private static final int IS_STORED = 1;
  private Context context;
  private boolean isHost;
  private List<ProfileShareBean> data;
  private OnShareClickListener listener;

  private DisplayImageOptions options;

  /**
   * -1 means no row is playing, and it matches no position.
   */
  private int playPosition = -1;

  public interface OnShareClickListener {
    void onDeleteClicked(int shareId);
    void onShareItemClicked(ProfileShareBean item);
    void onPlayClicked(ProfileShareBean item, boolean isChecked, int positon);
    void onStoreClicked(CompoundButton toggleButton, ProfileShareBean item, boolean isChecked);
  }

  public MyShareAdapter(Context context, List<ProfileShareBean> data, boolean isHost) {
    this.context = context;
    this.data = data;
    this.isHost = isHost;

    // Built once per adapter; default_cover stands in while loading, for an empty URL and on
    // failure.
    options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageOnLoading(R.drawable.default_cover)
            .showImageForEmptyUri(R.drawable.default_cover)
            .showImageOnFail(R.drawable.default_cover)
            .build();
  }

  public void setListener(OnShareClickListener listener) {
    this.listener = listener;
  }

  public void setData(List<ProfileShareBean> data) {
    this.data = data;
    notifyDataSetChanged();
  }

  public void setPlayPosition(int playPosition) {
    this.playPosition = playPosition;
  }

  /**
   * Returns the live list, so callers see the star and view-count changes this adapter writes into
   * its items.
   */
  public List<ProfileShareBean> getData() {
    return data;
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
    final ProfileShareBean item = data.get(position);
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_profile_share, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.shareContent = (TextView) convertView.findViewById(R.id.share_content);
      viewHolder.shareTime = (TextView) convertView.findViewById(R.id.share_time);
      viewHolder.musicCover = (ImageView) convertView.findViewById(R.id.music_cover);
      viewHolder.playMusic = (ToggleButton) convertView.findViewById(R.id.play_music);
      viewHolder.musicName = (TextView) convertView.findViewById(R.id.music_name);
      viewHolder.singerName = (TextView) convertView.findViewById(R.id.singer_name);
      viewHolder.storeToggle = (ToggleButton) convertView.findViewById(R.id.store_toggle);
      viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
      viewHolder.viewNum = (TextView) convertView.findViewById(R.id.view_num);
      viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.shareContent.setText(item.getShareContent());
    viewHolder.shareTime.setText(Common.getProperTimeString(item.getShareTime()));
    // getMusic() must be non-null for every item, since cover, song and singer all read from it.
    ImageLoader.getInstance().displayImage(item.getMusic().getAlbumUrl(), viewHolder.musicCover, options);
    viewHolder.musicName.setText(item.getMusic().getMusicName());
    viewHolder.singerName.setText(item.getMusic().getSinger());
    viewHolder.commentNum.setText(String.valueOf(item.getCommentNum()));
    viewHolder.viewNum.setText(String.valueOf(item.getViewNum()));

    // 判断是否已经喜欢
    if (item.getStar() == IS_STORED) {
      viewHolder.storeToggle.setChecked(true);
    } else {
      viewHolder.storeToggle.setChecked(false);
    }
    // A recycled view still holds the previous row's listener when setChecked runs above, and
    // setChecked fires that listener; the isPressed() check makes it ignore such programmatic
    // changes and react only to a user's touch.
    viewHolder.storeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null && buttonView.isPressed()) {
          if (isChecked) {
            // The bean is updated before the callback so a later rebind shows the new state even
            // if the list is not reloaded.
            item.setStar(IS_STORED);
          } else {
            item.setStar(NOT_STORED);
          }
          listener.onStoreClicked(buttonView, item, isChecked);
        }
      }
    });

    // 判断是不是播放中的歌曲

    if (playPosition != -1 && playPosition == position) {
      // Only the row equal to playPosition shows as playing.
      viewHolder.playMusic.setChecked(true);
    } else {
      viewHolder.playMusic.setChecked(false);
    }
    viewHolder.playMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null && buttonView.isPressed()) {
          // The position is passed along so the caller can hand it back through setPlayPosition.
          listener.onPlayClicked(item, isChecked, position);
        }
      }
    });

    /**
     * Host与Guest有区别
     */
    if (isHost) {
      viewHolder.delete.setVisibility(View.VISIBLE);
      viewHolder.delete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {

            // Keeps playPosition pointing at the same song once this row is removed: with row 5
            // playing, deleting row 2 gives 4, deleting row 5 gives -1, and deleting row 7 leaves
            // 5.
            if (playPosition != -1) {
              if (playPosition > position) {
                playPosition--;
              } else if (playPosition == position) {
                playPosition = -1;
              }
            }

            // Deletion is keyed by the music's share id, not by the row position.
            int sharedId = item.getMusic().getShareId();
            listener.onDeleteClicked(sharedId);
          }
        }
      });
    } else {
      // GONE removes the button from the layout, which is why the comment count needs a new rule.
      viewHolder.delete.setVisibility(View.GONE);
      // 删除按钮消失后，评论数靠右对齐
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.commentNum.getLayoutParams();
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      viewHolder.commentNum.setLayoutParams(lp);
    }

    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          if (!isHost) {
            // Only a guest opening a share adds one view, counted locally; the host opening their
            // own share leaves the count alone.
            item.setViewNum(item.getViewNum()+1);
          }
          listener.onShareItemClicked(item);
        }
      }
    });
    return convertView;
  }

  private class ViewHolder {
    TextView shareContent;
    TextView shareTime;
    ImageView musicCover;
    ToggleButton playMusic;
    TextView musicName;
    TextView singerName;
    ToggleButton storeToggle;
    TextView commentNum;
    TextView viewNum;
    ImageView delete;
  }
}
