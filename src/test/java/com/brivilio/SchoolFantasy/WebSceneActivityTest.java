/*
 * Drives WebSceneActivity through Robolectric's web view shadow. The screen opens with a url, a
 * name and a user agent. Each test then fires the web view and chrome client callbacks by hand,
 * clicks the screen's buttons or calls the leleService script bridge directly. Together the tests
 * cover loading and progress, the error view with reload, back and close, and the bridge's
 * storage, navigation, toast, permission and activity launching. They also cover the prompt-based
 * actions, the file chooser, and the current url kept across a pause.
 */
package com.brivilio.SchoolFantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import org.cocos2dx.cpp.AppTestCase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

public class WebSceneActivityTest extends AppTestCase {
    /**
     * The first page loaded. Another page on this host (example.org/b) still lets the bridge start
     * activities; a page on another host does not.
     */
    private static final String URL = "https://example.org/shop";

    /**
     * Kept so pauseKeepsTheCurrentUrl can pause and resume the screen.
     */
    private ActivityController<WebSceneActivity> web;
    private WebSceneActivity screen;
    private WebView webView;
    /**
     * Records what the web view loaded, and gives tests the installed clients and the bridge.
     */
    private ShadowWebView shadowWeb;

    @Before
    public void openTheScreen() {
        Intent intent = new Intent(activity, WebSceneActivity.class).putExtra("url", URL).putExtra("name", "shop")
                .putExtra("user_agent", "SchoolFantasy/1.0.0 Webkit/1.0");
        web = Robolectric.buildActivity(WebSceneActivity.class, intent).setup();
        screen = web.get();
        webView = screen.findViewById(R.id.web);
        shadowWeb = shadowOf(webView);
    }

    /**
     * Finds a button by its label string resource anywhere in the content tree; null if none
     * matches.
     */
    private Button button(int text) {
        return findButton((ViewGroup) screen.findViewById(android.R.id.content), screen.getString(text));
    }

    /**
     * Depth-first: each child is checked and then searched before the next sibling, so the first
     * match in that order wins.
     */
    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page's prompt; null when the screen leaves it to the default prompt. */
    private String prompt(String defaultValue) {
        // The confirm callback is empty; only the result string the client sets is read.
        JsPromptResult result = new JsPromptResult(r -> { });
        // The action JSON travels as the prompt's default value, with __callfunction__ as the
        // message.
        boolean handled = shadowWeb.getWebChromeClient().onJsPrompt(webView, URL, "__callfunction__", defaultValue, result);
        // A false return means the client left the prompt alone, as with "not json".
        return handled ? result.getStringResult() : null;
    }

    /** Calls the bridge on a thread of its own, as the page's script does. */
    private static void fromThePage(Runnable call) throws InterruptedException {
        // join waits for the call itself. Work the call posts to the main looper runs only at the
        // next idle, which the tests check.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void opensThePageWithItsProgress() {
        assertEquals(URL, shadowWeb.getLastLoadedUrl());
        assertEquals("SchoolFantasy/1.0.0 Webkit/1.0", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWeb.getJavascriptInterface("leleService") != null);
        View error = screen.findViewById(R.id.error);
        ProgressBar progress = screen.findViewById(R.id.progress);
        assertEquals(View.INVISIBLE, error.getVisibility());

        // The progress bar shows while a page loads. After finish and 500 ms of main-looper time
        // it reads 100 and is hidden again.
        shadowWeb.getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowWeb.getWebViewClient().onPageFinished(webView, URL);
        idleFor(500);
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void errorViewReloadBackAndClose() {
        shadowWeb.getWebViewClient().onPageStarted(webView, URL, null);
        // Error -2 shows the error view and loads an HTML page in place of the site.
        shadowWeb.getWebViewClient().onReceivedError(webView, -2, "offline", URL);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error).getVisibility());
        assertEquals("text/html", shadowWeb.getLastLoadData().mimeType);

