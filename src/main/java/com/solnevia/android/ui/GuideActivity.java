/*
 * Shows a splash screen that can lead into a one-time onboarding pager. Half a second after each
 * start, a timer fades out the icon over 1.5 s. When the fade ends, a stored flag decides the next
 * step: show a three-page guide, or open MainActivity if a login or guest session already exists.
 * The session is known either from UserManager at start or from a LoginChangeEvent delivered
 * through EventBus. The two flags hasCreateSession and hasAnimationEnd let whichever of the fade
 * end or the login arrives last open the main page. Swiping on past the last guide page clears the
 * stored flag and opens the main page, so the guide appears only until it is swiped through once.
 */
package com.solnevia.android.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnevia.android.R;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.widget.indicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends MiaFragmentActivity {

    private static final String TAG = "GuideActivity";
    /**
     * The preference file and key for the guide flag; a missing key reads as true, so a fresh
     * install shows the guide.
     */
    private static final String GUIDE_SETTING_SHARED = "GUIDE_SETTINGS_SHARED";
    private static final String KEY_GUIDE_SETTING = "guideSetting";

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private GuidePagerAdapter adapter;
    private ImageView iconImageView;
    
    /**
     * Becomes true once a login or guest session is known, either at onStart or from a
     * LoginChangeEvent.
     */
    private boolean hasCreateSession = false;
    /**
     * Set when the icon fade finishes; the login event handler reads it to know whether the fade
     * already made its choice.
     */
    private boolean hasAnimationEnd = false;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        
        iconImageView = (ImageView) findViewById(R.id.icon_imageview);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicator = (CirclePageIndicator) findViewById(R.id.viewpager_indicator);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop, so login events are only handled
        // while the activity is started.
        EventBus.getDefault().register(this);
        timer = new Timer();
        // The timer fires on its own thread, so the fade is posted back to the UI thread. A new
        // timer is made on every start and cancelled on stop, so returning here replays the fade.
        timer.schedule(new GuideTimeTask(), 500);
        
        // the session may already exist before the login event is received
        if (UserManager.getInstance().isLogin()
                || UserManager.getInstance().isLoginAsGuest()) {
        	hasCreateSession = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Cancelling only stops a fade still waiting in its 500 ms delay; a fade already running
        // is not stopped here.
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the flag from preferences on every call, defaulting to true, so a change saved by
     * saveGuideStatus is seen at once.
     */
    private boolean needGuide() {
        SharedPreferences sp = getSharedPreferences(GUIDE_SETTING_SHARED,
                Context.MODE_PRIVATE);
        boolean ret = sp.getBoolean(KEY_GUIDE_SETTING, true);
        return ret;
    }

    /**
     * commit writes synchronously, so the flag is stored before openMainPage runs in the page
     * listener.
     */
    private void saveGuideStatus() {
        SharedPreferences sp = getSharedPreferences(GUIDE_SETTING_SHARED,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_GUIDE_SETTING, false);
        editor.commit();
    }

    /**
     * finish removes this screen, so pressing Back in the main page does not come back to the
     * splash or guide.
     */
    private void openMainPage() {
        Intent openMainPage = new Intent(this, MainActivity.class);
        startActivity(openMainPage);
        finish();
    }

    /**
     * Attaches the three-page adapter to the pager and the indicator, makes both visible and puts
     * the page listener on the indicator.
     */
    private void showGuidePage() {
        adapter = new GuidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        indicator.setViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.VISIBLE);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // True only while a drag that began on the last page is still under way.
            private boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // Example with 3 pages: lastIdx is 2. A drag starting on page 2 sets the flag.
                // Pulling further past the end keeps reporting position 2, so the guide is saved
                // as done and the main page opens. Dragging back toward page 1 reports position 1,
                // so nothing happens.
                int lastIdx = adapter.getCount() - 1;
                if (lastPageChange && position == lastIdx) {
                    // Cleared first, so further scroll callbacks in the same gesture cannot open
                    // the main page a second time.
                    lastPageChange = false;
                    saveGuideStatus();
                    openMainPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    int lastIdx = adapter.getCount() - 1;
                    int currentIdx = viewPager.getCurrentItem();
                    lastPageChange = lastIdx == currentIdx ? true : false;
                } else {
                    // Settling or idle ends the gesture, so the flag is cleared.
                    lastPageChange = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }
    
    /**
     * EventBus calls this by name on the main thread, so views and flags can be touched directly.
     */
    public void onEventMainThread(LoginChangeEvent event) {
        switch (event.getState()) {
            case LoginSuccess:
            case LoginAsGuest:
                hasCreateSession = true;
                // If the fade is still running, its end handler opens the main page instead; while
                // the guide is shown, its last page does.
                if (hasAnimationEnd && !needGuide()) {
                    openMainPage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the Timer's own thread and posts the fade to the UI thread, where view animations
     * have to start.
     */
    private class GuideTimeTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fades the icon to fully transparent over 1500 ms.
                    iconImageView.animate().alpha(0).setDuration(1500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            hasAnimationEnd = true;
                            // The guide check comes first. If neither the guide is needed nor a
                            // session exists, the screen stays on the faded icon until a login
                            // event arrives.
                            if (needGuide()) {
                                showGuidePage();
                            } else if(hasCreateSession) {
                                openMainPage();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .start();
                }
            });
        }
    }

    /**
     * Serves a fixed count of three guide pages, one layout per index.
     */
    private class GuidePagerAdapter extends FragmentPagerAdapter {
        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Any index outside 0 to 2 falls back to the first page layout.
            int layoutRes = R.layout.fragment_guide_page_one;
            switch (i) {
                case 0:
                    layoutRes = R.layout.fragment_guide_page_one;
                    break;
                case 1:
                    layoutRes = R.layout.fragment_guide_page_two;
                    break;
                case 2:
                    layoutRes = R.layout.fragment_guide_page_three;
                    break;
            }
            GuideFragment fragment = new GuideFragment();
            // The layout id travels in the arguments bundle, so a fragment re-created by the
            // FragmentManager still knows which page to inflate.
            Bundle argu = new Bundle();
            argu.putInt(GuideFragment.KEY_LAYOUT, layoutRes);
            fragment.setArguments(argu);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Static with the default constructor, so the FragmentManager can re-create it from its
     * arguments alone.
     */
    public static class GuideFragment extends Fragment {
        public static final String KEY_LAYOUT = "layout";
        
        private int layoutRes;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // A bundle without the key falls back to the first page layout.
            if(arguments.containsKey(KEY_LAYOUT)){
            	layoutRes = arguments.getInt(KEY_LAYOUT);
            }else{
            	layoutRes = R.layout.fragment_guide_page_one;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            View view = inflater.inflate(layoutRes, container, false);
            return view;
        }
    }
}
