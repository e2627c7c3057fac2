/*
 * Runs BuyVipActivity against the stub backend, which serves three products and two payways and
 * keeps a record of its orders, users and issued verification codes. Tests reach the screen either
 * directly through open or, as a returning user, through startMain and the Mine tab, and then work
 * the agreement checkbox, the login and phone-bind dialogs, and order creation. The LoginManager
 * singleton and PrefsStore carry login and config state between the main screen and the purchase
 * screen. Backend calls finish asynchronously, so every check after a click waits through
 * TestSupport.idleUntil or settle.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.rentafen.xzimu.activity.BuyVipActivity;
import com.rentafen.xzimu.activity.MainActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.audio.LoginManager;
import app.audio.PrefsStore;
import app.fragment.MineFragment;
import app.video.list.MineAdapter;
import app.video.list.PaywayAdapter;
import app.video.list.ProductAdapter;
import app.video.list.TabPagerAdapter;
import backend.StubBackend;

/** Buying a membership on BuyVipActivity against the stub backend's products and unpaid orders. */
@RunWith(RobolectricTestRunner.class)
public class BuyVipTest {
    /** The main screen of a returning user (its config loaded), anonymously registered or not. */
    static ActivityController<MainActivity> startMain(boolean register) {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        // Marking the first run as done sends MainActivity straight to its usual start; a false
        // SP_randomRegisterBefore (register == true) lets it register an anonymous account.
        prefs.putBoolean("SP_isFirstTime", false);
        prefs.putBoolean("SP_randomRegisterBefore", !register);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns only after the config has stored the VIP service URL and the login state matches
        // the request, so callers can rely on both.
        TestSupport.idleUntil(() -> !prefs.getString("SP_vipServiceUrl", "").isEmpty() && LoginManager.getInstance().isLoggedIn() == register);
        return main;
    }

    private static BuyVipActivity open(Intent intent) {
        BuyVipActivity activity = Robolectric.buildActivity(BuyVipActivity.class, intent).setup().get();
        // The stub backend serves three products and two payways, so these row counts mean both
        // lists have loaded and been laid out.
        TestSupport.idleUntil(() -> activity.productRecycler.getChildCount() == 3 && activity.paywayRecycler.getChildCount() == 2);
        return activity;
    }

    private static ProductAdapter.ProductViewHolder product(BuyVipActivity activity, int i) {
        return (ProductAdapter.ProductViewHolder) activity.productRecycler.findViewHolderForAdapterPosition(i);
    }

    private static PaywayAdapter.PaywayViewHolder payway(BuyVipActivity activity, int i) {
        return (PaywayAdapter.PaywayViewHolder) activity.paywayRecycler.findViewHolderForAdapterPosition(i);
    }

    private static Intent nextStarted(ShadowActivity activity) {
        // Orders are created asynchronously, so the started activity appears only after the
        // backend replies.
        TestSupport.idleUntil(() -> activity.peekNextStartedActivity() != null);
        return activity.getNextStartedActivity();
    }

