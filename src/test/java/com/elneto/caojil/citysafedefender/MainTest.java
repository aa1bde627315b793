/*
 * Checks the shell of MainActivity. The tabs hide and show fragments in the content container.
 * Back must be pressed twice to leave. A lost sign-in sends the user to login on resume. The push
 * alias follows the push setting. shown finds the one fragment that is visible in the content
 * container, and the tab test uses it to prove that fragments are reused rather than recreated.
 */
package com.elneto.caojil.citysafedefender;

import android.app.Fragment;

import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.activity.MainActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.fragment.HomePageFragment;
import com.elneto.caojil.citysafedefender.fragment.MessageFragment;
import com.elneto.caojil.citysafedefender.fragment.PersonalFragment;
import com.elneto.caojil.citysafedefender.fragment.TrackFragment;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTestBase {

    /**
     * Scans the fragments in the content container. More than one unhidden fragment fails the
     * test; if none is unhidden, the result is null.
     */
    private Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.content && !fragment.isHidden()) {
                assertTrue("one tab at a time: " + visible + " " + fragment, visible == null);
                visible = fragment;
            }
        }
        return visible;
    }

    @Test
    public void theTabsSwitchAndKeepTheirFragments() {
        signIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = shown(main);
        assertTrue(home instanceof HomePageFragment);
        // The translucent status flag must be clear, so the status bar takes its colour from the
        // page.
        assertEquals("a bar that takes its colour", 0,
                main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int[] tabs = {R.id.track, R.id.message, R.id.personal};
        Class<?>[] fragments = {TrackFragment.class, MessageFragment.class, PersonalFragment.class};
        // Each tab, once clicked and given 200 ms, shows its own fragment type.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idleFor(200);
            assertTrue(fragments[i].isInstance(shown(main)));
        }
        main.findViewById(R.id.home_page).performClick();
        idleFor(200);
        // Going back home shows the very same instance, so switching tabs hides fragments instead
        // of replacing them.
        assertSame(home, shown(main));
        assertTrue(main.findViewById(R.id.home_page).isSelected());
        assertFalse(main.findViewById(R.id.track).isSelected());
    }

    @Test
    public void backTwiceLeavesAndOnceShowsTheHint() {
        signIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only shows the hint and leaves the activity open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.click_exit_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void losingTheSignInLogsOutOnResume() {
        signIn("13800000001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Losing the sign-in between pause and resume must start the login page when the activity
        // resumes.
        controller.pause();
        AuthorityState.getInstant(app).logout();
        controller.resume();
        assertEquals(LoginActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void thePushAliasIsSetOnlyWhilePushIsOn() {
        signIn("13800000002");
        // Clears the alias first, so state left from other tests cannot satisfy the check. Then
        // each new activity reads the push setting while it is being set up.
        MiPushClient.unsetAlias(app, "13800000002", null);
        PreferenceUtils.setIsMessagePushEnabled(app, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MiPushClient.getAllAlias(app).contains("13800000002"));
        PreferenceUtils.setIsMessagePushEnabled(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MiPushClient.getAllAlias(app).contains("13800000002"));
    }
}
