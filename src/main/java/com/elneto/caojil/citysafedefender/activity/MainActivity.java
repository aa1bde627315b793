/*
 * Hosts a four-tab screen. A tap on any tab goes through onClick to setTabSelection, which builds
 * one fragment transaction. That transaction hides the current tab's fragment, shows the chosen
 * one or adds it on first use into R.id.content, and commits. currentTabId is the state shared by
 * hideCurrentFragment, setSelectedTabIndex and animateTabSelection, so hiding must read it before
 * it is overwritten. On resume the screen refreshes the push alias and logs out when neither
 * normal nor visitor authorization holds; on destroy it stops the thread pool and rewrites
 * BicycleTable from the in-memory bicycle list.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.citysafedefender.data.TaskTag;
import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.citysafedefender.database.BicycleTable;
import com.elneto.caojil.citysafedefender.fragment.HomePageFragment;
import com.elneto.caojil.citysafedefender.fragment.MessageFragment;
import com.elneto.caojil.citysafedefender.fragment.PersonalFragment;
import com.elneto.caojil.citysafedefender.fragment.TrackFragment;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the listener for the four fragment interfaces it implements; of their callbacks shown
 * here, only onUnauthorized has a body.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, HomePageFragment.OnHomePageFragmentInteractionListener,
        MessageFragment.OnListFragmentInteractionListener, PersonalFragment
        .OnFragmentInteractionListener, TrackFragment.OnTrackFragmentInteractionListener {
    /**
     * 下方的四个布局文件
     */
    private TextView homePageTab = null, trackTab = null, messageTab = null, personalTab = null;
    /**
     * 获取碎片管理器, 用于对Fragment进行管理
     */
    private FragmentManager fragmentManager = null;
    /**
     * 记录当前的Fragment
     */
    private int currentTabId = -1;
    //四个Fragment
    private HomePageFragment homePageFragment = null;
    /**
     * Each fragment field stays null until its tab is first chosen; once set, it means the
     * fragment is already in R.id.content and from then on is only hidden or shown.
     */
    private TrackFragment trackFragment = null;
    private MessageFragment messageFragment = null;
    private PersonalFragment personalFragment = null;
    /**
     * Starts at 0, so the first back press always gives a time gap far above 1000 ms and shows the
     * exit toast.
     */
    private long lastBackPressTime;
    private TextView statusTextView = null, hintTextView = null, counterTextView = null;
    private boolean isActive = false;
    private List<TaskTag> taskTags = new ArrayList<>();
    private List<TaskTag> pendingTaskTags = new ArrayList<>();

    /**
     * Stopped in onDestroy with shutdownNow, which interrupts running tasks and drops queued ones.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private String defaultAccount = "admin";
    private String defaultPassword = "password";
    @SuppressWarnings("UnusedDeclaration")
    private boolean hasLoadedData = false;
    @SuppressWarnings("UnusedDeclaration")
    private boolean isRefreshing = false;

    /**
     * Maps a tab id to its TextView; any other id, including the starting -1, does nothing.
     * Selecting plays a 50 ms zoom-out, then at its end marks the view selected and plays a 50 ms
     * zoom-in. Deselecting clears the state at once with no animation.
     */
    private void animateTabSelection(int tabId, boolean set) {
        View target = null;
        switch (tabId) {
            case R.id.home_page:
                target = homePageTab;
                break;
            case R.id.message:
                target = messageTab;
                break;
            case R.id.personal:
                target = personalTab;
                break;
            case R.id.track:
                target = trackTab;
                break;
            default:
                break;
        }
        if (null != target) {
            // A final copy is needed because target is reassigned in the switch and the anonymous
            // listener below can only capture a final variable.
            final View traget = target;
            if (set) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_zoom_out);
                animation.setDuration(50);
                // Without fill-after, the view drops back to its normal scale when zoom-out ends,
                // so zoom-in starts from full size.
                animation.setFillAfter(false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LogUtils.debugPrint("onAnimationEnd=======");
                        // Selection is applied here rather than on click, so the selected look
                        // appears between the two animations.
                        traget.setSelected(true);
                        Animation animation1 = AnimationUtils.loadAnimation(MainActivity.this,
                                R.anim.animation_zoom_in);
                        animation1.setDuration(50);
                        traget.startAnimation(animation1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                target.startAnimation(animation);
            } else {
                target.setSelected(false);
            }
        }
    }

    /**
     * Reads currentTabId, so it must run before that field changes; the null checks cover a tab
     * whose fragment was never created.
     */
    private void hideCurrentFragment(FragmentTransaction transaction) {
        switch (currentTabId) {
            case R.id.home_page:
                if (homePageFragment != null) transaction.hide(homePageFragment);
                break;
            case R.id.message:
                if (messageFragment != null) transaction.hide(messageFragment);
                break;
            case R.id.personal:
                if (personalFragment != null) transaction.hide(personalFragment);
                break;
            case R.id.track:
                if (trackFragment != null) transaction.hide(trackFragment);
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the tab with view id tabId; choosing the current tab again does nothing. A
     * fragment is added to R.id.content only the first time its tab is chosen, so the same
     * fragment is never added twice.
     */
    private void setTabSelection(int tabId) {
        LogUtils.debugPrint("setTabSelection===index " + tabId);
        // On the first call from onCreate currentTabId is still -1, so the home tab always passes
        // this check.
        if (currentTabId != tabId) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Hiding comes before setSelectedTabIndex because that call overwrites currentTabId,
            // after which the old fragment could no longer be found.
            hideCurrentFragment(transaction);
            setSelectedTabIndex(tabId);
            switch (tabId) {
                case R.id.home_page:
                    if (homePageFragment == null) {
                        homePageFragment = HomePageFragment.newInstance("", "");
                        transaction.add(R.id.content, homePageFragment);
                    } else {
                        transaction.show(homePageFragment);
                        // Only the home fragment is told it was selected, and only when re-shown;
                        // a newly added one gets no onSelected call here.
                        homePageFragment.onSelected();
                    }
                    break;
                case R.id.message:
                    if (messageFragment == null) {
                        messageFragment = MessageFragment.newInstance(1);
                        transaction.add(R.id.content, messageFragment);
                    } else {
                        transaction.show(messageFragment);
                    }
                    break;
                case R.id.personal:
                    if (personalFragment == null) {
                        personalFragment = PersonalFragment.newInstance("", "");
                        transaction.add(R.id.content, personalFragment);
                    } else transaction.show(personalFragment);
                    break;
                case R.id.track:
                    if (trackFragment == null) {
                        trackFragment = TrackFragment.newInstance(1);
                        transaction.add(R.id.content, trackFragment);
                    } else transaction.show(trackFragment);
                    break;
                default:
                    break;
            }
            // Allows the commit even after the activity's state has been saved, at the cost that
            // this tab change may be lost if the state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Registers the current account as the push alias only while message push is enabled in
     * preferences; nothing is removed when it is disabled.
     */
    private void updatePushAlias() {
        if (PreferenceUtils.getIsMessagePushEnabled(this)) {
            MiPushClient.setAlias(this, AuthorityState.getInstant(this).getAccount(), null);
        }
    }

    /**
     * Order matters: the old tab is deselected before currentTabId moves to tabId, then the new tab
     * is animated.
     */
    private void setSelectedTabIndex(int tabId) {
        animateTabSelection(currentTabId, false);
        currentTabId = tabId;
        animateTabSelection(currentTabId, true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // For example, a press at 5000 ms after a last press at 0 shows the toast and stores 5000.
        // A press at 5800 (gap 800) then exits, while one at 6200 (gap 1200) would show the toast
        // again and restart the window.
        if (currentTime - lastBackPressTime > 1000) {
            lastBackPressTime = currentTime;
            Toast.makeText(this, R.string.click_exit_again, Toast.LENGTH_SHORT).show();
        } else super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the four tabs are ignored.
        switch (v.getId()) {
            case R.id.home_page:
            case R.id.message:
            case R.id.personal:
            case R.id.track:
                setTabSelection(v.getId());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debugPrint("mainActivity ==== onCreate ");
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color
                .navigation_bar_background);
        setContentView(R.layout.activity_main);
        //获取碎片管理器
        fragmentManager = getFragmentManager();
        //获取主操作面板布局文件
        homePageTab = (TextView) findViewById(R.id.home_page);
        trackTab = (TextView) findViewById(R.id.track);
        messageTab = (TextView) findViewById(R.id.message);
        personalTab = (TextView) findViewById(R.id.personal);
        // All four tabs share this activity as listener; onClick tells them apart by view id.
        homePageTab.setOnClickListener(this);
        trackTab.setOnClickListener(this);
        messageTab.setOnClickListener(this);
        personalTab.setOnClickListener(this);
        // 设置第一个tab为默认选中
        setTabSelection(R.id.home_page);
        BusinessUtils.resetNewVersion(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public void onDestroy() {
        isActive = false;
        // The pool is stopped before the table work so no queued task starts during teardown.
        executorService.shutdownNow();
        // Clearing must come before the insert, so afterwards the table holds exactly the
        // in-memory list as it is now rather than old rows plus new ones.
        BicycleTable.clearTable();
        BicycleTable.insert(BicycleList.getInstance().getList());
        super.onDestroy();
    }

    @Override
    public void onHomePageFragmentInteraction(Uri uri) {

    }

    @Override
    public void onListFragmentInteraction(Message message) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The settings item is consumed here but triggers nothing.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPersonalFragmentInteraction(Uri uri) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        BusinessUtils.isPasswordValid(";d;d;d;dddd");
        BusinessUtils.isPasswordValid("1111111111");
        BusinessUtils.isPasswordValid("1111111111d");
        BusinessUtils.isPasswordValid("1111111111B");
        BusinessUtils.isPasswordValid("1A;d;d;d;dddd");
        // This preference file is read here only to log the visitor value.
        SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
        // Runs on every resume, so the alias follows whichever account is current.
        updatePushAlias();
        LogUtils.debugPrint("mainactivity=====onResume====visitor===" + preferences.getString
                ("visitor", ""));
        // Checked on every return to the screen, so a session that has lost both normal and
        // visitor authorization is logged out as soon as the user comes back.
        if (!(AuthorityState.getInstant(this).authorized() || AuthorityState.getInstant(this)
                .visitorAuthorized()))
            BusinessUtils.logOut(MainActivity.this);

    }

    @Override
    public void onTrackFragmentInteraction(Track track) {

    }

    @Override
    public void onUnauthorized() {
        LogUtils.debugPrint("onUnauthorized=========");
        // Unlike onResume, this does not consult authorized(): when a fragment reports a
        // rejection, any session that is not visitor-authorized is logged out.
        if (!AuthorityState.getInstant(this).visitorAuthorized()) BusinessUtils.logOut(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            LogUtils.debugPrint("mainactivity=====onWindowFocusChanged=======" + hasFocus);
        } else {
            LogUtils.debugPrint("mainactivity=====onWindowFocusChanged====hasFocus===" + hasFocus);
        }
    }

}
