/*
 * Robolectric tests drive the app's activities and dialogs against a StubBackend started through
 * TestSupport. They check both the screens and the backend's recorded state: devices, users by
 * token, issued codes and orders. Each test starts a backend and stops it when it is done, and
 * asynchronous replies are awaited with TestSupport.idleUntil. LoginManager is a shared singleton
 * and PrefsStore values persist between the activities of a test, so flags such as SP_isFirstTime
 * and SP_randomRegisterBefore are set before MainActivity is built. Helpers at the end hold the
 * shared phone-code checks, positive-button confirmation, reading the toast a click shows, and raw
 * ApiClient posts.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rentafen.xzimu.activity.MainActivity;
import com.rentafen.xzimu.activity.SettingsActivity;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.rentafen.xzimu.activity.WelcomeActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;
import app.audio.PrefsStore;
import app.ui.BindPhoneDialog;
import app.ui.PhoneLoginDialog;
import app.ui.callbacks.EmptyRequestCallback;
import app.fragment.MineFragment;
import app.video.list.MineAdapter;
import app.video.list.TabPagerAdapter;
import backend.StubBackend;

/** The app's backend calls through ApiClient, against the stub backend, and the account jobs. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The Robolectric application, used as the context for prefs, string lookups and ApiClient
     * requests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Job 1: the guide page from the config, agree only then and remembered, exit. */
    @Test
    public void welcomeLoadsGuideFromConfigAndRemembersAgreement() throws Exception {
        // With the backend stopped, the welcome screen's config request gets no answer; any toast
        // marks the failure, and agree must stay disabled.
        TestSupport.startBackend().stop();
        WelcomeActivity offline = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(offline.agreeButton.isEnabled());
        // Exit finishes the screen without starting another one.
        offline.exitButton.performClick();
        assertTrue(offline.isFinishing());
        assertNull(shadowOf(offline).getNextStartedActivity());

        StubBackend backend = TestSupport.startBackend();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Agree is enabled only once the config has arrived, so this wait waits for the config;
        // the guide url must then be both saved and loaded into the web view.
        TestSupport.idleUntil(welcome.agreeButton::isEnabled);
        String guide = backend.baseUrl() + "/pages/guide.html";
        assertEquals(guide, welcome.prefs.getString("SP_guideUrl", ""));
        assertEquals(guide, shadowOf(welcome.privacyWebView).getLastLoadedUrl());
        welcome.agreeButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // The agreement is remembered, so a fresh welcome screen finishes at once and forwards to
        // MainActivity.
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(next.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        backend.stop();
    }

    /** Job 2: config, activation and random registration once, login by token, forced and optional updates. */
    @Test
    public void mainStartupActivatesRegistersOnceAndOffersUpdates() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        PrefsStore prefs = new PrefsStore(app);
        prefs.putBoolean("SP_isFirstTime", false);
        // optional 0 makes the update forced, which shows a dialog that can't be cancelled; the
        // second start uses 1 for a cancelable one.
        backend.release = release(backend, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginManager loginManager = LoginManager.getInstance();
        // Start-up's three results, a login, a saved device id and the update dialog, are awaited
        // together, in any order.
        TestSupport.idleUntil(() -> loginManager.isLoggedIn() && !prefs.getString("SP_deviceId", "").isEmpty()
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(backend.baseUrl() + "/pages/policy.html", prefs.getString("SP_policyUrl", ""));
        String deviceId = prefs.getString("SP_deviceId", "");
        assertEquals(deviceId, backend.devices.keySet().iterator().next());
        StubBackend.User user = backend.usersByToken.get(prefs.getString("SP_accessToken", ""));
        assertTrue(prefs.getBoolean("SP_randomRegisterBefore", false));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(forced).isCancelable());
        // Confirming the forced update opens the release url with ACTION_VIEW and finishes
        // MainActivity.
        confirm(forced);
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(backend.release.getString("url"), download.getDataString());
        assertTrue(main.isFinishing());

        backend.release = release(backend, 1);
        // The count is taken before the second start, so the wait below sees a token login made by
        // that start.
        int tokenLogins = user.tokenLogins;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog must differ from the forced one, so this waits for the optional update's
        // dialog.
        TestSupport.idleUntil(() -> user.tokenLogins > tokenLogins && ShadowAlertDialog.getLatestAlertDialog() != forced);
        // One device and one user after two starts, with the same device id, so activation and
        // random registration ran only once.
        assertEquals(1, backend.devices.size());
        assertEquals(1, backend.usersByToken.size());
        assertEquals(deviceId, prefs.getString("SP_deviceId", ""));
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(optional).isCancelable());
        confirm(optional);
        assertNotNull(shadowOf(again).getNextStartedActivity());
        // Unlike the forced update, the optional one starts the download view but leaves
        // MainActivity running.
        assertFalse(again.isFinishing());
        backend.stop();
    }

    /** Job 3: the checks, the code and its countdown, a wrong code, the login, the links. */
    @Test
    public void phoneLoginChecksSendsCodeAndLogsIn() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        // startMain(false) asserts that nobody is logged in, so the login below comes only from
        // the dialog.
        MainActivity main = startMain(false);
        boolean[] told = {false};
        PhoneLoginDialog dialog = new PhoneLoginDialog(main, () -> told[0] = true);
        dialog.show();
        // The helper leaves a wrong code refused; entering the issued code must then log in with
        // PHONE, call the listener and close the dialog.
        String code = checkSendCodeAndRefuseWrongCode(backend, main, dialog.phoneInput, dialog.codeInput,
                dialog.agreeCheckBox, dialog.sendCodeButton, dialog.loginButton, dialog.termsText);
        dialog.codeInput.setText(code);
        dialog.loginButton.performClick();
        TestSupport.idleUntil(() -> told[0]);
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals(PHONE, LoginManager.getInstance().getPhone());
        assertFalse(dialog.alertDialog.isShowing());
        backend.stop();
    }

    /** Job 4: the same checks; binding saves the user's phone and tells the listener. */
    @Test
    public void bindPhoneChecksAndSavesPhone() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        // Logging in before MainActivity starts is why startMain(true) expects a session.
        LoginManager loginManager = TestSupport.login();
        MainActivity main = startMain(true);
        int[] confirmed = {0};
        BindPhoneDialog dialog = new BindPhoneDialog(main, new BindPhoneDialog.Listener() {
            @Override
            public void onConfirm() {
                confirmed[0]++;
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        String code = checkSendCodeAndRefuseWrongCode(backend, main, dialog.phoneInput, dialog.codeInput,
                dialog.agreeBox, dialog.sendCodeButton, dialog.submitButton, dialog.termsText);
        dialog.codeInput.setText(code);
        dialog.submitButton.performClick();
        TestSupport.idleUntil(() -> confirmed[0] == 1);
        assertEquals(PHONE, loginManager.getPhone());
        // The phone is checked on both sides: in LoginManager and on the stub user found by the
        // saved access token.
        assertEquals(PHONE, backend.usersByToken.get(loginManager.prefs.getString("SP_accessToken", "")).phone);
        assertFalse(dialog.dialog.isShowing());
        backend.stop();
    }

    /** Job 5: the tabs' status refresh shows what the server says; logout; a token the server dropped. */
    @Test
    public void statusRefreshOnResumeFollowsServerAndLogoutClearsSession() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        LoginManager loginManager = TestSupport.login();
        new PrefsStore(app).putBoolean("SP_isFirstTime", false);
        // The test logs in by itself: no start-up registration may come in between.
        new PrefsStore(app).putBoolean("SP_randomRegisterBefore", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        // Selecting tab 2 gets the pager to create the MineFragment; its header is the view holder
        // at position 0, which may not be bound yet.
        pager.setCurrentItem(2);
        MineFragment mine = (MineFragment) ((TabPagerAdapter) pager.getAdapter()).fragments.get(2);
        TestSupport.idleUntil(() -> header(mine) != null);
        // Logged in but without membership, the header shows the unlock text.
        assertEquals(app.getString(R.string.vip_unlock_all_features), header(mine).membershipStatus.getText().toString());

        // The order is placed straight through ApiClient, and its reply is ignored.
        ApiClient.postRequest(app, "/trade/makeOrder", Map.of("productId", "1", "paywayId", "1"), new EmptyRequestCallback());
        TestSupport.idleUntil(() -> !backend.orders.isEmpty());
        // Settling first lets the order request finish before the stub marks that order paid.
        TestSupport.settle();
        backend.markPaid(backend.orders.keySet().iterator().next());
        // Pausing and resuming triggers the status refresh. The header must then show the stub
        // user's expireTime, formatted as yyyy-MM-dd in the default locale, followed by the
        // vip_expire text.
        controller.pause().resume();
        long expireTime = backend.usersByToken.values().iterator().next().expireTime;
        String shown = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(expireTime)) + app.getString(R.string.vip_expire);
        TestSupport.idleUntil(() -> shown.equals(header(mine).membershipStatus.getText().toString()));
        assertFalse(loginManager.isExpired());
        assertEquals(View.VISIBLE, header(mine).vipBadge.getVisibility());

        // The logout row's action is run directly, as a tap would run it, and its dialog is
        // confirmed; the session ends and the row leaves the menu.
        mine.logoutItem.task.run();
        confirm(ShadowDialog.getLatestDialog());
        assertFalse(loginManager.isLoggedIn());
        assertFalse(mine.menuItems.contains(mine.logoutItem));

        TestSupport.login();
        // A status reply still on its way would log the new user in again after the 401.
        TestSupport.settle();
        // With the stub's users cleared, the next status refresh is refused, and the app must log
        // out and show the login hint.
        backend.usersByToken.clear();
        controller.pause().resume();
        TestSupport.idleUntil(() -> !loginManager.isLoggedIn() && header(mine).loginHint.getVisibility() == View.VISIBLE);
        backend.stop();
    }

    /** Job 5: closing the account, shown only when logged in and confirmed first. */
    @Test
    public void closingAccountAfterConfirmClearsSessionAndHidesButton() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        LoginManager loginManager = TestSupport.login();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The close-account button is visible only while logged in.
        assertEquals(View.VISIBLE, settings.closeAccountButton.getVisibility());
        settings.closeAccountButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm(confirm);
        TestSupport.idleUntil(() -> !loginManager.isLoggedIn());
        assertEquals(View.GONE, settings.closeAccountButton.getVisibility());
        assertTrue(backend.usersByToken.isEmpty());
        // Closing the account removes the user from the stub, logs out, hides the button and shows
        // this toast.
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());

        // A settings screen opened while logged out hides the button from the start.
        SettingsActivity loggedOut = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, loggedOut.closeAccountButton.getVisibility());
        backend.stop();
    }

    /** The error paths: a failure code with the server's message, a bad HTTP status, a reply that isn't JSON, no server. */
    @Test
    public void failedRequestsReachOnError() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        // Without a login, /user/updateStatus is refused with code 401 and the server's message.
        assertEquals("401 请先登录", post("/user/updateStatus"));
        backend.stop();

        // Port 0 lets the system choose a free port. /down answers 503 with no body, and every
        // other path answers 200 with an HTML page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html></html>".getBytes(StandardCharsets.UTF_8);
            boolean down = exchange.getRequestURI().getPath().equals("/down");
            exchange.sendResponseHeaders(down ? 503 : 200, down ? -1 : page.length);
            exchange.getResponseBody().write(down ? new byte[0] : page);
            exchange.close();
        });
        server.start();
        // With xzimu.api.base pointing at this server, a bad status and a 200 reply that isn't
        // JSON both arrive at onError as code 999, each with its own message.
        System.setProperty("xzimu.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals("999 Unexpected response code: 503", post("/down"));
        assertEquals("999 Failed to parse JSON", post("/page"));
        server.stop(0);
        // After the server has stopped, the connection failure is also code 999; its message comes
        // from the platform, so only the prefix is checked.
        assertTrue(post("/page").startsWith("999 "));
    }

    /** A status reply to a request sent before a login (the start's race) leaves the new session alone. */
    @Test
    public void staleStatusReplyLeavesNewerSessionAlone() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        LoginManager loginManager = LoginManager.getInstance();
        boolean[] heard = {false};
        // This request carries no session, but saveUserInfo installs one before the reply arrives;
        // the handler must still report, and the newer session must stay logged in.
        ApiClient.postRequest(app, "/user/updateStatus", null, new AuthResponseHandler(loginManager, new LoginManager.LoginListener() {
            @Override
            public void onSuccess() {
                heard[0] = true;
            }

            @Override
            public void onFailure() {
                heard[0] = true;
            }
        }));
        loginManager.saveUserInfo(new JSONObject().put("accessToken", "newer").put("uid", "10001"));
        TestSupport.idleUntil(() -> heard[0]);
        assertTrue(loginManager.isLoggedIn());
        backend.stop();
    }

    /**
     * The phone number used by both dialog tests and checked against the stub and LoginManager.
     */
    private static final String PHONE = "13800138000";

    /**
     * The dialogs' shared checks: empty number, empty code and unchecked agreement are refused with
     * their messages; the code is sent and counts down 60 s; a wrong code shows the server's message;
     * the two links open the protocol and policy pages. Returns the code that the server issued.
     */
    private String checkSendCodeAndRefuseWrongCode(StubBackend backend, Activity activity, EditText phone, EditText code,
                                                   CheckBox agree, Button send, Button submit, TextView terms) {
        // The checks come in a fixed order, each with exactly one toast: an empty number on both
        // buttons, then an empty code, then the unchecked agreement, which also gets an animation.
        assertEquals(app.getString(R.string.phone_login_empty_number), toastOf(send));
        assertEquals(app.getString(R.string.phone_login_empty_number), toastOf(submit));
        phone.setText(PHONE);
        assertEquals(app.getString(R.string.phone_login_empty_code), toastOf(submit));
        code.setText("1");
        assertEquals(app.getString(R.string.phone_login_terms_text), toastOf(submit));
        assertNotNull(agree.getAnimation());
        // Refused clicks leave both buttons enabled.
        assertTrue(send.isEnabled() && submit.isEnabled());

        // Sending disables the button at once. The wait then needs the stub to hold the code and
        // the label to start at 60.
        send.performClick();
        assertFalse(send.isEnabled());
        TestSupport.idleUntil(() -> backend.codes.containsKey(PHONE) && send.getText().toString().startsWith("60"));
        // After 59 more seconds the label shows one second left and the button is still disabled;
        // one more second re-enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(send.isEnabled());
        assertEquals(app.getString(R.string.phone_login_send_code_again, 1), send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(send.isEnabled());

        String issued = backend.codes.get(PHONE);
        agree.setChecked(true);
        // The code is chosen to differ from the issued one: 111111 when 000000 was issued,
        // otherwise 000000.
        code.setText(issued.equals("000000") ? "111111" : "000000");
        submit.performClick();
        // Submit stays disabled while the request runs and is enabled again by the error, which
        // toasts the server's text and leaves the phone empty.
        assertFalse(submit.isEnabled());
        TestSupport.idleUntil(submit::isEnabled);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(LoginManager.getInstance().getPhone().isEmpty());

        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The links are sorted by where their spans start, so the first opens the protocol page
        // and the second the policy page.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        for (int i = 0; i < 2; i++) {
            links[i].onClick(terms);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(backend.baseUrl() + (i == 0 ? "/pages/protocol.html" : "/pages/policy.html"), page.getStringExtra("url"));
        }
        return issued;
    }

    /** Clicks the dialog's positive button and runs what the click posts. */
    private static void confirm(Dialog dialog) {
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        // Idling runs what the click posted to the main looper, so the dialog's actions are done
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and returns the text of the one toast that the click shows. */
    private static String toastOf(View view) {
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        // Exactly one new toast per click; a click that shows none or two fails here.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /** MainActivity after the first start, with its config saved; registered or never to register. */
    private MainActivity startMain(boolean registered) {
        PrefsStore prefs = new PrefsStore(app);
        prefs.putBoolean("SP_isFirstTime", false);
        // With random registration marked as done, start-up does not register, so a session exists
        // only if TestSupport.login made one.
        prefs.putBoolean("SP_randomRegisterBefore", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A saved policy url is the sign that the config has been stored.
        TestSupport.idleUntil(() -> !prefs.getString("SP_policyUrl", "").isEmpty());
        assertEquals(registered, LoginManager.getInstance().isLoggedIn());
        return main;
    }

    /**
     * optional is 0 for a forced update or 1 for one that can be skipped.
     */
    private static JSONObject release(StubBackend backend, int optional) throws Exception {
        return new JSONObject().put("url", backend.baseUrl() + "/pages/xzimu-2.apk").put("optional", optional)
                .put("title", "新版本").put("message", "修复问题").put("okText", "更新");
    }

    private static MineAdapter.VipLoginViewHolder header(MineFragment mine) {
        // Null until the header row is laid out, which is why callers wait on it.
        return (MineAdapter.VipLoginViewHolder) mine.recyclerView.findViewHolderForAdapterPosition(0);
    }

    /** Posts through ApiClient and returns "ok" or the error's "code message". */
    private String post(String path) {
        // A one-element array lets the callbacks store the result; the wait below ends as soon as
        // either callback has run.
        String[] result = {null};
        ApiClient.postRequest(app, path, null, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                result[0] = "ok";
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = code + " " + msg;
            }
        });
        TestSupport.idleUntil(() -> result[0] != null);
        return result[0];
    }
}
