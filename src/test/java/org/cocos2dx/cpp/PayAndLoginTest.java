/*
 * Tests login and payment: Xiaomi login and bind login through XiaoMiUtils, and Xiaomi payment
 * through XiaoMiUtils, MipayHelper and XiaomiPayActivity. It also covers ThirdPayHelper's handling
 * of type and JSON errors and the QQ login log. Before each test the platform calls set no
 * signed-in account, a failed payment answer and no QQ session; single tests then change those
 * answers. Results are read from the NativeCalls lines, which are posted and appear only after
 * idle().
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivilio.SchoolFantasy.ThirdPayHelper;
import com.brivilio.SchoolFantasy.XiaoMiUtils;
import com.brivilio.SchoolFantasy.XiaomiPayActivity;
import com.tencent.tauth.Tencent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PayAndLoginTest extends AppTestCase {
    /**
     * guid becomes the order id, money_feng 100 the fee value 100, and userinfo the user info, as
     * xiaomiPay checks.
     */
    private static final String ORDER = "{\"guid\":\"order-42\",\"money_feng\":100,\"userinfo\":\"player-9\"}";

    @Before
    public void signOut() {
        MiCommplatform.getInstance().signIn(null);
        MiCommplatform.getInstance().answerPayments(MiCommplatform.PAY_FAILED);
        Tencent.signIn(null, 0);
    }

    @Test
    public void xiaomiLogin() throws Exception {
        assertEquals(1, XiaoMiUtils.miLogin());
        idle();
        // A failed login is sent as the message mi_login_fail, with the platform's code in a JSON
        // object.
        assertEquals(List.of("message mi_login_fail {\"code\":" + MiCommplatform.LOGIN_FAILED + "}"), NativeCalls.calls);

        NativeCalls.calls.clear();
        MiCommplatform.getInstance().signIn(new MiAccountInfo(1001L, "session-1", "Lily", "https://example.org/lily.png"));
        XiaoMiUtils.miLogin();
        idle();
        // JSON output escapes each slash as "\/", so the avatar URL appears with backslashes
        // before its slashes.
        assertEquals(List.of("message mi_login_success {\"uid\":1001,\"nickname\":\"Lily\","
                + "\"avatar\":\"https:\\/\\/example.org\\/lily.png\",\"session\":\"session-1\"}"), NativeCalls.calls);

        // A first argument of 1 binds with login type "app" and the given uid; 0 switches to
        // "mi_sdk" and clears the uid.
        XiaoMiUtils.miBindLogin(1, "u-5");
        assertEquals("app", MiCommplatform.getInstance().getLastLoginType());
        assertEquals("u-5", MiCommplatform.getInstance().getLastLoginUid());
        XiaoMiUtils.miBindLogin(0, "u-5");
        assertEquals("mi_sdk", MiCommplatform.getInstance().getLastLoginType());
        assertNull(MiCommplatform.getInstance().getLastLoginUid());

        setStatic(AppActivity.class, "sCurrentActivity", null);
        // Without a current activity both calls answer 0.
        assertEquals(0, XiaoMiUtils.miLogin());
        assertEquals(0, XiaoMiUtils.miBindLogin(1, "u-5"));
    }

    @Test
    public void xiaomiPay() {
        assertEquals(1, XiaoMiUtils.miPay(ORDER));
        idle();
        MiBuyInfo order = MiCommplatform.getInstance().getLastOrder();
        assertEquals("order-42", order.getCpOrderId());
        assertEquals(100, order.getFeeValue());
        assertEquals("player-9", order.getCpUserInfo());
        // The payment result comes through the login callback: code -1, platform xiaomi, and a
        // message with the platform's failure code appended.
        assertEquals(List.of("login -1 xiaomi 支付错误" + MiCommplatform.PAY_FAILED), NativeCalls.calls);
    }

    @Test
    public void xiaomiPayOutcomes() {
        MiCommplatform.getInstance().answerPayments(MiCommplatform.PAY_SUCCESS);
        XiaoMiUtils.miPay(ORDER);
        MiCommplatform.getInstance().answerPayments(-1000);
        XiaoMiUtils.miPay(ORDER);
        XiaoMiUtils.miPay("not json");
        idle();
        // In order of the requests: success gives 1 with an empty message, the answer -1000 gives
        // -2 with an empty message, and text that is not JSON gives -1 with a different message.
        assertEquals(List.of("login 1 xiaomi ", "login -2 xiaomi ", "login -1 xiaomi 启动支付失败"), NativeCalls.calls);
    }

    @Test
    public void mipayHelperPaysTheSameOrder() {
        MipayHelper.pay(ORDER);
        idle();
        assertEquals("order-42", MiCommplatform.getInstance().getLastOrder().getCpOrderId());
        assertEquals(List.of("login -1 xiaomi 支付错误" + MiCommplatform.PAY_FAILED), NativeCalls.calls);
    }

    @Test
    public void xiaomiPayScreenFinishesOnEveryOutcome() {
        XiaomiPayActivity unpaid = Robolectric.buildActivity(XiaomiPayActivity.class,
                new Intent(activity, XiaomiPayActivity.class).putExtra("data", ORDER)).setup().get();
        // The screen finishes during setup whether the payment fails, succeeds or has bad data,
        // and the callbacks arrive in that same order.
        assertTrue(unpaid.isFinishing());
        MiCommplatform.getInstance().answerPayments(MiCommplatform.PAY_SUCCESS);
        XiaomiPayActivity paid = Robolectric.buildActivity(XiaomiPayActivity.class,
                new Intent(activity, XiaomiPayActivity.class).putExtra("data", ORDER)).setup().get();
        assertTrue(paid.isFinishing());
        XiaomiPayActivity bad = Robolectric.buildActivity(XiaomiPayActivity.class,
                new Intent(activity, XiaomiPayActivity.class).putExtra("data", "{")).setup().get();
        assertTrue(bad.isFinishing());
        idle();
        assertEquals(List.of("login -1 xiaomi 支付错误" + MiCommplatform.PAY_FAILED, "login 1 xiaomi ",
                "login -1 xiaomi 启动支付失败"), NativeCalls.calls);
    }

    @Test
    public void thirdPay() {
        ThirdPayHelper.pay("{\"type\":\"alipay\"}");
        idle();
        // A JSON order with an unsupported type reports code 1, type 0 and a message.
        assertEquals(List.of("thirdPay 1 0 不支持的支付类型"), NativeCalls.calls);

        NativeCalls.calls.clear();
        ThirdPayHelper.pay("alipay");
        idle();
        // A string that is not a JSON object produces a toast with the JSON parser's error text,
        // and nothing reaches the native side.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Value alipay"));
        assertEquals(List.of(), NativeCalls.calls);
    }

    @Test
    public void qqLogin() {
        Tencent.signIn("open-77", 7776000L);
        QQHelper.doLogin();
        // doLogin logs nothing under the tag until the looper runs; then it logs the open id and
        // the expiry value.
        assertTrue(ShadowLog.getLogsForTag("qqloing").isEmpty());
        idle();
        assertEquals("open-77, 7776000", ShadowLog.getLogsForTag("qqloing").get(0).msg);
    }
}
