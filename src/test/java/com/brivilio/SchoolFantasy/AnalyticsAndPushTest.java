/*
 * Records every call that reaches the analytics agent and checks the calls against expected lists.
 * StatHelper should turn a JSON payload into an event map and fall back to a plain event when the
 * payload is not JSON. It should record nothing when statistics are disabled or no activity is
 * current. The engine's analytics helper should build its user agent and forward page and event
 * calls. A push message should open the game, with the push fields as extras.
 */
package com.brivilio.SchoolFantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTestCase;
import org.cocos2dx.lib.Cocos2dxUMengHelper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Routes MobclickAgent's static calls to the recorder below for every test in this class.
 */
@Config(shadows = AnalyticsAndPushTest.Mobclick.class)
public class AnalyticsAndPushTest extends AppTestCase {

    /** Records what reaches Umeng's analytics. */
    @Implements(MobclickAgent.class)
    public static class Mobclick {
        /**
         * Static and shared by all tests; clearCalls empties it before each one.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String eventId) {
            calls.add("onEvent " + eventId);
        }

        @Implementation
        protected static void onEvent(Context context, String eventId, Map<String, String> map) {
            calls.add("onEvent " + eventId + " " + map);
        }

        @Implementation
        protected static void onEventObject(Context context, String eventId, Map<String, Object> map) {
            // Copied into a TreeMap so the keys print sorted and the recorded string does not
            // depend on map order, e.g. {name=a, ok=true, score=3}.
            calls.add("onEventObject " + eventId + " " + new TreeMap<>(map));
        }

        @Implementation
        protected static void onProfileSignIn(String userId) {
            calls.add("onProfileSignIn " + userId);
        }

        @Implementation
        protected static void onPageStart(String page) {
            calls.add("onPageStart " + page);
        }

        @Implementation
        protected static void onPageEnd(String page) {
            calls.add("onPageEnd " + page);
        }
    }

    @Before
    public void clearCalls() {
        Mobclick.calls.clear();
    }

    @Test
    public void tracksEventsAndTheUser() throws Exception {
        // Numbers, strings and booleans from the JSON reach onEventObject as one map. The
        // unparsable payload on the next line gives a plain onEvent with no map.
        StatHelper.track("lesson_done", "{\"score\":3,\"name\":\"a\",\"ok\":true}");
        StatHelper.track("opened", "not json");
        StatHelper.setUser("user-8", "{}");
        assertEquals(List.of("onEventObject lesson_done {name=a, ok=true, score=3}", "onEvent opened",
                "onProfileSignIn user-8"), Mobclick.calls);

        // From here on nothing new may be recorded: first with statistics disabled, then with them
        // enabled but no current activity. idle runs any posted work before the count is checked.
        StatHelper.destory(activity);
        StatHelper.enableStat = false;
        StatHelper.track("lesson_done", "{}");
        StatHelper.enableStat = true;
        setStatic(AppActivity.class, "sCurrentActivity", null);
        StatHelper.track("lesson_done", "{}");
        StatHelper.setUser("user-8", "{}");
        idle();
        assertEquals(3, Mobclick.calls.size());
    }

    @Test
    public void umengHelperBuiltByTheApp() {
        // The expected user agent is the app name and version, followed by the Android release,
        // the brand and the model.
        assertEquals(String.format("SchoolFantasy/1.0.0 Webkit/1.0(Android %s; %s/%s)", Build.VERSION.RELEASE,
                Build.BRAND, Build.MODEL), Cocos2dxUMengHelper.getStateUserAgent());
        Cocos2dxUMengHelper.onPageStart("map");
        Cocos2dxUMengHelper.onPageEnd("map");
        // setOnEvent's key and value become a one-entry map on the event.
        Cocos2dxUMengHelper.setOnEvent("buy", "item", "sword");
        assertEquals(List.of("onPageStart map", "onPageEnd map", "onEvent buy {item=sword}"), Mobclick.calls);
    }

    @Test
    public void aPushOpensTheGame() {
        // setup runs create, start and resume; the content view must then hold exactly one child.
        UPushMipushActivity push = Robolectric.buildActivity(UPushMipushActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) push.findViewById(android.R.id.content)).getChildCount());

        // The body is JSON whose extra object carries the push fields. umpush_data is itself a
        // JSON string, so it is escaped twice here.
        push.onMessage(new Intent().putExtra("body",
                "{\"extra\":{\"umpush\":\"p\",\"umpush_data\":\"{\\\"lesson\\\":2}\"}}"));
        Intent opened = shadowOf(push).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p", opened.getStringExtra("umpush"));
        assertEquals("{\"lesson\":2}", opened.getStringExtra("umpush_data"));
        // The game starts as a new task that clears any existing one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());

        // A body that is not JSON still opens the game, but with no extras.
        push.onMessage(new Intent().putExtra("body", "hello"));
        opened = shadowOf(push).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getExtras());
    }
}
