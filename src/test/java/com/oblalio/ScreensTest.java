/*
 * Robolectric tests that drive the login and register screens through FragmentContainerActivity
 * against an in-process StubAccountServer on port 18089. Before each test, a fresh server with no
 * privacy config starts, UnionSDK.init runs again so the URL and config reload, and a GameCallBack
 * is registered to record what the game would receive. Screens open with a type extra and views
 * are found by resource name. Because AccountManager answers on worker threads, waitFor polls
 * while idling the main looper so that posted callbacks and toasts land. Checks read back toasts,
 * dialogs, started intents and the recorded callback list.
 */
package com.oblalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.*;

import com.oblalio.core.UnionSDK;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.server.login.LoginResponse;
import com.oblalio.stub.StubAccountServer;
import com.oblalio.ui2.activity.PrivateProtocolActivity;
import com.oblalio.ui2.fragment.OneKeyRegisterFragment;
import com.oblalio.ui2.fragment.PhoneLoginFragment;
import com.oblalio.ui3.activity.FragmentContainerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the screens do, through the container against the stand-in server; containerOpensEachScreen is the start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final int REGISTER = FragmentContainerActivity.TYPE_ONE_KEY_REGISTER;
    static final int LOGIN = FragmentContainerActivity.TYPE_PHONE_LOGIN;
    static final String PHONE = "13800138000";
    static final String USER_AGREEMENT = "https://cdn-fe.sdk-portal.example/sdkh5/privacy/userPrivacy";
    StubAccountServer server;
    Activity activity;
    final GameCallBack game = new GameCallBack();

    /** Keeps what the game's callback received: each LoginResponse or failure reason. */
    static class GameCallBack extends CopyOnWriteArrayList<Object> implements UnionCallBack<LoginResponse> {
        public void onSuccess(LoginResponse response) {
            add(response);
        }

        public void onFailure(String msg) {
            add(msg);
        }
    }

    @Before
    public void startServer() throws Exception {
        // No privacy config, so the screens show the default agreement, which the agreement test
        // checks.
        startServer(null);
        // Set before any screen opens, since the container reports results to this static
        // callback.
        FragmentContainerActivity.setUnionCallBack(game);
    }

    void startServer(JSONObject privacy) throws Exception {
        // The previous server is stopped first because the new one binds the same port.
        if (server != null) {
            server.stop();
        }
        // Requests reach this server only because the union_server_url meta-data that init reads
        // names this port.
        server = new StubAccountServer(18089, privacy);
        // Cleared so that waitFor can tell when the new config has loaded, since init loads it on
        // a worker thread.
        UnionSDK.getInstance().userPrivacyConfig = null;
        UnionSDK.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Activity open(int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtra(FragmentContainerActivity.EXTRA_TYPE, type);
        // setup() runs create, start and resume, so the fragment's views exist when it returns.
        activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        if (type == REGISTER) {
            // The register screen gets its account from the server asynchronously, so wait until
            // the account box has text.
            waitFor(() -> text("tx_one_key_register_account").length() > 0);
        }
        return activity;
    }

    /** A view of the open screen by its id's name, less the prefix zw_res2_. */
    <T extends View> T view(String name) {
        return activity.findViewById(UIManager.getID(activity, "zw_res2_" + name));
    }

    String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    void enter(String name, String text) {
        ((EditText) view(name)).setText(text);
    }

    void click(String name) {
        view(name).performClick();
    }

    static String toast() {
        // The text of the latest toast, or null if none has shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets worker threads reach the server and post back, running the main looper until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s in all, each idling the main looper so that posts
        // from worker threads run; the final assert fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void assertOpensProtocol(View link, String url) {
        // Robolectric records the started intent instead of opening it, so its target and url
        // extra can be checked.
        link.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivateProtocolActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    void assertAgreementLinks(boolean checked, String... urls) throws Exception {
        // Both screens must show the same tick state and the same links in the same order.
        for (int type : new int[]{REGISTER, LOGIN}) {
            open(type);
            assertEquals(checked, ((CheckBox) view("chk_agreement")).isChecked());
            LinearLayout links = view("chk_listview");
            assertEquals(urls.length, links.getChildCount());
            for (int i = 0; i < urls.length; i++) {
                assertOpensProtocol(links.getChildAt(i), urls[i]);
            }
        }
    }

    @Test
    public void containerOpensEachScreen() throws Exception {
        // The type extra alone picks which fragment is added.
        assertTrue(open(REGISTER).getFragmentManager().findFragmentById(android.R.id.content) instanceof OneKeyRegisterFragment);
        // The cursor sits at 8, the end of the suggested password, because the server sends
        // 8-character passwords.
        assertEquals(8, ((EditText) view("etx_one_key_register_pwd")).getSelectionStart());
        assertTrue(open(LOGIN).getFragmentManager().findFragmentById(android.R.id.content) instanceof PhoneLoginFragment);
    }

    @Test
    public void agreementTextAndLinksFollowPrivacyConfig() throws Exception {
        open(REGISTER);
        // With no config loaded, the protocol text opens the user agreement URL from InvokeUi.
        assertOpensProtocol(view("tv_protocol"), USER_AGREEMENT);
        assertAgreementLinks(true, USER_AGREEMENT);
        // The single default link carries this fixed text.
        assertEquals("你已同意用户隐私等相关协议", ((TextView) ((LinearLayout) view("chk_listview")).getChildAt(0)).getText());
        // A new server with a config; startServer reruns init, so screens opened after the wait
        // use the new config.
        startServer(new JSONObject().put("checked", false).put("list", new JSONArray()
                .put(new JSONObject().put("text", "《用户协议》").put("url", "https://example.test/user"))
                .put(new JSONObject().put("text", "《隐私政策》").put("url", "https://example.test/privacy"))));
        waitFor(() -> UnionSDK.getInstance().userPrivacyConfig != null);
        // checked false now leaves the box unticked, and the two links follow the list order.
        assertAgreementLinks(false, "https://example.test/user", "https://example.test/privacy");
    }

    @Test
    public void uncheckedAgreementRefusesRegisterAndLoginWithShake() throws Exception {
        for (int type : new int[]{REGISTER, LOGIN}) {
            open(type);
            CheckBox agreement = view("chk_agreement");
            // With the agreement unticked, the action must stop before any server call, showing a
            // toast and a shake animation.
            agreement.setChecked(false);
            click(type == LOGIN ? "btn_login" : "btn_at_once_register");
            assertEquals("必须同意用户协议哦～", toast());
            assertNotNull(agreement.getAnimation());
        }
    }

    @Test
    public void registerRefusesBadInputWithoutServerCall() throws Exception {
        open(REGISTER);
        // Each row gives account, password and expected toast: a password with Chinese characters
        // is refused even at a valid length, and 5 and 21 characters hit the two length limits.
        String[][] cases = {{"u1", "密码abcdef", "密码不能包含中文字符～"}, {"", "abcdef", "账号不能为空～"},
                {"u1", "abcde", "密码长度须为6-20位～"}, {"u1", "abcdefghij0123456789x", "密码长度须为6-20位～"}};
        for (String[] c : cases) {
            enter("tx_one_key_register_account", c[0]);
            enter("etx_one_key_register_pwd", c[1]);
            click("btn_at_once_register");
            assertEquals(c[2], toast());
            // The latest dialog not showing means no request was sent.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void showPasswordBoxTogglesMasking() throws Exception {
        open(REGISTER);
        EditText password = view("etx_one_key_register_pwd");
        // The first click unmasks the password with the cursor kept at the end; the second click
        // masks it again.
        click("chk_password");
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(password.length(), password.getSelectionStart());
        click("chk_password");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void registerSavesScreenshotAndLogsInThenRefusesTakenName() throws Exception {
        Activity registered = open(REGISTER);
        String account = text("tx_one_key_register_account");
        // Registering the suggested account should log in, send a LoginResponse to the game,
        // finish the screen and save a screenshot.
        click("btn_at_once_register");
        waitFor(() -> !game.isEmpty());
        assertTrue(game.get(0) instanceof LoginResponse);
        assertTrue(registered.isFinishing());
        assertEquals("账号密码已截图保存至相册", toast());

        open(REGISTER);
        // Reusing the taken account on a fresh screen shows the server's refusal as a toast, and
        // the screen stays open.
        enter("tx_one_key_register_account", account);
        click("btn_at_once_register");
        waitFor(() -> "该账号已被注册".equals(toast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneLoginRefusesBadNumberMissingRequestAndEmptyCode() throws Exception {
        open(LOGIN);
        // Ten digits starting with 2, refused before any request is made.
        enter("etx_phone", "2380013800");
        click("btn_get_verify_code");
        assertEquals("手机号码不正确～", toast());
        enter("etx_verify_code", "123456");
        // Ten digits starting with 1 are still refused, since eleven are required.
        enter("etx_phone", "1380013800");
        click("btn_login");
        assertEquals("手机号码不正确～", toast());
        enter("etx_phone", PHONE);
        click("btn_login");
        // A valid number and a code are refused while no code has been requested yet.
        assertEquals("请先获取验证码～", toast());
        click("btn_get_verify_code");
        enter("etx_verify_code", "");
        click("btn_login");
        assertEquals("请输入验证码～", toast());
        // None of these refusals reached the game callback.
        assertTrue(game.isEmpty());
    }

    @Test
    public void verifyCodeButtonCountsDownAndResetsWhenRequestFails() throws Exception {
        // Runs once with the server up and once with it down; with it down the request fails and
        // the button is enabled again.
        for (boolean serverUp : new boolean[]{true, false}) {
            if (!serverUp) {
                server.stop();
            }
            open(LOGIN);
            Button button = view("btn_get_verify_code");
            enter("etx_phone", PHONE);
            button.performClick();
            // The button is disabled as soon as it is clicked, before any reply arrives.
            assertFalse(button.isClickable());
            waitFor(() -> serverUp ? server.sms(PHONE, "user_login") != null : button.isClickable());
            // Advances the main looper by 15 s. With the server up, the expected label shows 45 s
            // left, which implies a countdown from 60 s; after a failure the button offers to
            // resend.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertEquals(serverUp ? "45秒后重发" : "重新发送", button.getText().toString());
        }
        // The last toast is AccountManager's fixed network message from the run with the server
        // down.
        assertEquals("网络连接失败，请稍后重试～", toast());
    }

    @Test
    public void phoneLoginWithSentCodeAndRefusesWrongCode() throws Exception {
        open(LOGIN);
        enter("etx_phone", PHONE);
        click("btn_get_verify_code");
        waitFor(() -> server.sms(PHONE, "user_login") != null);
        // Appending 0 gives a 7-digit code, which cannot match the 6-digit code that was sent.
        enter("etx_verify_code", server.sms(PHONE, "user_login") + "0");
        click("btn_login");
        waitFor(() -> !game.isEmpty());
        // A wrong code reaches both the game callback and a toast, and the screen stays open for a
        // retry.
        assertEquals("验证码错误", game.get(0));
        assertEquals("验证码错误", toast());
        enter("etx_verify_code", server.sms(PHONE, "user_login"));
        click("btn_login");
        // The right code adds a second entry, a LoginResponse, and finishes the screen.
        waitFor(() -> game.size() == 2);
        assertTrue(game.get(1) instanceof LoginResponse);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgetPasswordAndPhoneRegisterOpenTheirContainers() throws Exception {
        open(LOGIN);
        click("ll_forget_pwd");
        // The forget-password link must start the container with type 16.
        Intent forget = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), forget.getComponent().getClassName());
        assertEquals(16, forget.getIntExtra(FragmentContainerActivity.EXTRA_TYPE, 0));
        click("ll_phone_register");
        // The phone-register link must start the container for a result, with 11 as both the type
        // extra and the request code.
        var register = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, register.intent.getIntExtra(FragmentContainerActivity.EXTRA_TYPE, 0));
        assertEquals(11, register.requestCode);
    }

    @Test
    public void setAccountFillsPhoneBoxOnceViewsExist() throws Exception {
        // Calling setAccount before the views exist must not throw.
        new PhoneLoginFragment().setAccount(PHONE);
        ((PhoneLoginFragment) open(LOGIN).getFragmentManager().findFragmentById(android.R.id.content)).setAccount(PHONE);
        // Once the screen is open, setAccount fills the phone box and puts the cursor at the end,
        // position 11.
        assertEquals(PHONE, text("etx_phone"));
        assertEquals(PHONE.length(), ((EditText) view("etx_phone")).getSelectionStart());
    }
}
