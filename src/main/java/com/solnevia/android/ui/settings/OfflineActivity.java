/*
 * Shown while the server connection is down. It stops the player, tries the WebSocket connection
 * again 3 seconds after it starts and after each Close event, and on an Open event opens
 * MainActivity on tab 0 and finishes. The retry timer is written from both the main thread and the
 * timer thread, so the field is volatile, and at most one timer is pending at a time. All work
 * starts in onStart and is undone in onStop, so no retries run while the activity is hidden.
 */
package com.solnevia.android.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solnevia.android.R;
import com.solnevia.android.event.ServerConnectEvent;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.websocket.WebSocketHelper;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineActivity extends MiaActivity {

  private final static String TAG = "OfflineActivity";
  private ServiceConnection serviceConnection;
  private PlayerService playerService;

  /**
   * Non-null only while a retry is pending.
   */
  private volatile Timer reconnectTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_net);
    initView();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registered only between onStart and onStop, so connection events arrive only while the
    // activity is visible.
    EventBus.getDefault().register(this);
    initPlayerService();
    addReconnectTimer();
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
    // Cancelling the pending retry stops reconnect attempts while hidden.
    if (reconnectTimer != null) {
      reconnectTimer.cancel();
      reconnectTimer = null;
    }
    // unbind player service, bound in onStart whether or not it has connected yet
    if (serviceConnection != null) {
      unbindService(serviceConnection);
      playerService = null;
    }
  }

  private void addReconnectTimer() {
    Log.d(TAG, "Call addReconnectTimer");
    // Does nothing if a retry is already pending, so repeated Close events never stack timers.
    if (reconnectTimer == null) {
      final Timer timer = new Timer();
      reconnectTimer = timer;
      // A one-shot task that runs 3000 ms after scheduling.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs on the timer thread, whose one task this is. Clearing the field before the
          // attempt lets its Close event, which can come at once, schedule a new attempt.
          timer.cancel();
          reconnectTimer = null;
          WebSocketHelper.getInstance().reconnect();
        }
      }, 3000L);
    }
  }

  @Override
  public void onBackPressed() {
    // Back moves to the home screen instead of closing this activity, so the user cannot return to
    // earlier screens while offline.
    Intent home = new Intent(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(home);
  }

  /**
   * EventBus calls this on the main thread, the same thread onStop runs on when it touches the
   * timer.
   */
  public void onEventMainThread(ServerConnectEvent event) {
    switch (event.getState()) {
      case Open:
        // Cancelled so a pending attempt does not fire after the connection is already open.
        if (reconnectTimer != null) {
          reconnectTimer.cancel();
          reconnectTimer = null;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // checkTab 0 asks MainActivity for its first tab.
        intent.putExtra("checkTab", 0);
        startActivity(intent);
        finish();
        break;
      case Close:
        // Schedules the next attempt; this is how retries repeat after each failed try.
        addReconnectTimer();
        break;
      default:
        break;
    }
  }

  private void initView() {
  }

  private void initPlayerService() {
    // Binds only when there is no service reference; onStop clears it, so each onStart binds
    // again.
    if (playerService == null) {
      serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          playerService = ((PlayerService.LocalBinder)service).getService();
          // Playback is stopped as soon as the bound service is available.
          playerService.stop();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          playerService = null;
        }
      };
      bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

}
