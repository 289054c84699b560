/*
 * Tests WeixinHelper's sharing, payment, app and mini-program launching, and callbacks against the
 * open SDK. installWeChat makes the package manager report the app with its signature, a launcher
 * activity and a pay entry class. It also registers a content provider that records the SDK's
 * queries. Requests are read back from the intents the activity started, or from the recorded
 * queries. Answers are fed into the entry activities as intents, and native results are read from
 * NativeCalls.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.brivilio.SchoolFantasy.wxapi.WXEntryActivity;
import com.brivilio.SchoolFantasy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WeixinHelperTest extends AppTestCase {
    /** The certificate the SDK checks WeChat's signature against. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * The text the helper shows when the app is absent, checked both as a toast and as a native
     * extra.
     */
    private static final String NOT_INSTALLED = "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5";

    /** WeChat's provider: records what the SDK asks it. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so all instances share one record; installWeChat clears it.
         */
        static final List<String> queries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Records the last path segment, a space, and the arguments joined by commas; for
            // example, segment openTypeWebview with arguments a and b gives "openTypeWebview a,b",
            // and null arguments leave nothing after the space.
            queries.add(uri.getLastPathSegment() + " " + String.join(",", args == null ? new String[0] : args));
            // A null cursor: the tests look only at what was asked.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // The signature lets the SDK accept the package; the meta-data names the class the pay
        // intent targets, which paysWithTheGivenOrder checks.
        info.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // A launcher activity with a MAIN and LAUNCHER filter gives the package a launch intent,
        // which openWeixin starts.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Cleared before the provider is set up, so each test sees only its own queries.
        WeChatProvider.queries.clear();
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    private File image(String name) throws Exception {
        // Writes an 8 by 8 PNG into the cache directory and returns the file, for use as a
        // thumbnail or shared image.
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Intent nextStarted() {
        // Takes one intent off the queue of started activities, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharesAWebpageWithItsThumbnail() throws Exception {
        installWeChat();
        String thumb = image("thumb.png").getPath();
        // The arguments are scene, share type, URL, title, description, image path, then the
        // mini-program name and page, both unused here.
        WeixinHelper.share(WeixinHelper.WXSceneTimeline, WeixinHelper.WXShareWebpage, "https://example.org/lesson",
                "Lesson 1", "Learn the letters", thumb, "", "");
        idle();

        Intent intent = nextStarted();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The SDK's Req constructor rebuilds the request from the intent extras.
        SendMessageToWX.Req req = new SendMessageToWX.Req(intent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.org/lesson", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Lesson 1", req.message.title);
        assertEquals("Learn the letters", req.message.description);
        // A non-empty thumbnail shows the image path was read.
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void sharesAnImageASubscriptionAndAMiniProgram() throws Exception {
        installWeChat();
        String picture = image("picture.png").getPath();
        WeixinHelper.share(WeixinHelper.WXSceneSession, WeixinHelper.WXShareImage, "", "", "", picture, "", "");
        idle();
        SendMessageToWX.Req req = new SendMessageToWX.Req(nextStarted().getExtras());
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);

        WeixinHelper.share(WeixinHelper.WXSceneSession, WeixinHelper.WXSubscribe, "template-7", "reserved-1", "", "", "", "");
        idle();
        // The last recorded query is the subscription request.
        String query = WeChatProvider.queries.get(WeChatProvider.queries.size() - 1);
        assertTrue(query, query.startsWith("openTypeWebview") && query.contains("template-7") && query.contains("reserved-1"));
        // the SDK opens WeChat for it first
        while (nextStarted() != null) {
        }

        // the SDK refuses a mini program without a thumbnail
        WeixinHelper.share(WeixinHelper.WXSceneTimeline, WeixinHelper.WxShareMini, "https://example.org/mini",
                "Mini", "A game", "", "gh_mini", "pages/index");
        idle();
        // The refusal arrives as code -100 and type 2, with an empty extra and a null content.
        assertEquals(List.of("weixin -100 2  null"), NativeCalls.calls);
        WeixinHelper.share(WeixinHelper.WXSceneTimeline, WeixinHelper.WxShareMini, "https://example.org/mini",
                "Mini", "A game", picture, "gh_mini", "pages/index");
        idle();
        Bundle extras = nextStarted().getExtras();
        // A mini program asked for the timeline goes out with the session scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, new SendMessageToWX.Req(extras).scene);
        assertEquals("gh_mini", extras.getString("_wxminiprogram_username"));
        assertEquals("pages/index", extras.getString("_wxminiprogram_path"));
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, extras.getInt("_wxminiprogram_type"));
    }

    @Test
    public void paysWithTheGivenOrder() {
        installWeChat();
        // Each JSON key fills the matching pay request field; "package" becomes the packagevalue
        // extra.
        WeixinHelper.wxpay("{\"appid\":\"wx1\",\"partnerid\":\"p2\",\"prepayid\":\"pp3\",\"noncestr\":\"n4\","
                + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s5\"}");
        idle();
        Intent intent = nextStarted();
        assertEquals("com.tencent.mm.PayEntry", intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals("wx1", extras.getString("_wxapi_payreq_appid"));
        assertEquals("p2", extras.getString("_wxapi_payreq_partnerid"));
        assertEquals("pp3", extras.getString("_wxapi_payreq_prepayid"));
        assertEquals("n4", extras.getString("_wxapi_payreq_noncestr"));
        assertEquals("1700000000", extras.getString("_wxapi_payreq_timestamp"));
        assertEquals("Sign=WXPay", extras.getString("_wxapi_payreq_packagevalue"));
        assertEquals("s5", extras.getString("_wxapi_payreq_sign"));

        // a key missing: nothing is sent
        WeixinHelper.wxpay("{\"appid\":\"wx1\"}");
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void withoutWeChatNothingIsSent() throws Exception {
        // Without the app, the check answers 0. An image share then reports -1 with that text and
        // a null content, a webpage share shows the text as a toast, and openWeixin starts
        // nothing.
        assertEquals(0, WeixinHelper.isWeixinInstalled());
        WeixinHelper.share(WeixinHelper.WXSceneSession, WeixinHelper.WXShareImage, "", "", "", image("p.png").getPath(), "", "");
        idle();
        assertEquals(List.of("weixin -1 2 " + NOT_INSTALLED + " null"), NativeCalls.calls);
        WeixinHelper.share(WeixinHelper.WXSceneSession, WeixinHelper.WXShareWebpage, "https://example.org", "t", "d", "", "", "");
        idle();
        assertEquals(NOT_INSTALLED, ShadowToast.getTextOfLatestToast());
        WeixinHelper.openWeixin();
        assertNull(nextStarted());

        installWeChat();
        assertEquals(1, WeixinHelper.isWeixinInstalled());
        NativeCalls.calls.clear();
        WeixinHelper.share(WeixinHelper.WXSceneSession, WeixinHelper.WXShareImage, "", "", "", "/sdcard/none.png", "", "");
        idle();
        // With the app installed but the image file absent, the share reports -101 with an empty
        // extra.
        assertEquals(List.of("weixin -101 2  null"), NativeCalls.calls);
    }

    @Test
    public void opensWeChatAMiniProgramAndTheTimeline() throws Exception {
        installWeChat();
        WeixinHelper.openWeixin();
        Intent intent = nextStarted();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The launch intent carries FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        WeixinHelper.openMiniProgram("gh_mini", "pages/play");
        idle();
        String query = WeChatProvider.queries.get(WeChatProvider.queries.size() - 1);
        // Opening a mini program sends a provider query with the name and page, not an intent.
        assertTrue(query, query.startsWith("launchWXMiniprogram") && query.contains("gh_mini") && query.contains("pages/play"));

        String picture = image("timeline.png").getPath();
        // The description is the fourth argument, then the third, then a fixed site address. For
        // example, "My score 10. " and "Come and play " give "My score 10. Come and play "
        // followed by the address. The image goes as a file URI in EXTRA_STREAM.
        WeixinHelper.shareText(0, "", "Come and play ", "My score 10. ", picture);
        intent = nextStarted();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", intent.getComponent().getClassName());
        assertEquals("My score 10. Come and play https://www.share-site.example", intent.getStringExtra("Kdescription"));
        ArrayList<Uri> images = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(picture)), images.get(0));
    }

    /** Starts an entry activity with an answer as WeChat sends it. */
    private static Activity answer(Class<? extends Activity> entry, BaseResp resp, boolean fromWeChat) {
        // Puts the response fields into the extras, then adds the message content naming the app
        // id, the SDK version, the sending package and the checksum extra. The checksum is built
        // from those same three values. The token key is added only when fromWeChat is true.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + WeixinHelper.APP_ID;
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        if (fromWeChat) {
            extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        }
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putByteArray("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        Intent intent = new Intent().putExtras(extras);
        // Only create() runs; the entry reads the answer in it and finishes.
        return Robolectric.buildActivity(entry, intent).create().get();
    }

    @Test
    public void weChatsAnswerToAMiniProgramReachesTheNativeSide() {
        installWeChat();
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = 0;
        resp.errStr = "ok";
        resp.extMsg = "level=3";
        Activity entry = answer(WXEntryActivity.class, resp, true);
        assertTrue(entry.isFinishing());
        // The entry has already finished, but the native call is posted and lands only after
        // idle(): code 0, type 19, the error text and the extra message.
        assertEquals(List.of(), NativeCalls.calls);
        idle();
        assertEquals(List.of("weixin 0 19 ok level=3"), NativeCalls.calls);

        // not from WeChat: nothing reaches the game
        NativeCalls.calls.clear();
        // Without the token key the activity still finishes, and nothing is sent.
        entry = answer(WXEntryActivity.class, resp, false);
        idle();
        assertTrue(entry.isFinishing());
        assertEquals(List.of(), NativeCalls.calls);
    }

    @Test
    public void weChatsAnswerToAPaymentReachesTheNativeSide() {
        installWeChat();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        resp.errStr = "cancelled";
        resp.prepayId = "pp3";
        Activity entry = answer(WXPayEntryActivity.class, resp, true);
        idle();
        assertTrue(entry.isFinishing());
        // A payment answer arrives through the pay callback with type 5 and its error text.
        assertEquals(List.of("weixinPay -2 5 cancelled"), NativeCalls.calls);
    }

    @Test
    public void callbacksReachTheNativeSideOnTheGLThread() throws Exception {
        Bundle params = new Bundle();
        params.putInt("errCode", -2);
        params.putInt("type", 1);
        params.putString("extra", "cancelled");
        params.putString("content", "c");
        // With a current activity each callback answers "app is not null" and posts the native
        // call, so the calls list stays empty until idle().
        assertEquals("app is not null", WeixinHelper.weixinCallback(params));
        assertEquals("app is not null", WeixinHelper.weixinPayCallback(params));
        assertEquals(List.of(), NativeCalls.calls);
        idle();
        assertEquals(List.of("weixin -2 1 cancelled c", "weixinPay -2 1 cancelled"), NativeCalls.calls);

        setStatic(AppActivity.class, "sCurrentActivity", null);
        // Without a current activity both callbacks answer "app is null".
        assertEquals("app is null", WeixinHelper.weixinCallback(params));
        assertEquals("app is null", WeixinHelper.weixinPayCallback(params));
    }
}
