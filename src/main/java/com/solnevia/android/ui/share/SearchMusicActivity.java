/*
 * Lets the user type a query and shows suggestion rows as they type. On the search action or a
 * tapped suggestion it fetches paged result HTML and pulls song id, name, singer and album out
 * with regular expressions. SearchThread does each fetch and posts the body to mHandler, which
 * parses it on the UI thread and feeds the adapters. For each result row a scheduled pool fetches
 * a JSON playlist to learn its stream and cover URLs, and JudgePoolThread posts a message once
 * that pool ends so the rows refresh. Playback uses a bound PlayerService with a one-track
 * playlist, stopped in onStop if it is still the search playlist.
 */
package com.solnevia.android.ui.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solnevia.android.R;
import com.solnevia.android.configs.AppConfigs;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist.ListType;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Track;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.ui.share.SearchRealAdapter.AdapterCallback;
import com.solnevia.android.util.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the delete and cancel buttons; every other callback is a
 * field-held anonymous object.
 */
public class SearchMusicActivity extends MiaActivity implements OnClickListener {
	public static final String TAG = "SearchMusicActivity";

	private static final int REQUEST_OPEN_SHARE_MUSIC_PAGE = 1;

	/**
	 * Handler codes: the two URL codes come from per-song lookups, the two search codes carry a
	 * response body in obj, 55 means a page's lookup pool has ended, and 66 is an IO failure in a
	 * real search.
	 */
	private final int MSG_URL_OK = 11;
	private final int MSG_URL_FAIL = 22;
	private final int MSG_TMP_SEARCH = 33;
	private final int MSG_REAL_SEARCH = 44;
	private final int MSG_POOI_TERMINATED = 55;
	private final int MSG_REAL_SEARCH_FAIL = 66;

	/**
	 * Suggestion endpoint; SearchThread appends the query URL-encoded as UTF-8.
	 */
	private final String XiaMiAPI = AppConfigs.getSearchSite() + "/ajax/search-index?key=";
	/**
	 * Result pages: SearchThread appends page number, then "?key=" and the encoded query, e.g.
	 * page 1 and "a b" give ".../search/song/page/1?key=a+b".
	 */
	private final String XiaMiSearch = AppConfigs.getSearchSite() + "/search/song/page/";

	/**
	 * Group 1 is the numeric song id, group 2 the song text and group 3 the singer text;
	 * parseTmpHTML reads only groups 2 and 3.
	 */
	private final String mZhengzeTmp = "www.xiami.com/song/(\\d+).*?>(.*?)<span>(.*?)</strong></a>";
	/**
	 * Groups are 1 song id, 2 song name, 3 artist, 4 album; the [\s\S]*? parts let one match span
	 * line breaks, which a plain dot does not cross.
	 */
	private final String mZhengzeSearch = "<td class=\"chkbox\"><input\\s*?[a-z]+.*?/>[\\s\\S]*?" // chkbox
			+ "<td class=\"song_name\">[\\s\\S]*?" // song_name cell
			+ "<a target=\"_blank\" href=\"http://www.xiami.com/song/(\\d+)\".*?>(.*?)</a>" // mid,song_name
			+ "[\\s\\S]*?<td class=\"song_artist\"><a.*?>(.*?)</a>" // song_artist
			+ "[\\s\\S]*?<td class=\"song_album\"><a.*?>(.*?)</a>"; // song_album

	/**
	 * True in paged result mode, false in suggestion mode; set by the search action and by a
	 * tapped suggestion, cleared by every text edit.
	 */
	private boolean mIsSearch = false;
	private String mKeys;
	/**
	 * Index i of mRealMid, mTmpSong, mTmpSinger and mTmpAlumn describes the same song and the same
	 * adapter position.
	 */
	private ArrayList<String> mRealMid; // for sid

	private ArrayList<String> mTmpSong;
	private ArrayList<String> mTmpSinger;
	private ArrayList<String> mTmpAlumn;