    @Test
    public void screenListsProductsAndPaywaysAndSelects() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        BuyVipActivity activity = open(null);
        assertEquals(activity.getString(R.string.vip_open_membership), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.vip_open_membership_atonce), activity.openButton.getText().toString());

        ProductAdapter.ProductViewHolder first = product(activity, 0);
        assertEquals("月度会员", first.nameText.getText().toString());
        assertEquals("18", first.priceText.getText().toString());
        assertEquals("￥30", first.originPriceText.getText().toString());
        assertEquals("限时优惠", first.noteText.getText().toString());
        assertTrue(first.counterText.isShown());
        String counter = first.counterText.getText().toString();
        String[] hms = counter.split(":");
        // The counter reads hours:minutes:seconds and the hour count can run past 24, so the total
        // is rebuilt in seconds.
        long left = Long.parseLong(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
        // The remaining time must match the backend's fixed end time minus the current time, in
        // epoch seconds, to within a minute.
        assertTrue(counter, Math.abs(1893427200L - System.currentTimeMillis() / 1000 - left) < 60);
        // Waiting for the text to change shows that the counter keeps ticking.
        TestSupport.idleUntil(() -> !first.counterText.getText().toString().equals(counter));
        assertEquals("支付宝", payway(activity, 1).nameText.getText().toString());
        for (int i = 0; i < 2; i++) {
            ImageView icon = payway(activity, i).iconImage;
            TestSupport.idleUntil(() -> icon.getDrawable() != null);
            // Icons are loaded asynchronously; each one decodes to a bitmap 32 pixels wide.
            assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }

        // The first product and the first payway start out selected; clicking rows moves each
        // selection, leaving product id 3 and payway id 2.
        assertTrue(first.container.isSelected());
        assertTrue(payway(activity, 0).checkBox.isChecked());
        product(activity, 2).itemView.performClick();
        payway(activity, 1).itemView.performClick();
        TestSupport.idleUntil(() -> product(activity, 2).container.isSelected() && payway(activity, 1).checkBox.isChecked());
        assertFalse(product(activity, 0).container.isSelected());
        assertFalse(payway(activity, 0).checkBox.isChecked());
        assertEquals(3, activity.selectedProduct.id);
        assertEquals(2, activity.selectedPayway.id);
        backend.stop();
    }

    @Test
    public void buyingNeedsAgreementAndLoginThenOpensPayment() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        startMain(false);
        BuyVipActivity activity = open(null);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        activity.openButton.performClick();
        // Without the agreement checked, buying only toasts and animates the checkbox; no dialog
        // opens.
        assertEquals(activity.getString(R.string.vip_agreement_prompt), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.agreementCheckBox.getAnimation());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        CharSequence text = activity.agreementText.getText();
        ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(activity.agreementText);
        Intent agreement = shadow.getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(backend.baseUrl() + "/pages/vipService.html", agreement.getStringExtra("url"));

        // Logged out: the login dialog, and a login reloads the list.
        activity.agreementCheckBox.setChecked(true);
        // Logged out, the button opens the phone login dialog instead of placing an order.
        activity.openButton.performClick();
        // The list is emptied here so the reload that follows the login can be seen as the rows
        // coming back.
        activity.products.clear();
        activity.productAdapter.notifyDataSetChanged();
        submitPhone(backend, "13800000001", R.id.phone_login_number, R.id.phone_login_verify_code, R.id.phone_login_send_code, R.id.phone_login_agree, R.id.phone_login_button);
        assertTrue(activity.loginManager.isLoggedIn());
        TestSupport.idleUntil(() -> activity.productRecycler.getChildCount() == 3);

        // Logged in with a phone: the order for the selected product and payway, paid in the web view.
        product(activity, 1).itemView.performClick();
        payway(activity, 1).itemView.performClick();
        activity.openButton.performClick();
        // The button stays disabled while the order request is in flight.
        assertFalse(activity.openButton.isEnabled());
        Intent pay = nextStarted(shadow);
        assertEquals(WebviewActivity.class.getName(), pay.getComponent().getClassName());
        // The first order the backend creates gets id "1"; its pay page carries that id and holds
        // product 2 and payway 2, still unpaid.
        assertEquals(backend.baseUrl() + "/pages/pay.html?order=1", pay.getStringExtra("url"));
        StubBackend.Order order = backend.orders.get("1");
        assertEquals(2, order.product.getInt("id"));
        assertEquals(2, order.payway.getInt("id"));
        assertFalse(order.paid);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, pay).setup().get();
        assertEquals(pay.getStringExtra("url"), Shadows.shadowOf(web.webView).getLastLoadedUrl());
        // Once the pay page is open, BuyVipActivity finishes itself.
        TestSupport.idleUntil(activity::isFinishing);
        backend.stop();
    }

    @Test
    public void phonelessAccountIsAskedToBindOnceAndOrderErrorReenablesButton() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        TestSupport.login();
        BuyVipActivity activity = open(null);
        activity.agreementCheckBox.setChecked(true);
        activity.openButton.performClick();
        // The account logged in here has no phone, so buying first opens the bind dialog.
        Dialog bind = ShadowDialog.getLatestDialog();
        assertNotNull(bind.findViewById(R.id.phone_bind_number));
        bind.findViewById(R.id.phone_bind_close).performClick();
        assertFalse(bind.isShowing());

        // With its tokens cleared, the backend no longer knows the account, so the order request
        // fails.
        backend.usersByToken.clear();
        activity.openButton.performClick();
        // The second click opens no new bind dialog: the one closed above is still the only dialog
        // ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TestSupport.idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // The failed order shows the backend's message as a toast, re-enables the button and
        // starts nothing.
        assertTrue(activity.openButton.isEnabled());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        backend.stop();
    }

    @Test
    public void paidOrderMakesMemberOnNextStatusRefresh() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        ActivityController<MainActivity> main = startMain(true);
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        // The Mine tab is page 2 of the pager; its list header at position 0 holds the membership
        // views.
        MineFragment mine = (MineFragment) ((TabPagerAdapter) pager.getAdapter()).fragments.get(2);
        TestSupport.idleUntil(() -> header(mine) != null);
        header(mine).openMembershipButton.performClick();
        BuyVipActivity activity = open(Shadows.shadowOf(main.get()).getNextStartedActivity());
        activity.agreementCheckBox.setChecked(true);
        activity.openButton.performClick();
        // Closing the bind dialog once lets the next click go straight to placing order "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.phone_bind_close).performClick();
        activity.openButton.performClick();
        nextStarted(Shadows.shadowOf(activity));

        // Unpaid: the status refresh on return keeps the account expired; paid: the next one shows the member.
        main.pause().resume();
        TestSupport.settle();
        assertTrue(LoginManager.getInstance().isExpired());
        assertEquals(View.INVISIBLE, header(mine).vipBadge.getVisibility());
        backend.markPaid("1");
        main.pause().resume();
        TestSupport.idleUntil(() -> header(mine).vipBadge.getVisibility() == View.VISIBLE);
        assertFalse(LoginManager.getInstance().isExpired());
        // The expiry shown is the paid user's expireTime, formatted as yyyy-MM-dd in the default
        // locale and followed by the vip_expire text.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(backend.orders.get("1").user.expireTime));
        assertEquals(date + main.get().getString(R.string.vip_expire), header(mine).membershipStatus.getText().toString());
        assertEquals(main.get().getString(R.string.vip_renew_membership), header(mine).openMembershipButton.getText().toString());
        // A member gets the renew wording both on the Mine header and on a newly opened purchase
        // screen.
        BuyVipActivity renew = open(null);
        assertEquals(renew.getString(R.string.vip_renew_membership), renew.getSupportActionBar().getTitle());
        assertEquals(renew.getString(R.string.vip_renew_membership_atonce), renew.openButton.getText().toString());
        backend.stop();
    }

    /** Waits until no call to the backend is running and its reply has been handled. */
    private static MineAdapter.VipLoginViewHolder header(MineFragment mine) {
        // Null until the Mine list has laid out its header row at position 0, which is why callers
        // poll it through idleUntil.
        return (MineAdapter.VipLoginViewHolder) mine.recyclerView.findViewHolderForAdapterPosition(0);
    }

    /** Fills the open phone login or bind dialog with a code that the backend issued, and submits it. */
    static void submitPhone(StubBackend backend, String phone, int phoneId, int codeId, int sendId, int agreeId, int submitId) {
        // Works on the most recently shown dialog; the caller passes the view ids, so one method
        // serves both the login and the bind dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(phoneId)).setText(phone);
        dialog.findViewById(sendId).performClick();
        // The code is read back from the backend's record of issued codes, so the send request
        // must have reached it first.
        TestSupport.idleUntil(() -> backend.codes.containsKey(phone));
        ((EditText) dialog.findViewById(codeId)).setText(backend.codes.get(phone));
        dialog.findViewById(agreeId).performClick();
        dialog.findViewById(submitId).performClick();
        // The dialog closes only after a successful submit, so returning means the login or bind
        // has gone through.
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }
}
