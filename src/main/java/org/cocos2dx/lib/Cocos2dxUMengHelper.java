/*
 * Sends UMeng analytics calls for a Cocos2d-x Android activity. The constructor stores the
 * activity in a static field and fills in the static package name, version and user agent.
 * setOnEvent passes that stored activity, so it needs the constructor to have run first.
 */
package org.cocos2dx.lib;

import android.content.pm.PackageManager;
import android.os.Build;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class Cocos2dxUMengHelper {
	private static Cocos2dxActivity mActivity;
	
	static int lastIndex = -1;
	public static String PackageName;
	public static String Version;
	public static String UUID;
	
	public static String mUserAgent;
	
	public Cocos2dxUMengHelper(Cocos2dxActivity cocos2dxActivity) {
		mActivity = cocos2dxActivity;
		
		// The text after the last dot becomes the app name in the user agent, so
		// "com.example.game" gives "game".
		PackageName = mActivity.getPackageName();
		try {
			// If this lookup fails, Version stays null and the user agent shows "null" in its
			// place.
			Version = mActivity.getPackageManager().getPackageInfo(PackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		/*形式为Gamename/xx Webkit/1.0(Android 2.3.5; HTC/HTC_T320e)*/
		mUserAgent = String.format("%s/%s Webkit/1.0(%s %s; %s/%s)", PackageName.substring(PackageName.lastIndexOf('.') + 1), Version, "Android", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL);
		sync();
	}

	public static void onPageStart(String viewName) {
		MobclickAgent.onPageStart(viewName);
	}

	public static void onPageEnd(String viewName) {
		MobclickAgent.onPageEnd(viewName);
	}
	
	public static void setOnEvent(String eventId, String eventTag, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Each event sends a map with a single attribute, keyed by eventTag.
		map.put(eventTag, value);
		MobclickAgent.onEvent(mActivity, eventId, map);
	}

	private static void sync() {
	}
	
	/**获取UserAgent*/
	public static String getStateUserAgent(){
		return mUserAgent;
	}
	
	public static void checkUpdate() {
		
	}
	
	/*检查更新回调的native方法*/
	public native static void checkUpdateCallback(boolean nowVersion, String repo, String md5);
	
	public static void doUpdate() {
	}

	public static void showFeedback() {
	}
}
