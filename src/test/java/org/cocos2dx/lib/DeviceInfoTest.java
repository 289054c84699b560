/*
 * Tests the static device queries of Cocos2dxUtilsHelper under Robolectric: version and user-agent
 * strings, network class, device id fallbacks, free storage, app directories and toasts. Each test
 * first shapes the shadowed system services (connectivity, wifi, telephony, StatFs, environment)
 * and only then calls the helper, because the helper's answer depends on that state. The static
 * sID is set to null before every test, so an id kept by one test does not reach the next.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppTestCase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

public class DeviceInfoTest extends AppTestCase {

    /**
     * sID is static and lives for the whole JVM, so without this reset the id-fallback test could
     * get back an id stored by an earlier test instead of walking its fallbacks.
     */
    @Before
    public void forgetTheDeviceUUID() throws Exception {
        setStatic(Cocos2dxUtilsHelper.class, "sID", null);
    }

    /** The active network, with the names the system gives its type and subtype. */
    private void network(String type, String subtype) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type leaves info null, so the connectivity manager reports no active network at
        // all.
        NetworkInfo info = null;
        if (type != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED);
            // The type and subtype codes given to newInstance are both 0, so any difference the
            // tests see comes only from these two names.
            setField(info, "mTypeName", type);
            setField(info, "mSubtypeName", subtype);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }


    private void mac(String address) {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // A null address gives a connection info with no MAC, which the id test uses to reach its
        // last fallback.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(address);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void answersFromTheDevice() throws Exception {
        network("WIFI", "");
        // The device part is "(Android RELEASE; BRAND/MODEL)", built from whatever Build values
        // Robolectric reports.
        String device = String.format("(Android %s; %s/%s)", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL);
        assertEquals("1.0.0", Cocos2dxUtilsHelper.getVersion());
        // Argument 1 gives the Tv product name. Argument 0 gives the plain name, and the full
        // agent adds Resolution, Network and Channel parts.
        assertEquals("SchoolFantasyTv/1.0.0 Webkit/1.0" + device, Cocos2dxUtilsHelper.getUserAgent(1));
        // Network/Wifi comes from the WIFI network set at the top of this test, so that call has
        // to stay first.
        assertEquals("SchoolFantasy/1.0.0 Webkit/1.0" + device + " Resolution/320*470 Network/Wifi Channel/official",
                Cocos2dxUtilsHelper.getFullUserAgent(0));
        assertEquals(Build.VERSION.RELEASE, Cocos2dxUtilsHelper.getPlatformVersion());
        assertEquals(Build.BRAND + "/" + Build.MODEL, Cocos2dxUtilsHelper.getPlatformModel());
    }

    @Test
    public void networkStates() throws Exception {
        network(null, null);
        assertEquals("NONE", Cocos2dxUtilsHelper.getNetWorkStates());
        // MOBILE subtypes are graded by name: EDGE is 2G, EvDo rev. A is 3G and HSPA+ is 4G.
        network("MOBILE", "EDGE");
        assertEquals("2G", Cocos2dxUtilsHelper.getNetWorkStates());
        network("MOBILE", "CDMA - EvDo rev. A");
        assertEquals("3G", Cocos2dxUtilsHelper.getNetWorkStates());
        network("MOBILE", "HSPA+");
        assertEquals("4G", Cocos2dxUtilsHelper.getNetWorkStates());
        // A mobile subtype outside those names, such as NR, and a type other than WIFI or MOBILE
        // both give UNKNOWN.
        network("MOBILE", "NR");
        assertEquals("UNKNOWN", Cocos2dxUtilsHelper.getNetWorkStates());
        network("ETHERNET", "");
        assertEquals("UNKNOWN", Cocos2dxUtilsHelper.getNetWorkStates());
    }

    @Test
    public void deviceIdFallsBackToTheMacThenTheInstallUUID() throws Exception {
        // Reading the telephony device id needs READ_PHONE_STATE on Android.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        mac("aa:bb:cc:dd:ee:ff");
        // When both ids exist, getDeviceId prefers the telephony id while getDeviceIdTv gives the
        // MAC.
        assertEquals("860000000000001", Cocos2dxUtilsHelper.getDeviceId());
        assertEquals("aa:bb:cc:dd:ee:ff", Cocos2dxUtilsHelper.getDeviceIdTv());
        shadowOf(tm).setDeviceId(null);
        assertEquals("aa:bb:cc:dd:ee:ff", Cocos2dxUtilsHelper.getDeviceId());

        // With neither id, the helper makes a 36-character value, the length of a hyphenated UUID
        // string. The Tv call returns the same value, and it is written to files/INSTALLATION.
        mac(null);
        String uuid = Cocos2dxUtilsHelper.getDeviceId();
        assertEquals(36, uuid.length());
        assertEquals(uuid, Cocos2dxUtilsHelper.getDeviceIdTv());
        assertEquals(uuid, new String(Files.readAllBytes(new File(activity.getFilesDir(), "INSTALLATION").toPath())));
        // a new start reads the same file
        setStatic(Cocos2dxUtilsHelper.class, "sID", null);
        // With the cache cleared again, the value comes back from the file instead of being newly
        // made.
        assertEquals(uuid, Cocos2dxUtilsHelper.getDeviceUUID());
    }

    @Test
    public void memoryDirsAndToast() {
        // Arguments are path, total blocks, free blocks and available blocks. The expected 500 *
        // BLOCK_SIZE shows that the helper counts the available blocks, not the 1000 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 500);
        assertEquals(500L * ShadowStatFs.BLOCK_SIZE, Cocos2dxUtilsHelper.getAvailableInternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // While external storage is not mounted, the size is 0 without reading any stats.
        assertEquals(0, Cocos2dxUtilsHelper.getAvailableExternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 300);
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, Cocos2dxUtilsHelper.getAvailableExternalMemorySize());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), Cocos2dxUtilsHelper.getExternalCacheDir());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Cocos2dxUtilsHelper.getExternalFilesDir());

        Cocos2dxUtilsHelper.toast("saved");
        // The toast text is checked only after idle(), so anything posted to the main looper to
        // show it has already run.
        idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }
}
