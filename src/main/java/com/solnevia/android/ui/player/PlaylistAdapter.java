/*
 * Supplies the rows of a playlist list view. Each row shows the track's 1-based position, name and
 * singer, and the row at the current play position is drawn in a highlight color. setPlayPosition
 * moves only the highlight, while setData swaps both the playlist and the highlighted index. Both
 * call notifyDataSetChanged so the list redraws. Row views are reused through a ViewHolder kept in
 * each view's tag.
 */
package com.solnevia.android.ui.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Track;

public class PlaylistAdapter extends BaseAdapter {
	private IPlaylist list;
	/**
	 * -1 means no row is highlighted; getView compares this value with each row's position.
	 */
	private int playPosition = -1;
	private Context context;

	public PlaylistAdapter(IPlaylist list, Context ctx) {
		this.list = list;
		this.context = ctx;
	}

	public void setPlayPosition(int playPosition) {
		this.playPosition = playPosition;
		notifyDataSetChanged();
	}

	public void setData(IPlaylist list, int index) {
		this.list = list;
		this.playPosition = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows an empty list. getView reads rows from getPlaylist(), so this
		// total must not exceed that list's size.
		return list != null ? list.getTotalSize() : 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a new row is inflated and has its views looked up; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_playlist, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		PlaylistEntry entry = list.getPlaylist().get(position);
		Track track = entry.getTrack();
		viewHolder.musicName.setText(track.getName());
		viewHolder.singerName.setText(track.getSinger());
		// Positions start at 0 but the shown number at 1, so row 0 reads "1".
		String number = (position + 1) + "";
		viewHolder.orderNum.setText(number);

		// Both branches set every color because a recycled view may still carry the highlight from
		// the row it last showed.
		if (playPosition != -1 && position == playPosition) {
			viewHolder.orderNum.setTextColor(convertView.getResources().getColor(R.color.current_play_color));
			viewHolder.musicName.setTextColor(convertView.getResources().getColor(R.color.current_play_color));
			viewHolder.singerName.setTextColor(convertView.getResources().getColor(R.color.current_play_color));
		} else {
			viewHolder.orderNum.setTextColor(convertView.getResources().getColor(R.color.black_pure));
			viewHolder.musicName.setTextColor(convertView.getResources().getColor(R.color.black_pure));
			viewHolder.singerName.setTextColor(convertView.getResources().getColor(R.color.default_singer_color));
		}

		return convertView;
	}

	/**
	 * Holds a row's three TextViews, looked up once per inflated view.
	 */
	class ViewHolder {
		TextView orderNum;
		TextView musicName;
		TextView singerName;

		public ViewHolder(View view) {
			orderNum = (TextView) view.findViewById(R.id.order_num);
			musicName = (TextView) view.findViewById(R.id.music_name);
			singerName = (TextView) view.findViewById(R.id.singer_name);
		}
	}
}