	private Handler mHandler;
	private SearchThread mThread;
	/**
	 * Next result page to request; SearchThread increments it after building the URL, so the first
	 * page's reply is handled with a value of 2.
	 */
	private int mCurPage = 1;
	// Synchronized: the pool's lookups write them while the UI thread reads and clears them.
	private Map<String, String> mImageUrls; // sid, url
	private Map<String, String> mMP3Urls; // sid, url

	EditText mETSearch;
	View mDelete;

	ListView mListView;
	SearchTmpAdapter mTmpAdapter;
	SearchRealAdapter mRealAdapter;

	View mWaitView;
	View mNone;

	View mFooterView;

	private PlayerService playerService;
	private SearchPlaylist playlist;
	private ServiceConnection serviceConnection;

	/**
	 * Wraps each stream URL in a proxy URL when a Track is built.
	 */
	private CacheProxyHelper cacheProxyHelper = CacheProxyHelper.getInstance();

	/**
	 * Per-song JSON lookup URL is prefix + song id + suffix.
	 */
	private final String playlistUrlPrefix = AppConfigs.getSearchSite() + "/song/playlist/id/";
	private final String playlistUrlSuffix = "/type/0/cat/json";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		initViews();
		initDatas();

		// Only builds the connection; binding waits for onStart, so this must run first.
		initPlayerService();
	}

	private void initPlayerService() {
		serviceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName name, IBinder binder) {
				// playerService stays null until this runs.
				playerService = ((PlayerService.LocalBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();

		bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback only when the service still holds the search playlist, leaving other
		// playback running, and clears the highlighted row.
		if (playerService != null && playerService.getPlaylist() != null
				&& playerService.getPlaylist().getListType() == ListType.Search) {
			playerService.stop();
			if (mRealAdapter != null) {
				mRealAdapter.setCurrentPlay(-1);
			}
		}
		if (serviceConnection != null) {
			// Pairs with the bindService call in onStart.
			this.unbindService(serviceConnection);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_OPEN_SHARE_MUSIC_PAGE:
			// A successful share page passes RESULT_OK on to this activity's caller and closes the
			// search.
			if (resultCode == Activity.RESULT_OK) {
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
			break;
		}
	}

	private void initDatas() {
		mRealMid = new ArrayList<String>();
		mTmpSong = new ArrayList<String>();
		mTmpSinger = new ArrayList<String>();
		mTmpAlumn = new ArrayList<String>();
		// Both maps are written from pool threads as well as the UI thread.
		mImageUrls = Collections.synchronizedMap(new HashMap<String, String>());
		mMP3Urls = Collections.synchronizedMap(new HashMap<String, String>());
	}

	private void initViews() {
		mFooterView = getLayoutInflater().inflate(R.layout.search_list_footer, null);
		mWaitView = findViewById(R.id.search_wait);
		mNone = findViewById(R.id.search_nothing);
		mListView = (ListView) findViewById(R.id.listview);
		// The footer is the loading row shown while more pages may come; finishSearching hides it.
		mListView.addFooterView(mFooterView);
		// head cancel button
		View tHeadCancel = findViewById(R.id.btn_cancel);
		tHeadCancel.setOnClickListener(this);

		mDelete = findViewById(R.id.search_delete);
		mDelete.setOnClickListener(this);

		mETSearch = (EditText) findViewById(R.id.edt_search);
		mETSearch.addTextChangedListener(mWatcher);
		mETSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search action is consumed even when the query is blank.
				boolean booleanOK = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mKeys = v.getText().toString().trim();
					if (!mKeys.isEmpty()) {
						mIsSearch = true;
						// A new search drops cached URLs, restarts at page 1 and discards the old
						// adapter so the first page builds a fresh one.
						mImageUrls.clear();
						mMP3Urls.clear();
						mCurPage = 1;
						mRealAdapter = null;
						mListView.setVisibility(View.GONE);
						mWaitView.setVisibility(View.VISIBLE);
						mNone.setVisibility(View.GONE);
						mFooterView.setVisibility(View.VISIBLE);
						// Turns on scroll paging; finishSearching turns it off.
						mListView.setOnScrollListener(mScrollListen);
						go2Search();
					}
					booleanOK = true;
				}

				return booleanOK;
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_URL_OK:
					if (msg.obj != null)
						mImageUrls.put("" + msg.arg2, (String) msg.obj);
					break;
				case MSG_URL_FAIL:
					// A failed lookup still leaves an entry for the id, holding an empty string.
					mImageUrls.put("" + msg.arg2, "");
					break;
				case MSG_TMP_SEARCH:
				case MSG_REAL_SEARCH:
					// A reply of the other mode is stale, e.g. a suggestion answered after the
					// search began.
					if ((msg.what == MSG_REAL_SEARCH) == mIsSearch)
						parseSearchResult(msg);
					break;
				case MSG_POOI_TERMINATED:
					// Rebinds the lists and URL map so rows pick up covers fetched by the finished
					// pool.
					if (getRealAdapter() != null) {
						mRealAdapter.setData(mRealMid, mTmpSong, mTmpSinger, mTmpAlumn, mImageUrls, mKeys);
						mRealAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_REAL_SEARCH_FAIL:
					finishSearching();
					break;
				}
			}
		};
	}

	/* 来自搜索返回的结果 */
	private void parseSearchResult(Message msg) {
		if (mIsSearch) { // real list array
			// mCurPage was already incremented on the worker thread, so the first page arrives
			// here with 2 and replaces the lists; later pages append.
			if (mCurPage <= 2) {
				mRealMid.clear();
				mTmpSong.clear();
				mTmpSinger.clear();
				mTmpAlumn.clear();
			}
			int count = 0;
			// Each page gets its own two-thread pool for per-song lookups.
			ScheduledExecutorService tScheduledThreadPool = Executors.newScheduledThreadPool(2);
			Pattern pattern = Pattern.compile(mZhengzeSearch);
			Matcher matcher = pattern.matcher((String) msg.obj);
			while (matcher.find()) {
				mRealMid.add(matcher.group(1));
				// Removes <b> and </b> tags from the matched text; singer and album get the same
				// treatment.
				String tmp = matcher.group(2).replaceAll("</b>", "").replaceAll("<b.*?>", "");
				mTmpSong.add(tmp);
				tmp = matcher.group(3).replaceAll("</b>", "").replaceAll("<b.*?>", "");
				mTmpSinger.add(MyUtils.getKuohaoContent(tmp));
				tmp = matcher.group(4).replaceAll("</b>", "").replaceAll("<b.*?>", "").trim();
				mTmpAlumn.add(MyUtils.getAlumnContent(tmp));
				// Lookups are staggered 100 ms apart, e.g. the fifth match (count 4) starts at 400
				// ms.
				tScheduledThreadPool.schedule(new ImageThread(matcher.group(1)), count * 100, TimeUnit.MILLISECONDS);
				count++;
			}
			// A page with no matches ends paging; finishSearching shows the empty views only when
			// no rows exist at all.
			if (count <= 0) {
				finishSearching();
			} else {
				// Shutdown still runs tasks already scheduled with a delay; JudgePoolThread waits
				// for all of them to end.
				tScheduledThreadPool.shutdown();
				new JudgePoolThread(tScheduledThreadPool).start();
				if (getRealAdapter() == null)
					mRealAdapter = new SearchRealAdapter(this);
				mRealAdapter.setData(mRealMid, mTmpSong, mTmpSinger, mTmpAlumn, mImageUrls, mKeys);
				if (mCurPage <= 2) {
					mRealAdapter.setCallback(mCallback);
					mListView.setAdapter(mRealAdapter);
					mListView.setVisibility(View.VISIBLE);
					mWaitView.setVisibility(View.GONE);
					// A first page of six rows or fewer requests the next page at once instead of
					// waiting for the scroll listener.
					if (mRealMid.size() <= 6) {
						go2Search();
					}
				} else {
					mRealAdapter.notifyDataSetChanged();
				}
			}
		} else { // tmp list array
			// Suggestion mode reuses the shared song and singer lists, replacing any result rows
			// held there.
			mRealMid.clear();
			mTmpSong.clear();
			mTmpSinger.clear();

			// A null body comes from the text watcher when the field is blank and leaves the lists
			// empty.
			if (msg.obj != null) {
				Pattern pattern = Pattern.compile(mZhengzeTmp);
				Matcher matcher = pattern.matcher((String) msg.obj);

				parseTmpHTML(mTmpSong, mTmpSinger, matcher);
			}
			/* Display Tmp list view */
			if (checkTmpDisplay()) {
				mTmpAdapter = new SearchTmpAdapter(this);
				mTmpAdapter.setData(mTmpSong, mTmpSinger, mKeys);
				mListView.setAdapter(mTmpAdapter);
				mListView.setOnItemClickListener(mItemListen);
			} else {
				mListView.setAdapter(null);
				mListView.setOnItemClickListener(null);
			}
		}
	}

	private boolean checkTmpDisplay() {
		return mETSearch.getText().length() > 0;
	}

	private void finishSearching() {
		mFooterView.setVisibility(View.GONE);
		mListView.setOnScrollListener(null);
		// The list stays as it is when rows exist; otherwise the wait and nothing views appear.
		if (getRealAdapter() == null || getRealAdapter().getCount() <= 0) {
			mWaitView.setVisibility(View.VISIBLE);
			mNone.setVisibility(View.VISIBLE);
		}
	}

	private void parseTmpHTML(ArrayList In_Song, ArrayList In_Singer, Matcher matcher) {
		while (matcher.find()) {
			String tmp = matcher.group(2).replaceAll("</b>", "");
			tmp = tmp.replaceAll("<b.*?>", "");
			// Every hyphen is removed from the song text before it is trimmed.
			tmp = tmp.replace("-", "").trim();
			In_Song.add(tmp);
			In_Singer.add(MyUtils.getKuohaoContent(matcher.group(3).replaceAll("</b>", "").replaceAll("<b.*?>", "")));
		}
	}

	private void go2Search() {
		// Interrupting the old thread does not stop its reply from arriving; the handler drops
		// replies of the other mode.
		if (mThread != null && mThread.isAlive())
			mThread.interrupt();
		mThread = new SearchThread();
		mThread.start();
	}

	class SearchThread extends Thread {
		// The mode when the thread is made; mIsSearch may change before the thread runs.
		private final boolean mReal = mIsSearch;

		@Override
		public synchronized void run() {
			try {
				String tUrl = null;
				// A blank query sends no request and no message.
				if (mKeys == null || mKeys.isEmpty())
					return;
				if (mReal) {
					tUrl = XiaMiSearch + mCurPage + "?key=" + URLEncoder.encode(mKeys, "UTF-8");
					mCurPage++;
				} else {
					tUrl = XiaMiAPI + URLEncoder.encode(mKeys, "UTF-8");
				}
				HttpClient client = new DefaultHttpClient();
				HttpGet httpRequest = new HttpGet(tUrl);
				HttpResponse httpResponse = client.execute(httpRequest);
				String strResult = null;
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				} else {
					// A non-200 status passes an empty body, which in result mode matches nothing
					// and ends searching.
					strResult = "";
				}
				Message msg = mHandler.obtainMessage();
				if (mReal)
					msg.what = MSG_REAL_SEARCH;
				else
					msg.what = MSG_TMP_SEARCH;
				msg.obj = strResult;
				msg.sendToTarget();
			} catch (IOException e) {
				// Suggestion failures are dropped without a message.
				if (mReal) {
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_REAL_SEARCH_FAIL;
					msg.sendToTarget();
				}
			}
		}
	}

	class JudgePoolThread extends Thread {
		private ScheduledExecutorService mService = null;

		public JudgePoolThread(ScheduledExecutorService ser) {
			mService = ser;
		}

		@Override
		public void run() {
			try {
				// Polls every 10 ms until all scheduled lookups have run.
				while (!mService.isTerminated()) {
					sleep(10);
				}
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_POOI_TERMINATED;
				msg.sendToTarget();
				mService = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	class ImageThread implements Runnable {
		private String sID;
		private int ID;

		public ImageThread(String id) {
			sID = id;
			// The id comes from a \d+ group, so it is digits, but a value beyond int range makes
			// Integer.valueOf throw NumberFormatException.
			ID = Integer.valueOf(id);
		}

		@Override
		public void run() {
			try {
				String tUrl = playlistUrlPrefix + sID + playlistUrlSuffix;
				URL url = new URL(tUrl);
				InputStream ips = url.openConnection().getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = ips.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				ips.close();
				// Bytes are decoded with the platform default charset.
				String jason = new String(outStream.toByteArray());
				parseMP3URLs(jason, sID);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed fetch marks the song's stream URL empty and asks the handler to mark
				// its cover empty.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_URL_FAIL;
				// the handler keys the image url by arg2
				msg.arg2 = ID;
				mMP3Urls.put(sID, "");
				msg.sendToTarget();
			}
		}
	}

	private void parseMP3URLs(String jason, String sid) {
		String mpurl;
		try {
			// Expects {"data":{"trackList":[...]}} and reads only the first track's "location" and
			// "pic".
			final JSONArray data = new JSONObject(jason).getJSONObject("data").getJSONArray("trackList");
			// An empty trackList also lands in the else branch, giving empty strings for both
			// URLs.
			if (data != null && !data.isNull(0)) {
				mpurl = data.getJSONObject(0).getString("location");
				if (mpurl != null && !mpurl.isEmpty())
					mMP3Urls.put(sid, MyUtils.getMp3Url(mpurl));
				else
					mMP3Urls.put(sid, "");

				mpurl = data.getJSONObject(0).getString("pic");
				mImageUrls.put(sid, mpurl);
			} else {
				mMP3Urls.put(sid, "");
				mImageUrls.put(sid, "");
			}
		} catch (JSONException e) {

			e.printStackTrace();
			mMP3Urls.put(sid, "");
			mImageUrls.put(sid, "");
		}
	}

	private void go2ShareMusic(int position) {
		{
			// position indexes the parallel lists; a row whose lookup has not finished gives null
			// cover and music extras.
			int mid = Integer.valueOf(mRealMid.get(position));
			Intent it = new Intent(this, ShareMusicActivity.class);
			it.putExtra("searchResult", true);
			it.putExtra("singerName", mTmpSong.get(position)).putExtra("ssinger", mTmpSinger.get(position))
					.putExtra("sid", mid).putExtra("type", 0)
					.putExtra("coverUrl", mImageUrls.get(mRealMid.get(position)))
					.putExtra("musicUrl", mMP3Urls.get(mRealMid.get(position)));
			startActivityForResult(it, REQUEST_OPEN_SHARE_MUSIC_PAGE);

		}
	}

	@Override
	public void onClick(View v) {
		// Cancel closes without setting a result.
		switch (v.getId()) {
		case R.id.search_delete:
			deleteSearch();
			break;
		case R.id.btn_cancel:
			finish();
		}
	}

	private void deleteSearch() {
		mETSearch.setText("");
		// Refocuses the cleared field and toggles the soft keyboard; the text watcher reacts to
		// the cleared text too.
		mETSearch.setFocusable(true);
		mETSearch.setFocusableInTouchMode(true);
		mETSearch.requestFocus();
		InputMethodManager mInputMan = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mInputMan.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		mListView.setAdapter(null);
		mFooterView.setVisibility(View.GONE);
	}

	private SearchRealAdapter getRealAdapter() {
		return mRealAdapter;
	}

	private AdapterCallback mCallback = new AdapterCallback() {
		public void shareInActivity(int position) {
			go2ShareMusic(position);
		}

		@Override
		public void playInActivity(int position, boolean isPlaying) {

			// Tapping the track already loaded toggles pause and play. Any other row replaces the
			// playlist with a one-track search playlist, kept only once the service has it.
			if (playlist != null && playlist.getEntryById(playlist.getPosition()).getTrack().getId() == Integer
					.valueOf(mRealMid.get(position)).intValue()) {
				if (playerService.isPlaying()) {
					playerService.pause();
				} else {
					playerService.play();
				}
			} else {
				if (playerService != null) {
					// Keeping the new playlist lets the next tap on the same song toggle pause and
					// play.
					playlist = buildPlaylist(position);
					playerService.setPlaylist(playlist);
					playerService.play();
				}
			}
		}
	};

	private OnItemClickListener mItemListen = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mETSearch.getWindowToken(), 0);
			// The tapped suggestion becomes the query "song singer", e.g. "Name Singer".
			mKeys = mTmpSong.get(position) + " " + mTmpSinger.get(position);
			mImageUrls.clear();
			mMP3Urls.clear();
			mIsSearch = true;
			mCurPage = 1;
			mListView.setVisibility(View.GONE);
			mWaitView.setVisibility(View.VISIBLE);
			mNone.setVisibility(View.GONE);
			mFooterView.setVisibility(View.VISIBLE);
			mListView.setOnScrollListener(mScrollListen);
			mListView.setOnItemClickListener(null);
			// The watcher is detached while the field is set, since its afterTextChanged would
			// switch back to suggestion mode and start a suggestion fetch; it is reattached
			// afterwards.
			mETSearch.removeTextChangedListener(mWatcher);
			mETSearch.setText(mKeys);
			mETSearch.setSelection(mKeys.length());
			go2Search();
			mETSearch.addTextChangedListener(mWatcher);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (mRealAdapter != null) {
			// Redraws result rows when the activity returns to the front.
			mRealAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit returns to suggestion mode.
			mIsSearch = false;
			mKeys = s.toString();
			if (mKeys == null || mKeys.trim().isEmpty()) {
				// Blank text goes through the handler as a null body so parseSearchResult clears
				// the list on the same path.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_TMP_SEARCH;
				msg.obj = null;
				msg.sendToTarget();
				mDelete.setVisibility(View.GONE);
			} else {
				mDelete.setVisibility(View.VISIBLE);
				// Drops the result adapter so the next real search builds a new one.
				mRealAdapter = null;
				go2Search();
				mListView.setVisibility(View.VISIBLE);
				mWaitView.setVisibility(View.GONE);
				mNone.setVisibility(View.GONE);
				mFooterView.setVisibility(View.GONE);
			}
		}
	};

	private OnScrollListener mScrollListen = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// With the footer added, the adapter count includes the footer row, so this fires
				// when the footer is the last visible row.
				if (mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1)) {
					go2Search();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Builds a playlist holding one entry for the song at position.
	 */
	private SearchPlaylist buildPlaylist(int position) {

		SearchPlaylist playlist = new SearchPlaylist();

		PlaylistEntry entry = new PlaylistEntry();

		entry.setTrack(buildTrack(position));
		playlist.addPlaylistEntry(entry);
		return playlist;
	}

	private Track buildTrack(int position) {

		Track track = new Track();

		track.setId(Integer.valueOf(mRealMid.get(position)));
		track.setName(mTmpSong.get(position));
		// Playback streams through the proxy, while the unwrapped URL is kept as the original
		// stream.
		track.setStream(cacheProxyHelper.getProxyUrl(mMP3Urls.get(mRealMid.get(position))));
		track.setOriginalStream(mMP3Urls.get(mRealMid.get(position)));
		track.setUrl(null);
		track.setSinger(mTmpSinger.get(position));
		track.setShareName("");

		return track;
	}

	/**
	 * Reports ListType.Search, which is how onStop recognises playback it started.
	 */
	private class SearchPlaylist extends BasePlaylist {

		@Override
		public ListType getListType() {
			return ListType.Search;
		}

	}

}
