/*
 * Full-screen in-app browser that the game opens with a URL, a name and a user agent in its launch
 * intent. A WebViewClient drives a simulated progress bar and swaps in an error view when a load
 * fails. A WebChromeClient answers prompt-based calls from pages and routes file inputs to an
 * image picker. The JsInterface object, exposed as leleService, lets pages navigate, store
 * strings, request permissions and start other activities. Navigation bars are kept hidden by
 * reapplying immersive flags from several lifecycle callbacks.
 */
package com.brivilio.SchoolFantasy;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxUtilsHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSceneActivity extends Activity {
    public static final String TAG = "WEB_ACTIVITY";
    /**
     * Request code that links openFileChooser's startActivityForResult to the matching branch in
     * onActivityResult.
     */
    private static final int CHOOSE_IMAGE = 1;
    /**
     * Immersive sticky full-screen flags that hideNavBar applies. The layout flags lay content out
     * as if the bars were absent, so it does not jump when the bars briefly reappear.
     */
    private final int mFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private WebView mWebView;
    private View mErrorView;
    private ProgressBar mProgress;
    private ValueAnimator mWaitAnimator;
    private ValueAnimator mEndAnimator;
    private String mName;
    /**
     * Last real page URL seen by onPageStarted. reloadPage reloads it, onPause saves it, and
     * startActivity compares it with mOpenUrl.
     */
    public String mCurrentUrl = "";
    private String mOpenUrl;
    /**
     * Pending callback for older WebView file inputs (openFileChooser). dealUploadMessage checks
     * it before mValueCallback and clears whichever callback it answers.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser, the newer API that delivers an array of URIs.
     */
    private ValueCallback<Uri[]> mValueCallback;

    /**
     * Starts a simulated load. Any running animation is cancelled first so that two animators
     * never write to the bar at once. The bar then climbs from 0 to 90 over 2 seconds and stays
     * there until progressEnd runs.
     */
    public void progressStart() {
        if (mEndAnimator != null && mEndAnimator.isRunning()) {
            mEndAnimator.cancel();
        }
        if (mWaitAnimator != null && mWaitAnimator.isRunning()) {
            mWaitAnimator.cancel();
        }
        mProgress.setVisibility(View.VISIBLE);
        mWaitAnimator = ValueAnimator.ofInt(0, 90);
        mWaitAnimator.setDuration(2000);
        mWaitAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mProgress.setProgress((int) valueAnimator.getAnimatedValue());
            }
        });
        mWaitAnimator.start();
    }

    public void progressEnd() {
        if (mEndAnimator != null && mEndAnimator.isRunning()) {
            mEndAnimator.cancel();
        }
        if (mWaitAnimator != null && mWaitAnimator.isRunning()) {
            mWaitAnimator.cancel();
        }
        // Finishes from wherever the wait animation left the bar, for example 60, up to 100 in 400
        // ms, then hides it. The bar is also hidden on cancel, so it does not stay visible when
        // progressStart interrupts the finish.
        mEndAnimator = ValueAnimator.ofInt(mProgress.getProgress(), 100);
        mEndAnimator.setDuration(400);
        mEndAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mProgress.setProgress((int) valueAnimator.getAnimatedValue());
            }
        });
        mEndAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mEndAnimator.start();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "WebViewApiAvailability"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime rather than through R constants.
        setContentView(getResources().getIdentifier("activity_web", "layout", getPackageName()));
        // Push start-up is skipped for the "dushulang" channel.
        if (!"dushulang".equals(Cocos2dxUtilsHelper.getChannel())) PushAgent.getInstance(getApplicationContext()).onAppStart();
        mWebView = findViewById(getResources().getIdentifier("web", "id", getPackageName()));
        mName = getIntent().getStringExtra("name");
        mOpenUrl = getIntent().getStringExtra("url");
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(getIntent().getStringExtra("user_agent"));
        settings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());

        mProgress = findViewById(getResources().getIdentifier("progress", "id", getPackageName()));
        mErrorView = findViewById(getResources().getIdentifier("error", "id", getPackageName()));
        mErrorView.setVisibility(View.INVISIBLE);

        // Pages reach JsInterface's methods as window.leleService.
        mWebView.addJavascriptInterface(new JsInterface(), "leleService");
        mWebView.loadUrl(mOpenUrl);

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the link itself; the nav bar is hidden again
            // on each navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                hideNavBar();
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressStart();
                // The blank data page that onReceivedError loads is ignored here. mCurrentUrl
                // therefore keeps the page that failed, reloadPage retries it, and the error view
                // stays visible.
                if (!url.equals("data:text/html,<html><head></head><body></body></html>")) {
                    mErrorView.setVisibility(View.INVISIBLE);
                    mCurrentUrl = url;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressEnd();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the browser's own error page with an empty document and shows the app's
                // error view on top.
                view.loadData("<html><head></head><body></body></html>", "text/html", "utf8");
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            // These openFileChooser overloads are not overrides. Older WebView versions find them
            // by signature, so the two- and three-argument forms just delegate to the one-argument
            // form.
            public void openFileChooser(ValueCallback uploadMsg) {
                mUploadMessage = uploadMsg;
                WebSceneActivity.this.openFileChooser();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mValueCallback = filePathCallback;
                WebSceneActivity.this.openFileChooser();
                // Returning true commits to calling filePathCallback later. dealUploadMessage
                // makes that call from onActivityResult, or right away if the picker fails to
                // launch.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Pages call prompt("__callfunction__", json) with an action field; the supported
                // actions are isSupport, toast and platform. The reply goes back as the prompt's
                // return value, and returning true keeps the default prompt dialog from appearing.
                // Invalid JSON or a missing action falls back to the default handling.
                if (message.equals("__callfunction__")) {
                    try {
                        JSONObject object = new JSONObject(defaultValue);
                        String action = object.getString("action");
                        String ret = "";
                        if (action.equals("isSupport")) {
                            ret = "yes";
                        } else if (action.equals("toast")) {
                            Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                            ret = "yes";
                        } else if (action.equals("platform")) {
                            ret = "android";
                        } else {
                            result.cancel();
                        }
                        result.confirm(ret);
                        return true;
                    } catch (JSONException e) {
                        // do nothing
                    }
                }

                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        hideNavBar();
    }

    /**
     * Hands the picked image to whichever file-input callback is pending, then clears that
     * callback so it fires only once. For the array callback, a null result is delivered as null
     * rather than as an array holding null, which the WebView treats as a cancelled pick.
     */
    public void dealUploadMessage(Uri result) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (mValueCallback != null) {
            Uri[] results = new Uri[]{result};
            if (results[0] != null) {
                mValueCallback.onReceiveValue(results);
            } else {
                mValueCallback.onReceiveValue(null);
            }
            mValueCallback = null;
        }
    }

    /**
     * Offers a chooser over image content providers, with the camera added as an extra option. If
     * launching fails, the pending callback is answered with null so the page's file input is not
     * left waiting.
     */
    public boolean openFileChooser() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("image/*"); //设置需要上传的文件类型
            Intent chooserIntent = Intent.createChooser(contentIntent, "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
            startActivityForResult(chooserIntent, CHOOSE_IMAGE);
        } catch (Exception e) {
            dealUploadMessage(null);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_IMAGE) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Content pickers return a URI in data. A camera capture with no output target
                    // returns a thumbnail Bitmap under the "data" extra instead.
                    result = data == null ? null : data.getData();
                    if (result == null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            // The thumbnail is written at quality 100 to a JPEG in the cache dir,
                            // named with a timestamp, and passed on as a file URI.
                            String filename = getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + "w.jpg";
                            Bitmap bm = (Bitmap) bundle.get("data");
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename, false))) {
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                            }
                            result = Uri.fromFile(new File(filename));
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            // Also reached on cancellation, with result null, so the page's pending callback is
            // still answered.
            dealUploadMessage(result);
        }
    }

    /**
     * webClose, webBack and reloadPage take a View, which matches the signature of android:onClick
     * handlers declared in a layout.
     */
    public void webClose(View v) {
        finish();
    }

    public void webBack(View v) {
        Log.d("webactivity", String.format("web back %b %b", mWebView != null, mWebView.canGoBack()));
        if (mWebView != null && mWebView.canGoBack()) {
            Log.d("webactivity", "web back go back");
            mWebView.goBack();
        }
    }

    public void reloadPage(View v) {
        if (mWebView != null) {
            mWebView.loadUrl(mCurrentUrl);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("webactivity", String.format("onBackPressed %b", mWebView.canGoBack()));
        // Back walks WebView history first and only leaves the activity when no history remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("feedback");
        // Writes the last page into the launch intent's url extra, the same extra onCreate reads
        // as its start page.
        if (mCurrentUrl != "") {
            getIntent().putExtra("url", mCurrentUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavBar();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("feedback");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Releases the WebView's resources; the view is not used after this.
            mWebView.destroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideNavBar();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        hideNavBar();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideNavBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View v = getWindow().getDecorView();
            v.setSystemUiVisibility(mFlags);
            // When the system shows the bars again (the fullscreen flag clears, for example after
            // a swipe), the flags are reapplied at once.
            v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        v.setSystemUiVisibility(mFlags);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 107 is the request code that JsInterface.requestPermission uses. The first grant result
        // (0 for granted, -1 for denied) is passed to a page-side permissionCallback.
        if (requestCode == 107 && grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("if (permissionCallback){permissionCallback(" + grantResults[0] + ")}", null);
        }
    }

    /**
     * Object exposed to page JavaScript. Its methods run on a WebView background thread, not the
     * UI thread, so anything that touches mWebView or shows a toast is posted with runOnUiThread.
     */
    class JsInterface {
        @JavascriptInterface
        public void close() {
            finish();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @JavascriptInterface
        public void finishAffinity() {
            // Closes this activity and the activities below it in the same task that share its
            // affinity.
            WebSceneActivity.this.finishAffinity();
        }

        /**
         * Behaves like the hardware back key: go back in history, or close the page when there is
         * none.
         */
        @JavascriptInterface
        public void goBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "goBack: " + mWebView.canGoBack());
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void loadUrl(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void replaceUrl(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike loadUrl, this clears the WebView's back history before loading.
                    mWebView.clearHistory();
                    mWebView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void postUrl(final String url, final String post) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The body is the bytes of post in the platform default charset (UTF-8 on
                    // Android).
                    mWebView.postUrl(url, post.getBytes());
                }
            });
        }

        @JavascriptInterface
        public void onBackPressed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean set(String key, String val) {
            // Key-value store in the "global" preferences file, shared with get. commit writes
            // synchronously and returns whether the write succeeded.
            SharedPreferences.Editor sp = getSharedPreferences("global", Context.MODE_PRIVATE).edit();
            sp.putString(key, val);
            return sp.commit();
        }

        @JavascriptInterface
        public String get(String key) {
            // Missing keys read as "".
            return getSharedPreferences("global", Context.MODE_PRIVATE).getString(key, "");
        }

        @JavascriptInterface
        public void toast(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebSceneActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @JavascriptInterface
        public void requestPermission(final String permission) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result comes back through onRequestPermissionsResult with the same
                    // request code, 107.
                    ActivityCompat.requestPermissions(WebSceneActivity.this, new String[] { permission }, 107);
                }
            });
        }

        @JavascriptInterface
        public void startActivity(String packagename, String activityname, String params) {
            Log.d(TAG, "startActivity: " + packagename + "---" + activityname + "---" + params);
            // Only a page from the site that the game opened may start other screens.
            Uri page = Uri.parse(mCurrentUrl), opened = Uri.parse(String.valueOf(mOpenUrl));
            if (page.getHost() == null || !TextUtils.equals(page.getScheme(), opened.getScheme())
                    || !TextUtils.equals(page.getAuthority(), opened.getAuthority())) {
                Log.d(TAG, "startActivity: refused for " + mCurrentUrl);
                return;
            }
            ComponentName componentName;
            // An empty package name resolves the class inside this app.
            if (packagename == null || packagename.isEmpty()) {
                componentName = new ComponentName(WebSceneActivity.this, activityname);
            } else {
                componentName = new ComponentName(packagename, activityname);
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            try {
                JSONObject paramsObj = new JSONObject(params);
                Iterator<String> iterator = paramsObj.keys();
                String key = "";
                String val1 = "";
                while (iterator.hasNext()) {
                    key = iterator.next();
                    val1 = paramsObj.optString(key, "");
                    // Only non-negative integers become int extras; negative ints, doubles,
                    // booleans and strings are all passed as strings. For example, {"id":5,"n":-1}
                    // gives id as int 5 and n as the string "-1".
                    if (paramsObj.opt(key) instanceof Integer && paramsObj.optInt(key, -1) >= 0) {
                        bundle.putInt(key, paramsObj.optInt(key, -1));
                    } else {
                        bundle.putString(key, val1);
                    }
                }
                intent.putExtras(bundle);
            } catch (JSONException e) {
                // Params that are not valid JSON leave the intent with no extras, and the activity
                // is still started.
                Log.d(TAG, "startActivity: ");
            }
            intent.setComponent(componentName);
            WebSceneActivity.this.startActivity(intent);
        }
    }
}
