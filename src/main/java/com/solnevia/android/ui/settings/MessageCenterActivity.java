/*
 * Shows the user's messages in a list and opens what each one points to: a user's profile for one
 * message type, otherwise the linked share in MusicDetailActivity. Messages are fetched in
 * onCreate and parsed with Gson in the request callback, and the list is bound inside
 * runOnUiThread. Tapping a share message starts a second request, whose reply is copied field by
 * field into a MusicDetailInfo for the detail screen. Each resume clears the stored unread count
 * and posts PushUnreadCountEvent.
 */
package com.solnevia.android.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.event.PushUnreadCountEvent;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.profile.GuestProfileActivity;

import de.greenrobot.event.EventBus;

public class MessageCenterActivity extends MiaActivity {
  private ListView messageList;
  private MessageAdapter messageAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message_center);
    ImageView back = (ImageView) findViewById(R.id.back);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MessageCenterActivity.this.finish();
      }
    });
    getUserMessage();
    messageList = (ListView) findViewById(R.id.message_list);
  }

  private void getUserMessage() {
    // Requested with arguments 0 and 100; the reply JSON is parsed into ResultBeans.SMessage.
    RequestApi.getUserMessage(0, 100, new RequestApi.ResponseListener() {
      @Override
      public void onSuccess(String s) {
        Gson gson = new Gson();
        final ResultBeans.SMessage messageData = gson.fromJson(s, ResultBeans.SMessage.class);
        // Views are only touched inside runOnUiThread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The adapter is created once, on the first non-null reply; Gson returns null for an
            // empty body, and that case is skipped.
            if (messageData != null && messageAdapter == null) {
              messageAdapter = new MessageAdapter(MessageCenterActivity.this, messageData.v.info);
              messageList.setAdapter(messageAdapter);

              messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  // Type "8" opens the sender's profile, with fromUID as the "userid" extra; any
                  // other type is treated as a share and looked up by sID.
                  if (messageData.v.info.get(position).ntype.equals("8")) {
                    Intent intent = new Intent(MessageCenterActivity.this, GuestProfileActivity.class);
                    // Integer.valueOf throws NumberFormatException if the id string is not
                    // numeric.
                    intent.putExtra("userid", Integer.valueOf(messageData.v.info.get(position).fromUID));
                    startActivity(intent);
                  } else {
                    RequestApi.getShareMusicShareInfo(Integer.valueOf(messageData.v.info.get(position).sID), 0, new MessageGetShareInfoListener());
                  }
                }
              });
            }
          }
        });
      }

      @Override
      public void onFailed(int i, String s) {

      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // getUser() must be non-null; the event is posted after the reset so its subscribers see a
    // count of zero.
    UserManager.getInstance().getUser().notifyCount = 0;
    EventBus.getDefault().post(new PushUnreadCountEvent());
  }

  private class MessageGetShareInfoListener implements RequestApi.ResponseListener {

    @Override
    public void onSuccess(String s) {
      Gson gson = new Gson();
      final ResultBeans.NewLocationFeedm item = gson.fromJson(s, ResultBeans.NewLocationFeedm.class);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // item and item.v must be non-null here, since the reply is read without checks.
          ResultBeans.LocationFeedmItem data = item.v.data;
          // 封装之后传给播放页面
          MusicDetailInfo musicDetailInfo = new MusicDetailInfo();
          // Each string id is converted with Integer.valueOf, so a non-numeric id throws on the UI
          // thread.
          musicDetailInfo.music.setMusicId(Integer.valueOf(data.music.mid));
          musicDetailInfo.music.setSinger(data.music.singerName);
          musicDetailInfo.music.setAlbumUrl(data.music.purl);
          musicDetailInfo.music.setMusicName(data.music.name);
          musicDetailInfo.music.setMusicUrl(data.music.murl);
          musicDetailInfo.social.shareId = Integer.valueOf(data.sID);
          musicDetailInfo.social.infectId = Integer.valueOf(data.spID);
          musicDetailInfo.social.shareComment = data.sNote;
          musicDetailInfo.social.sharer.setNickname(data.sNick);
          musicDetailInfo.social.time = data.time;
          musicDetailInfo.social.location = data.sAddress;
          musicDetailInfo.social.sharer.setId(Integer.valueOf(data.uID));

          Intent intent = new Intent(MessageCenterActivity.this, MusicDetailActivity.class);
          intent.putExtra("MusicDetailInfo", musicDetailInfo);
          startActivity(intent);
          // The detail screen slides in from the right, and 0 means no exit animation for this
          // activity.
          overridePendingTransition(R.anim.push_right_in, 0);
        }
      });
    }

    @Override
    public void onFailed(int i, String s) {

    }
  }
}
