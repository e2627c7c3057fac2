/*
 * Robolectric tests for the Mine tab of the main screen: its login header, its menu rows and its
 * bind-phone button. Each test starts a stub backend and stops it at its end, then opens the main
 * screen through BuyVipTest.startMain and switches the pager to the Mine tab. Rows are reached by
 * scrolling and waiting for their view holders, taps are checked through the activities they
 * start, and login state is read back from LoginManager and the backend's user table.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.rentafen.xzimu.activity.BuyVipActivity;
import com.rentafen.xzimu.activity.MainActivity;
import com.rentafen.xzimu.activity.SettingsActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.audio.LoginManager;
import app.fragment.MineFragment;
import app.video.list.MineAdapter;
import app.video.list.TabPagerAdapter;
import backend.StubBackend;

/** The Mine tab's header, menu and bind-phone button. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private MainActivity main;
    private MineFragment mine;

    /** The main screen of a returning user (its config loaded), anonymously registered or not, on its Mine tab. */
    private void startMine(boolean register) {
        main = BuyVipTest.startMain(register).get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Tab index 2 is the Mine tab.
        pager.setCurrentItem(2);
        mine = (MineFragment) ((TabPagerAdapter) pager.getAdapter()).fragments.get(2);
    }

    private MineAdapter.VipLoginViewHolder header() {
        // RecyclerView only binds rows near the screen, so the header is scrolled into place and
        // the looper run until its holder exists.
        mine.recyclerView.scrollToPosition(0);
        TestSupport.idleUntil(() -> mine.recyclerView.findViewHolderForAdapterPosition(0) != null);
        return (MineAdapter.VipLoginViewHolder) mine.recyclerView.findViewHolderForAdapterPosition(0);
    }

    /** Taps menu row i and returns the activity that it starts. */
    private Intent tap(int i) {
        mine.recyclerView.scrollToPosition(i);
        TestSupport.idleUntil(() -> mine.recyclerView.findViewHolderForAdapterPosition(i) != null);
        mine.recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Returns null when the tap starts nothing.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void headerFollowsLoginAndLogout() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        startMine(false);
        // Logged out, only the login hint shows.
        assertTrue(header().loginHint.isShown());
        assertFalse(header().phoneNumber.isShown());
        assertFalse(header().membershipStatus.isShown());

        header().itemView.performClick();
        // A phone login through the header's dialog, with the code taken from the stub backend.
        BuyVipTest.submitPhone(backend, "13800000002", R.id.phone_login_number, R.id.phone_login_verify_code, R.id.phone_login_send_code, R.id.phone_login_agree, R.id.phone_login_button);
        TestSupport.idleUntil(() -> header().phoneNumber.isShown());
        assertFalse(header().loginHint.isShown());
        assertEquals("13800000002", header().phoneNumber.getText().toString());
        // A non-VIP account shows the unlock prompt, keeps the badge's space but hides it, and
        // offers to open membership.
        assertEquals(main.getString(R.string.vip_unlock_all_features), header().membershipStatus.getText().toString());
        assertEquals(View.INVISIBLE, header().vipBadge.getVisibility());
        assertEquals(main.getString(R.string.vip_open_membership), header().openMembershipButton.getText().toString());
        header().openMembershipButton.performClick();
        assertEquals(BuyVipActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logged out again, then an anonymous user: the status refresh shows its uid.
        tap(6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> header().loginHint.isShown());
        TestSupport.login();
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(0);
        // Leaving the Mine tab and returning to it is what refreshes the status here.
        pager.setCurrentItem(2);
        TestSupport.idleUntil(() -> header().phoneNumber.isShown());
        // The stored access token finds the backend user, whose uid must follow the fixed prefix
        // in the header.
        String token = LoginManager.getInstance().prefs.getString("SP_accessToken", "");
        assertEquals("匿名用户" + backend.usersByToken.get(token).uid, header().phoneNumber.getText().toString());
        backend.stop();
    }

    @Test
    public void menuItemsDoTheirJobs() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        startMine(true);
        // Seven rows while logged in: header, five menu rows and logout at 6.
        assertEquals(7, mine.adapter.getItemCount());
        tap(0);
        // Row 0 opens no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(SettingsActivity.class.getName(), tap(1).getComponent().getClassName());
        // The mail row starts a chooser, with the mailto intent carried in EXTRA_INTENT.
        Intent mail = tap(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.mine_app_email), mail.getData().getSchemeSpecificPart());
        String[] pages = {"protocol", "policy", "aboutUs"};
        for (int i = 0; i < 3; i++) {
            Intent page = tap(3 + i);
            assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
            // The three page rows open the web view on pages under the backend's base URL, in
            // protocol, policy, aboutUs order.
            assertEquals(backend.baseUrl() + "/pages/" + pages[i] + ".html", page.getStringExtra("url"));
        }

        assertTrue(mine.bindPhoneButton.isShown());
        tap(6);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the logout confirmation keeps the user logged in.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> !confirm.isShowing());
        assertTrue(LoginManager.getInstance().isLoggedIn());
        tap(6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !LoginManager.getInstance().isLoggedIn());
        // After logout the list drops to six rows and the bind-phone button hides.
        assertEquals(6, mine.adapter.getItemCount());
        assertFalse(mine.bindPhoneButton.isShown());
        backend.stop();
    }

    @Test
    public void bindPhoneButtonBindsAndHides() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        startMine(true);
        assertTrue(mine.bindPhoneButton.isShown());
        mine.bindPhoneButton.performClick();
        BuyVipTest.submitPhone(backend, "13800000003", R.id.phone_bind_number, R.id.phone_bind_verify_code, R.id.phone_bind_send_code, R.id.phone_bind_agree, R.id.phone_bind_button);
        // The button hides at once, while the header picks up the number only after a refresh.
        assertFalse(mine.bindPhoneButton.isShown());
        TestSupport.idleUntil(() -> header().phoneNumber.getText().toString().equals("13800000003"));
        // The stub holds a single user, so its first entry is the one just bound.
        assertEquals("13800000003", backend.usersByToken.values().iterator().next().phone);
        backend.stop();
    }
}
