/*
 * Shows, in a dialog, the users who spread a share, fetched from RequestApi in pages of 20.
 * onCreate builds the list and requests the first page. Each time the footer becomes the last
 * visible row once scrolling stops, the next page is requested while hasMore holds. Each reply is
 * parsed with Gson on the UI thread, appended to mData, and the last item's infectid becomes the
 * start value for the next request. A reply shorter than size ends paging. Tapping a row opens
 * GuestProfileActivity for that user; the close button and touches outside the window dismiss the
 * dialog.
 */
package com.solnevia.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.profile.GuestProfileActivity;
import com.solnevia.android.widget.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class InfectListDialogue extends Dialog {
	
	/**
	 * The start value for the next request: 0 before any items, then the infectid of the last item
	 * held.
	 */
	private int start = 0;
	/**
	 * Items asked for per request; a reply with fewer items than this ends paging.
	 */
	private int size = 20;
	private ListView mlvComment;
	private SpreaderAdapter mAdapter;
	private boolean hasMore = true;
	private boolean loading = false;
	private View loadMoreLayout;
	private TextView tvTitle;
	/**
	 * With the one-argument constructor both stay 0, so the request uses share id 0 and the title
	 * shows 0.
	 */
	private int shareId, total;
	/**
	 * Items shown by the adapter, appended in reply order and never cleared.
	 */
	List<ResultBeans.InfectListItem> mData;
	private Activity act;

	public InfectListDialogue(Activity act) {
		super(act, R.style.mythemedialog);
		mData = new LinkedList<ResultBeans.InfectListItem>();
		this.act = act;
	}

	public InfectListDialogue(Activity act, int shareId, int total) {
		super(act, R.style.mythemedialog);
		mData = new LinkedList<ResultBeans.InfectListItem>();
		this.act = act;
		this.shareId = shareId;
		this.total = total;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogue_infect_list);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		init();
		getInfectList(shareId);
	}
	 
	/**
	 * Any touch whose point falls outside the decor view's hit rectangle dismisses the dialog; the
	 * event is still passed on afterwards.
	 */
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev){  
        Rect dialogBounds = new Rect();  
        getWindow().getDecorView().getHitRect(dialogBounds);  
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {  
            // touch outside the dialog bounds
            dismiss();
        }  
        return super.dispatchTouchEvent(ev);
    }  
	  
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            //click side blank
            dismiss();
        }  
        // Returns false, so touches reaching this method are always reported as not consumed.
        return false;
    }

	private void init() {
		mlvComment = (ListView) findViewById(R.id.lv_spreader);
		mAdapter = new SpreaderAdapter();
		mlvComment.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		showTitle();
		findViewById(R.id.llay_spread_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		// The footer is a list row; its visibility shows whether more items are being loaded.
		loadMoreLayout = getLayoutInflater().inflate(
				R.layout.search_list_footer, null);
		mlvComment.addFooterView(loadMoreLayout);
		mlvComment.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getAdapter returns the ListView's wrapper, whose count includes the footer. With
				// 20 items plus the footer the count is 21, so lastVisible 20 means the footer
				// itself is on screen.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& mlvComment.getLastVisiblePosition() == mlvComment
								.getAdapter().getCount() - 1) {
					if (hasMore) {
						loadMoreLayout.setVisibility(View.VISIBLE);
						getInfectList(shareId);
					} else {
						loadMoreLayout.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void showTitle() {
		// Shows total followed by a fixed suffix.
		tvTitle.setText(total + "人妙推");
	}

	private void getInfectList(int shareId) {
		// Once a short or empty page has been seen, no further requests are made; nor while a
		// page is on its way, as its reply moves start.
		if (!hasMore || loading) {
			return;
		}
		loading = true;
		// Both callbacks post their work through act.runOnUiThread, because they change list data
		// and views.
		RequestApi.getInfectList(shareId, start, size, new RequestApi.ResponseListener() {

			@Override
			public void onSuccess(final String response) {
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loading = false;
						Gson gson = new Gson();
						ResultBeans.InfectLists data = gson.fromJson(response,
								ResultBeans.InfectLists.class);
						// A reply with a null item list adds nothing but is still handled below as
						// the end of paging.
						if(data.v.data!=null){
							mData.addAll(data.v.data);
						}
						if (mData.size() == 0) {
							start = 0;
						} else {
							// Example: if the last item's infectid is "4711", the next request
							// passes start 4711. A non-numeric infectid makes Integer.valueOf
							// throw NumberFormatException.
							start = Integer.valueOf(mData
									.get(mData.size() - 1).infectid);
						}
						// Example with size 20: a reply of 12 items sets hasMore to false. A reply
						// of exactly 20 keeps it true, so one more request is made, and it ends
						// paging only if it comes back empty or short.
						if (null == data.v.data || data.v.data.size() == 0
								|| data.v.data.size() < size) {
							hasMore = false;
						}
						mAdapter.notifyDataSetChanged();
						if (!hasMore) {
							loadMoreLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// hasMore is left unchanged, so scrolling to the footer again retries the
						// same start.
						loading = false;
						loadMoreLayout.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
	}

	/**
	 * Binds each item in mData to a row showing the avatar, nickname and a fixed prefix before
	 * sharem.
	 */
	private class SpreaderAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public SpreaderAdapter() {
			inflater = LayoutInflater.from(act);
		}

		@Override
		public int getCount() {
			// A null mData shows as an empty list.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mData == null ? 0 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through the ViewHolder stored in the view's tag, so findViewById
			// runs only when a row is first inflated. mData.get walks the LinkedList up to
			// position.
			final ResultBeans.InfectListItem item = mData.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_infect_list, null);
				viewHolder.layout = convertView.findViewById(R.id.item_layout);
				viewHolder.ivHead = (ImageView) convertView
						.findViewById(R.id.iv_head);
				viewHolder.tvNick = (TextView) convertView
						.findViewById(R.id.tv_nick);
				viewHolder.tvComment = (TextView) convertView
						.findViewById(R.id.tv_comment);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			// Avatars are cached in memory and on disk and drawn as circles. The default profile
			// image shows while loading, for an empty URI and on failure.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.profile_user_default)
					.showImageForEmptyUri(R.drawable.profile_user_default)
					.showImageOnFail(R.drawable.profile_user_default)
					.cacheInMemory(true).cacheOnDisk(true)
					.displayer(new CircleBitmapDisplayer()).considerExifParams(true)
					.build();
			ImageLoader.getInstance().displayImage(item.userpic,
					viewHolder.ivHead, options);
			viewHolder.tvNick.setText(item.nick);
			viewHolder.tvComment.setText("最近分享了 " + item.sharem);
			viewHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itProfile = new Intent(act,
							GuestProfileActivity.class);
					// uID is parsed to an int for the userid extra; a non-numeric value throws
					// when the row is tapped.
					itProfile.putExtra("userid", Integer.valueOf(item.uID));
					itProfile.putExtra("usernick", item.nick);
					act.startActivity(itProfile);
				}
			});
			return convertView;
		}
    	
    	/**
    	 * Holds one row's views, so reused rows skip repeated findViewById lookups.
    	 */
    	private class ViewHolder {
    		public View layout;
    		public ImageView ivHead;
    		public TextView tvNick;
    		public TextView tvComment;
		}
    } 
}
