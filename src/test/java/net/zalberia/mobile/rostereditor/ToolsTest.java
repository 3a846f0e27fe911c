/*
 * Opens the dice tools and the about screen from OpenRosterActivity's menu and follows the intents
 * they start, building each next activity from its started intent since Robolectric records starts
 * rather than launching them. start waits for the start screen to finish loading, and idle runs
 * queued main-looper work between clicks.
 */
package net.zalberia.mobile.rostereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The dice tools and the about screen, opened from the start screen's menu as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits in 20 ms steps until the screen reports not loading for 10 rounds in a row, at most
     * 500 rounds, and returns either way.
     */
    private static OpenRosterActivity start() throws InterruptedException {
        OpenRosterActivity activity = Robolectric.buildActivity(OpenRosterActivity.class).setup().get();
        for (int i = 0, quiet = 0; i < 500 && quiet < 10; i++) {
            idle();
            quiet = activity.isLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        return activity;
    }

    /** The dice tools are for supporters; the menu sends a non-supporter to sign in for them. */
    @Test
    public void diceToolsSendNonSupporterToSignIn() throws Exception {
        OpenRosterActivity startScreen = start();
        // The menu item must start SignInActivity, which shows the name of the feature being
        // signed in for.
        shadowOf(startScreen).clickMenuItem(R.id.action_dice_tools);
        Intent next = shadowOf(startScreen).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        assertEquals("Dice Tools", ((TextView) signIn.findViewById(R.id.feature_name_view)).getText().toString());
    }

    /** The about screen shows its six tabs, each with its page; share app starts a share chooser. */
    @Test
    public void aboutTabsShowAndShareAppStartsShare() throws Exception {
        OpenRosterActivity startScreen = start();
        // The share menu item opens AboutActivity, which must open on page 1, the Share tab.
        shadowOf(startScreen).clickMenuItem(R.id.action_share_zalberia);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(startScreen).getNextStartedActivity()).setup().get();
        idle();
        assertFalse(about.isFinishing());
        TabLayout tabs = about.findViewById(R.id.activity_about_tab_layout);
        ViewPager pager = about.findViewById(R.id.activity_about_view_pager);
        assertEquals(1, pager.getCurrentItem());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(tabs.getTabAt(i).getText()).append('|');
            tabs.getTabAt(i).select();
            idle();
            // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and
            // position, so each page is found by that tag after its tab is selected.
            Fragment page = about.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            // Each page must be resumed and have its view once its tab is shown.
            assertTrue(page.isResumed() && page.getView() != null);
        }
        assertEquals("Supporter|Share|What's New|Help|Report Bug|About|", names.toString());

        tabs.getTabAt(1).select();
        idle();
        about.findViewById(R.id.fragment_share_button).performClick();
        // The share button first shows a dialog; pressing its negative button is what leads on to
        // the chooser here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND intent whose text starts with the app's description.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("ZalbeRia is a fast"));
    }
}
