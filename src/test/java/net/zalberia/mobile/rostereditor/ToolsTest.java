package net.zalberia.mobile.rostereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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

    private static OpenRosterActivity start() throws InterruptedException {
        OpenRosterActivity activity = Robolectric.buildActivity(OpenRosterActivity.class).setup().get();
        for (int i = 0, quiet = 0; i < 500 && quiet < 10; i++) {
            idle();
            quiet = activity.isLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        return activity;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    private static String row(ListView list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    /** J9: the menu sends a non-supporter to sign in; the dice steps' odds follow the starting dice and each roll. */
    @Test
    public void diceToolsGatedAndStepsShowOdds() throws Exception {
        OpenRosterActivity startScreen = start();
        shadowOf(startScreen).clickMenuItem(R.id.action_dice_tools);
        Intent next = shadowOf(startScreen).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        assertEquals("Dice Tools", ((TextView) signIn.findViewById(R.id.feature_name_view)).getText().toString());

        DiceToolsActivity dice = Robolectric.buildActivity(DiceToolsActivity.class,
                new Intent(startScreen, DiceToolsActivity.class)).setup().get();
        idle();
        ListView list = dice.findViewById(R.id.roll_list);
        assertEquals("Step 1|1D6, >= 4|0.5 passes\n50%|", row(list, 0));
        assertEquals("Step 3|1D6, >= 4|0.125 passes\n12.5%|", row(list, 2));

        dice.findViewById(R.id.starting_dice_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.number_stepper_input)).setText("8");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("8x Starting Dice", ((TextView) dice.findViewById(R.id.starting_dice_text)).getText().toString());
        assertEquals("Step 3|1D6, >= 4|1 passes\n12.5%|", row(list, 2));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ViewGroup roll = (ViewGroup) dice.getSupportFragmentManager().findFragmentByTag("dice-roll").getView();
        ((EditText) ((ViewGroup) roll.getChildAt(0)).getChildAt(3).findViewById(R.id.number_stepper_input)).setText("6");
        shadowOf(dice).clickMenuItem(R.id.menu_back);
        idle();
        list = dice.findViewById(R.id.roll_list);
        assertEquals("Step 1|1D6, >= 6|1.333 passes\n16.667%|", row(list, 0));
        assertEquals("Step 3|1D6, >= 4|0.333 passes\n4.167%|", row(list, 2));
    }

    /** J10: the about screen shows its six tabs, each with its page; share app starts a share chooser. */
    @Test
    public void aboutTabsShowAndShareAppStartsShare() throws Exception {
        OpenRosterActivity startScreen = start();
        shadowOf(startScreen).clickMenuItem(R.id.action_share_zalberia);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(startScreen).getNextStartedActivity()).setup().get();
        idle();
        TabLayout tabs = about.findViewById(R.id.activity_about_tab_layout);
        ViewPager pager = about.findViewById(R.id.activity_about_view_pager);
        assertEquals(1, pager.getCurrentItem());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(tabs.getTabAt(i).getText()).append('|');
            tabs.getTabAt(i).select();
            idle();
            Fragment page = about.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            assertTrue(page.isResumed() && page.getView() != null);
        }
        assertEquals("Supporter|Share|What's New|Help|Report Bug|About|", names.toString());

        tabs.getTabAt(1).select();
        idle();
        about.findViewById(R.id.fragment_share_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("ZalbeRia is a fast"));
    }
}