        // Load another url first, so the reload check can see the original url loaded again.
        webView.loadUrl("about:blank");
        button(R.string.web_reload).performClick();
        assertEquals(URL, shadowWeb.getLastLoadedUrl());
        // A new page start hides the error view.
        shadowWeb.getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.error).getVisibility());

        // While the view can go back, the back button and system back each call goBack once: two
        // calls and no finish. Once it cannot go back, the button does nothing and system back
        // finishes the screen.
        shadowWeb.setCanGoBack(true);
        button(R.string.web_back).performClick();
        screen.onBackPressed();
        assertEquals(2, shadowWeb.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowWeb.setCanGoBack(false);
        button(R.string.web_back).performClick();
        assertEquals(2, shadowWeb.getGoBackInvocations());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeControlFinishes() {
        button(R.string.web_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBridge() throws Exception {
        WebSceneActivity.JsInterface bridge = (WebSceneActivity.JsInterface) shadowWeb.getJavascriptInterface("leleService");
        // set writes to the "global" shared preferences and returns true. get of an unknown key
        // gives an empty string.
        assertTrue(bridge.set("level", "3"));
        assertEquals("3", bridge.get("level"));
        assertEquals("3", screen.getSharedPreferences("global", 0).getString("level", ""));
        assertEquals("", bridge.get("missing"));

        // the web view is touched only on the UI thread
        fromThePage(() -> bridge.loadUrl("https://example.org/a"));
        // Still the old url, because the load was only posted to the main thread.
        assertEquals(URL, shadowWeb.getLastLoadedUrl());
        idle();
        assertEquals("https://example.org/a", shadowWeb.getLastLoadedUrl());
        // replaceUrl clears the history and loads the url, and both steps also wait for idle.
        fromThePage(() -> bridge.replaceUrl("https://example.org/b"));
        assertFalse(shadowWeb.wasClearHistoryCalled());
        idle();
        assertTrue(shadowWeb.wasClearHistoryCalled());
        assertEquals("https://example.org/b", shadowWeb.getLastLoadedUrl());

        bridge.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The result for code 107 with grant 0 (granted) becomes a script call that passes the
        // grant to the page's permissionCallback, if the page defines one.
        bridge.requestPermission("android.permission.CAMERA");
        assertEquals("android.permission.CAMERA", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(107, new String[] {"android.permission.CAMERA"}, new int[] {0});
        assertEquals("if (permissionCallback){permissionCallback(0)}", shadowWeb.getLastEvaluatedJavascript());

        // The JSON becomes intent extras. A whole number in int range stays an int; a fraction and
        // a number past int range (2^32 + 1) arrive as strings.
        String book = "{\"book\":12,\"title\":\"Cat\",\"ratio\":2.5,\"big\":4294967297}";
        // a page of another site starts nothing
        shadowOf(screen).clearNextStartedActivities();
        // The current page is on another host, so the startActivity call that follows must start
        // nothing.
        shadowWeb.getWebViewClient().onPageStarted(webView, "https://other.example.net/shop", null);
        bridge.startActivity("com.example.reader", "com.example.reader.BookActivity", book);
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowWeb.getWebViewClient().onPageStarted(webView, "https://example.org/b", null);
        bridge.startActivity("com.example.reader", "com.example.reader.BookActivity", book);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.reader.BookActivity", started.getComponent().getClassName());
        assertEquals(12, started.getIntExtra("book", -1));
        assertEquals("Cat", started.getStringExtra("title"));
        assertEquals("2.5", started.getStringExtra("ratio"));
        assertEquals("4294967297", started.getStringExtra("big"));
        // An empty package means this app's own package, and a payload that is not JSON adds no
        // extras.
        bridge.startActivity("", "com.brivilio.SchoolFantasy.XiaomiPayActivity", "not json");
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getPackageName(), started.getComponent().getPackageName());
        assertNull(started.getExtras());

        // goBack from a background thread waits for idle and then goes back once; onBackPressed
        // adds the second call.
        shadowWeb.setCanGoBack(true);
        fromThePage(bridge::goBack);
        assertEquals(0, shadowWeb.getGoBackInvocations());
        idle();
        bridge.onBackPressed();
        assertEquals(2, shadowWeb.getGoBackInvocations());
        shadowWeb.setCanGoBack(false);
        // With no history left, onBackPressed finishes the screen.
        bridge.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBridgeClosesAndGoesBackToTheGame() {
        WebSceneActivity.JsInterface bridge = (WebSceneActivity.JsInterface) shadowWeb.getJavascriptInterface("leleService");
        // With no history, goBack finishes the screen instead of navigating.
        bridge.goBack();
        assertTrue(screen.isFinishing());
        // A second screen from the same intent lets close be checked on a fresh instance.
        WebSceneActivity other = Robolectric.buildActivity(WebSceneActivity.class, screen.getIntent()).setup().get();
        ((WebSceneActivity.JsInterface) shadowOf((WebView) other.findViewById(R.id.web))
                .getJavascriptInterface("leleService")).close();
        assertTrue(other.isFinishing());
    }

    @Test
    public void promptActions() {
        // Known actions answer "yes" or the platform name, and toast also shows its message. An
        // unknown action gets an empty answer.
        assertEquals("yes", prompt("{\"action\":\"isSupport\"}"));
        assertEquals("android", prompt("{\"action\":\"platform\"}"));
        assertEquals("yes", prompt("{\"action\":\"toast\",\"message\":\"well done\"}"));
        assertEquals("well done", ShadowToast.getTextOfLatestToast());
        assertEquals("", prompt("{\"action\":\"fly\"}"));
        assertNull(prompt("not json"));
    }

    @Test
    public void fileChooser() {
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // Collects every array the chooser hands back, including null on cancel.
        ValueCallback<Uri[]> callback = picked::add;
        // Returning true means the screen keeps the callback and must answer it later.
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/7");
        // An OK result with a data uri hands back that single uri.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get(0)[0]);

        chrome.onShowFileChooser(webView, callback, null);
        chooser = shadowOf(screen).getNextStartedActivity();
        // A cancel still answers the callback, with null.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }

    @Test
    public void pauseKeepsTheCurrentUrl() {
        // onPageStarted records the new url, and pausing writes it back into the intent's url
        // extra.
        shadowWeb.getWebViewClient().onPageStarted(webView, "https://example.org/page2", null);
        web.pause();
        assertEquals("https://example.org/page2", screen.getIntent().getStringExtra("url"));
        web.resume();
    }
}
