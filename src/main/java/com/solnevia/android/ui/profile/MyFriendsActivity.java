/*
 * Shows a user's fans and followed users in two tabs, and for the host also a user search. All
 * three share one ListView and one adapter, whose data setData swaps between the lists. A tab
 * fetches its first page of 10 on resume or on a tab switch. Scrolling to the last row calls
 * loadMore, which pages the tab lists when the tab bar is visible and the search results, in pages
 * of 20, when it is hidden. Server replies are parsed with Gson and applied to views through
 * runOnUiThread. The follow count in the tab label changes on FollowCountChangeEvent, received
 * through EventBus between onCreate and onDestroy.
 */
package com.solnevia.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.ResultBeans.SFriend;
import com.solnevia.android.bean.ResultBeans.SFriendItem;
import com.solnevia.android.event.FollowCountChangeEvent;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.serverapi.RequestApi.ResponseListener;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.ui.profile.MyFriendsAdapter.OnFriendClickListener;
import com.solnevia.android.widget.TabLineIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsActivity extends MiaActivity implements OnClickListener, OnFriendClickListener {

	/**
	 * Values of the "type" extra that pick the tab selected at start.
	 */
	public static final int FROM_FANS = 0;
	public static final int FROM_FOLLOW = 1;

	private EditText searchEdit;
	private ImageButton searchDelete;
	private ImageView back;
	private TextView cancel;
	private RadioGroup radioGroup;
	private RadioButton fansRadio;
	private RadioButton followRadio;
	private LinearLayout indicatorParent, searchParent;
	private TabLineIndicator indicator;
	/**
	 * Counts come from the extras and feed the tab labels; loadMore also keeps requesting pages
	 * only while a count exceeds the number of loaded items.
	 */
	private int fansCount;
	private int followCount;
	private ListView friendList;
	private MyFriendsAdapter adapter;
	private View mFooterView;

	/**
	 * Search paging goes on while this is true; a search page shorter than 20 clears it.
	 */
	private boolean hasMoreSearchResult = true;
	/**
	 * Set once search results are shown, so the next onResume leaves them in place instead of
	 * reloading a tab; that onResume then clears it.
	 */
	private boolean isBackToSearch = false;

	private int userId; // id of the user whose fans and follows are shown
	private boolean isHost;
	/**
	 * Page numbers start at 1: a first-page load resets them to 1, and loadMore increments them
	 * before each request.
	 */
	private int fansIndex = 1;
	private int followIndex = 1;
	private int searchIndex = 1;

	/**
	 * Loaded rows per source; loadMore appends later pages to these same lists.
	 */
	private List<SFriendItem> fansData = new ArrayList<SFriendItem>();
	private List<SFriendItem> followData = new ArrayList<SFriendItem>();
	private List<SFriendItem> searchData = new ArrayList<SFriendItem>();
	private int type = FROM_FANS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_friends);
		EventBus.getDefault().register(this);
		// Extras are read before initViews and configViews, which format the tab labels from the
		// counts and choose the starting tab from type.
		type = getIntent().getIntExtra("type", FROM_FANS);
		isHost = getIntent().getBooleanExtra("isHost", true);
		fansCount = getIntent().getIntExtra("fansCount", 0);
		followCount = getIntent().getIntExtra("followCount", 0);
		initViews();
		configViews();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume refreshes whichever tab is checked, unless search results are on screen.
		if (!isBackToSearch) {
			if (followRadio.isChecked()) {
				getFollowData();
			} else {
				getFansData();
			}
		} else {
			isBackToSearch = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void getFansData() {
		// userId is chosen on each load: the signed-in user for the host, else the "userId" extra
		// (0 if absent). loadMore and the follow handlers read this field, so a first-page load
		// must run before them.
		if (isHost) {
			userId = UserManager.getInstance().getUserId();
		} else {
			userId = getIntent().getIntExtra("userId", 0);
		}

		// first page Data
		fansIndex = 1;
		RequestApi.getUserFans(userId, fansIndex, 10, new ResponseListener() {

			@Override
			public void onSuccess(String json) {
				Gson gson = new Gson();
				final SFriend friends = gson.fromJson(json, SFriend.class);
				if (friends != null) {
					// The first page replaces the list; loadMore later appends further pages to
					// this same list. No list (no fans) leaves it empty.
					fansData = friends.v.info != null ? friends.v.info : new ArrayList<SFriendItem>();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The footer is shown only when a full page of 10 arrives, since more
							// may follow; a short page hides it and a null list leaves it
							// unchanged.
							if (friends.v.info != null && friends.v.info.size() < 10) {
								mFooterView.setVisibility(View.GONE);
							} else if (friends.v.info != null && friends.v.info.size() == 10) {
								mFooterView.setVisibility(View.VISIBLE);
							}

							// The reply may arrive after the user has switched tabs, so the data
							// is stored but the list shows it only if the fans tab is still
							// checked. The first reply to reach here creates the adapter.
							if (fansRadio.isChecked()) {
								if (adapter == null) {
									adapter = new MyFriendsAdapter(MyFriendsActivity.this, fansData);
									adapter.setListener(MyFriendsActivity.this);
									friendList.setAdapter(adapter);
								} else {
									adapter.setData(fansData);
									friendList.setSelection(0);
								}
							}

						}
					});
				}

			}

			@Override
			public void onFailed(int errCode, String errReason) {

			}
		});
	}

	private void getFollowData() {
		if (isHost) {
			userId = UserManager.getInstance().getUserId();
		} else {
			userId = getIntent().getIntExtra("userId", 0);
		}

		// first page Data
		followIndex = 1;
		RequestApi.getUserFollow(userId, followIndex, 10, new ResponseListener() {

			@Override
			public void onSuccess(String json) {
				Gson gson = new Gson();
				final SFriend friends = gson.fromJson(json, SFriend.class);
				if (friends != null) {
					followData = friends.v.info != null ? friends.v.info : new ArrayList<SFriendItem>();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Same footer rule as the fans tab: a full page of 10 shows it.
							if (friends.v.info != null && friends.v.info.size() < 10) {
								mFooterView.setVisibility(View.GONE);
							} else if (friends.v.info != null && friends.v.info.size() == 10) {
								mFooterView.setVisibility(View.VISIBLE);
							}
							// Stored either way; shown only if the follow tab is still checked.
							if (followRadio.isChecked()) {
								if (adapter == null) {
									adapter = new MyFriendsAdapter(MyFriendsActivity.this, followData);
									adapter.setListener(MyFriendsActivity.this);
									friendList.setAdapter(adapter);
								} else {
									adapter.setData(followData);
									friendList.setSelection(0);
								}
							}

						}
					});
				}
			}

			@Override
			public void onFailed(int errCode, String errReason) {

			}
		});
	}

	private void initViews() {

		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchDelete = (ImageButton) findViewById(R.id.search_delete);
		back = (ImageView) findViewById(R.id.back);
		cancel = (TextView) findViewById(R.id.cancel);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		fansRadio = (RadioButton) findViewById(R.id.fans_radio);
		followRadio = (RadioButton) findViewById(R.id.follow_radio);
		indicatorParent = (LinearLayout) findViewById(R.id.tab_indicator);
		friendList = (ListView) findViewById(R.id.user_list);
		searchParent = (LinearLayout) findViewById(R.id.search_parent);

		fansRadio.setText(getResources().getString(R.string.user_fans_number, fansCount));
		followRadio.setText(getResources().getString(R.string.user_follow_number, followCount));

		// Only the host gets the search bar.
		if (isHost) {
			searchParent.setVisibility(View.VISIBLE);
		} else {
			searchParent.setVisibility(View.GONE);
		}

	}

	private void configViews() {
		indicator = new TabLineIndicator(this);
		// Starting on the follow tab moves the indicator to half the screen width, e.g. 540 px on
		// a 1080 px wide screen. The change listener is attached later in this method, so checking
		// here starts no load; onResume does that.
		if (type == MyFriendsActivity.FROM_FOLLOW) {
			followRadio.setChecked(true);
			indicator.setLeftMargin(getResources().getDisplayMetrics().widthPixels / 2);
		}
		indicatorParent.addView(indicator);
		indicatorParent.postInvalidate();

		searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused the search box takes the spare width (weight 1); otherwise it
				// falls back to its own width (weight 0).
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				if (hasFocus) {
					lp.weight = 1f;
				} else {
					lp.weight = 0f;
				}
				v.setLayoutParams(lp);
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed text decides, so a box holding only spaces hides the clear button.
				if (searchEdit.getText().toString().trim().length() > 0) {
					searchDelete.setVisibility(View.VISIBLE);
				} else {
					searchDelete.setVisibility(View.GONE);
				}
			}
		});

		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search key starts a search; returning false leaves the event
				// unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// Cancel replaces back while results show; its click restores the tabs.
					back.setVisibility(View.INVISIBLE);
					cancel.setVisibility(View.VISIBLE);

					hideKeyboard();
					final String searchText = searchEdit.getText().toString().trim();
					// Each new search restarts at page 1 with paging enabled.
					searchIndex = 1;
					hasMoreSearchResult = true;
					RequestApi.getSearchUser(searchText, searchIndex, 20, new ResponseListener() {

						@Override
						public void onSuccess(String json) {
							Gson gson = new Gson();
							final SFriend friends = gson.fromJson(json, SFriend.class);
							if (friends != null) {
								searchData = friends.v.info;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										if (friends.v.info != null && friends.v.info.size() < 20) {
											mFooterView.setVisibility(View.GONE);
										} else if (friends.v.info != null && friends.v.info.size() == 20) {
											mFooterView.setVisibility(View.VISIBLE);
										}

										// Hiding the tab bar is what makes loadMore page search
										// results instead of a tab.
										indicatorParent.setVisibility(View.GONE);
										// No tab page may have made the adapter yet.
										if (adapter == null) {
											adapter = new MyFriendsAdapter(MyFriendsActivity.this, searchData);
											adapter.setListener(MyFriendsActivity.this);
											friendList.setAdapter(adapter);
										}
										adapter.setData(searchData);
										friendList.setSelection(0);
										isBackToSearch = true;

										// A short or missing page ends search paging, e.g. 13
										// results means no page 2.
										if (friends.v.info == null || friends.v.info.size() < 20) {
											hasMoreSearchResult = false;
										}
									}
								});
							}
						}

						@Override
						public void onFailed(int errCode, String errReason) {

						}
					});
				}
				return false;
			}
		});

		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching tabs slides the indicator. Fans reload only when nothing is cached.
				// For the host, follows are always fetched again; for other users, cached follows
				// are reused.
				switch (checkedId) {
				case R.id.fans_radio:
					indicator.smoothScroll(0);
					if (fansData.size() == 0) {
						getFansData();
					} else {
						adapter.setData(fansData);
						friendList.setSelection(0);
					}
					break;
				case R.id.follow_radio:
					indicator.smoothScroll(getResources().getDisplayMetrics().widthPixels / 2);
					if (isHost) {
						getFollowData();
					} else {
						if (followData.size() == 0) {
							getFollowData();
						} else {
							adapter.setData(followData);
							friendList.setSelection(0);
						}
					}
					break;
				default:
					break;
				}

			}
		});
		// The footer is added here, before any callback calls setAdapter, since ListView expects
		// footers to be added before its adapter is set.
		mFooterView = getLayoutInflater().inflate(R.layout.search_list_footer, null);
		friendList.addFooterView(mFooterView);
		friendList.setOnScrollListener(mScrollListen);

		searchDelete.setOnClickListener(this);
		back.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	private void loadMore() {

		// A visible tab bar means a tab list is showing; hidden means search results.
		if (indicatorParent.getVisibility() == View.VISIBLE) {
			if (fansRadio.isChecked()) {
				// With fansCount 25 and 20 loaded, page 3 is requested; if it returns 5 rows the
				// list holds 25, the count check below hides the footer and further scrolls send
				// nothing.
				if (fansCount > fansData.size()) {
					fansIndex++;
					RequestApi.getUserFans(userId, fansIndex, 10, new ResponseListener() {

						@Override
						public void onSuccess(String json) {
							Gson gson = new Gson();
							final SFriend friends = gson.fromJson(json, SFriend.class);
							if (friends != null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (friends.v.info != null && friends.v.info.size() > 0) {
											fansData.addAll(friends.v.info);
											adapter.notifyDataSetChanged();
										}

										// Setting the count to the loaded size stops further
										// requests even when the server returns fewer rows than
										// the label promised.
										if (fansCount <= fansData.size()) {
											fansCount = fansData.size();
											mFooterView.setVisibility(View.GONE);
										}
									}
								});
							}
						}

						@Override
						public void onFailed(int errCode, String errReason) {

						}
					});
				}
			} else {
				if (followCount > followData.size()) {
					followIndex++;
					RequestApi.getUserFollow(userId, followIndex, 10, new ResponseListener() {

						@Override
						public void onSuccess(String json) {
							Gson gson = new Gson();
							final SFriend friends = gson.fromJson(json, SFriend.class);
							if (friends != null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (friends.v.info != null && friends.v.info.size() > 0) {
											followData.addAll(friends.v.info);
											adapter.setData(followData);
										}

										if (followCount <= followData.size()) {
											followCount = followData.size();
											mFooterView.setVisibility(View.GONE);
										}

									}
								});
							}
						}

						@Override
						public void onFailed(int errCode, String errReason) {

						}
					});
				}
			}
		} else {
			if (hasMoreSearchResult) {
				final String searchText = searchEdit.getText().toString().trim();
				searchIndex++;
				RequestApi.getSearchUser(searchText, searchIndex, 20, new ResponseListener() {

					@Override
					public void onSuccess(String json) {
						Gson gson = new Gson();
						final SFriend friends = gson.fromJson(json, SFriend.class);
						if (friends != null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (friends.v.info != null && friends.v.info.size() > 0) {
										searchData.addAll(friends.v.info);
										adapter.setData(searchData);
									}

									// An empty or short page of search results, fewer than 20,
									// ends paging and hides the footer.
									if (friends.v.info == null || friends.v.info.size() == 0
											|| friends.v.info.size() < 20) {
										hasMoreSearchResult = false;
										mFooterView.setVisibility(View.GONE);
									}
								}
							});

						}
					}

					@Override
					public void onFailed(int errCode, String errReason) {

					}
				});
			}
		}
	}

	private OnScrollListener mScrollListen = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when scrolling stops with the last row visible, once a first page has made the
			// adapter. With a footer added, getAdapter() returns a wrapping adapter whose count
			// includes the footer row.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && adapter != null
					&& friendList.getLastVisiblePosition() == (friendList.getAdapter().getCount() - 1)) {
				loadMore();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

	@Override
	public void onClick(View v) {
		// back closes the screen. search_delete only clears the text. cancel clears it, shows the
		// tabs again and refills the list: the cached fans, or a fresh follow fetch.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search_delete:
			searchEdit.setText("");

			break;
		case R.id.cancel:
			searchEdit.setText("");
			back.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.INVISIBLE);
			indicatorParent.setVisibility(View.VISIBLE);
			if (fansRadio.isChecked()) {
				adapter.setData(fansData);
				friendList.setSelection(0);
			} else {
				getFollowData();
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void onFollowToggleClicked(final SFriendItem item, final boolean isChecked, int position) {

		// Sends follow or unfollow for the row's user. On success, the first fans entry with the
		// same uID gets follow set to 2 when following or 0 when not.
		RequestApi.follow(isChecked, item.uID, new ResponseListener() {

			@Override
			public void onSuccess(String json) {
				// The fans list is updated only when it belongs to the signed-in user: the host,
				// or userId equal to that user's id.
				if (isHost || UserManager.getInstance().getUserId() == userId) {
					if (isChecked) {
						for (int i = 0; i < fansData.size(); i++) {
							if (fansData.get(i).uID.equals(item.uID)) {
								fansData.get(i).follow = 2;
								break;
							}
						}
					} else {
						if (followCount < 0) {
							followCount = 0;
						}
						for (int i = 0; i < fansData.size(); i++) {
							if (fansData.get(i).uID.equals(item.uID)) {
								fansData.get(i).follow = 0;
								break;
							}
						}
					}
				}
			}

			@Override
			public void onFailed(int errCode, String errReason) {

			}
		});

	}

	@Override
	public void onUserItemClicked(int userId) {

		// The profile screen takes the id under the lowercase "userid" key.
		Intent intent = new Intent(this, GuestProfileActivity.class);
		intent.putExtra("userid", userId);
		startActivity(intent);
	}

	/**
	 * 关闭软键盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	/**
	 * EventBus calls this on the main thread. Only the signed-in user's own lists adjust: each
	 * event moves followCount by one and redraws the follow tab label.
	 */
	public void onEventMainThread(FollowCountChangeEvent event) {
		if (isHost || UserManager.getInstance().getUserId() == userId) {
			if (event.isFollow()) {
				followCount++;
			} else {
				followCount--;
			}
			followRadio.setText(getResources().getString(R.string.user_follow_number, followCount));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no event reaches a destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
