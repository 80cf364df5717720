/*
 * Hosts the app's main tabs and owns the bound PlayerService that its fragments fetch through
 * getPlayerService. onCreate binds the service and records the wanted tab. The fragment
 * transaction waits for onServiceConnected, which shows the tab selected last. After that, tab
 * taps and new intents switch at once through selectTab. Choosing the profile tab while signed out
 * still switches and also opens the login screen on top.
 */
package com.solnevia.android.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.explore.ExploreFragment;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.ui.profile.MasterProfileFragment;
import com.solnevia.android.ui.store.MyStoreFragment;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;

/**
 * Main screen with three tabs: explore (0), favourites (1) and the own profile (2), chosen by the
 * int extra "checkTab". A tab's fragment is added the first time it is shown and afterwards only
 * hidden and shown, so it keeps its state. The fragments take the player service in
 * onActivityCreated, so none is added before the service is bound.
 */
public class MainActivity extends MiaFragmentActivity implements PlayerServiceDelegate {

    /**
     * An int extra naming the tab to open. Without it, onCreate falls back to explore and
     * onNewIntent keeps the current tab.
     */
    private static final String EXTRA_CHECK_TAB = "checkTab";
    public static final int TAB_PROFILE = 2;
    /**
     * Fragment tags indexed by tab number; they must line up with tabButtons and the cases in
     * createTab.
     */
    private static final String[] TAB_TAGS = {"explore", "store", "profile"};

    /**
     * Null until onServiceConnected runs and again after a disconnect. selectTab tests it to know
     * whether fragments may be added yet.
     */
    private PlayerService playerService;
    private ServiceConnection serviceConnection;
    private TextView[] tabButtons;
    /**
     * The last requested tab, kept even while unbound so that onServiceConnected can show it.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabButtons = new TextView[] {(TextView) findViewById(R.id.tab_explore),
                (TextView) findViewById(R.id.tab_store), (TextView) findViewById(R.id.tab_profile)};
        for (int i = 0; i < tabButtons.length; i++) {
            // Copied into a final local so that each listener keeps its own index.
            final int tab = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Requires PlayerService to return its LocalBinder; a binder of any other type
                // would throw ClassCastException here.
                playerService = ((PlayerService.LocalBinder) service).getService();
                // Shows the tab chosen before binding finished, such as the one set from the
                // intent in onCreate.
                showTab(currentTab);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later on
        // the main thread, so the selectTab call below only records the tab.
        bindService(new Intent(this, PlayerService.class), serviceConnection, BIND_AUTO_CREATE);
        selectTab(getIntent().getIntExtra(EXTRA_CHECK_TAB, 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectTab(intent.getIntExtra(EXTRA_CHECK_TAB, currentTab));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public PlayerService getPlayerService() {
        return playerService;
    }

    public void showTip(String msg) {
        // Shows msg in the main_snack_bar container, with its height converted from SNACK_HEIGHT
        // dp to pixels and its colours read from string resources.
        MyUtils.showSnackBar(this, msg, getResources().getString(R.string.snack_before_color),
                getResources().getString(R.string.snack_after_color), 0,
                LocalDisplay.dp2px(Constants.SNACK_HEIGHT), (ViewGroup) findViewById(R.id.main_snack_bar));
    }

    /**
     * The profile tab belongs to a signed-in user, so without one the login screen opens over it.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        // Before the service is bound, the tab is only recorded, and onServiceConnected shows it
        // later.
        if (playerService != null) {
            showTab(tab);
        }
        // Checked after the switch, so once bound the profile fragment already sits beneath the
        // login screen.
        if (tab == TAB_PROFILE && !UserManager.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginOrRegisterActivity.class));
        }
    }

    private void showTab(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // One pass adds or shows the chosen tab and hides every other tab already added.
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == tab) {
                if (fragment == null) {
                    transaction.add(R.id.main_container, createTab(i), TAB_TAGS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
            // The button colours are set in the same loop, so the highlighted button always
            // matches the fragment shown.
            tabButtons[i].setTextColor(getResources().getColor(
                    i == tab ? R.color.current_play_color : R.color.color_808080));
        }
        // Run at once, so the next switch finds the fragment just added.
        transaction.commitNow();
    }

    /**
     * Index 0 and any unmatched number fall to the default and create the explore fragment.
     */
    private Fragment createTab(int tab) {
        switch (tab) {
            case 1:
                return new MyStoreFragment();
            case TAB_PROFILE:
                return new MasterProfileFragment();
            default:
                return ExploreFragment.newInstance();
        }
    }
}
