/*
 * Static helpers that read most of their data through one Cocos2dxActivity, which the constructor
 * stores, so an instance must exist before most of them are called. They build user-agent strings
 * from package version, build, resolution, network and channel, and report free storage and cache
 * directories. A user record and a per-install UUID, kept in a file, are cached in static fields.
 * Toasts are posted through a Handler so that they show on the thread that created it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dortevio.user.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 工具类辅助Cocos2dx player
 */
public class Cocos2dxUtilsHelper {
    public static String Version;
    public static String PackageName;
    public static String UserAgent;
    /**
     * Static, so each new instance replaces the activity every helper uses.
     */
    private static Cocos2dxActivity mActivity = null;
    /**
     * Filled lazily by noahGetUser; once it is non-null it is never reloaded.
     */
    private static UserInfo mNoahUser = null;

    public Cocos2dxUtilsHelper(final Cocos2dxActivity context) {
        mActivity = context;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, and
     * handleMessage runs on that thread.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    };

    public static void toast(String tip) {
        Message m = new Message();
        m.obj = tip;
        handler.sendMessage(m);
    }

    /**
     * Returns "unknow" when the package manager does not know the package.
     */
    public static String getVersion() {
        final String packageName = mActivity.getPackageName();
        String version = "unknow";
        try {
            version = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Type 1 uses a fixed product token; any other type uses the last segment of the package name.
     * For example, package a.b.app at version 1.2 gives "app/1.2 Webkit/1.0(Android 9;
     * Brand/Model)".
     */
    public static String getUserAgent(int type) {
        String userAgent = null;
        if (type == 1) {
            userAgent = String.format("SchoolFantasyTv/%s Webkit/1.0(%s %s; %s/%s)", getVersion(), "Android", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL);
        } else {
            final String packageName = mActivity.getPackageName();
            userAgent = String.format("%s/%s Webkit/1.0(%s %s; %s/%s)", packageName.substring(packageName.lastIndexOf('.') + 1), getVersion(), "Android",
                    Build.VERSION.RELEASE, Build.BRAND, Build.MODEL);
        }
        return userAgent;
    }

    /**
     * Both branches use the same format, so type changes only the prefix from getUserAgent; a
     * missing channel appears as the text "null".
     */
    public static String getFullUserAgent(int type) {
        String userAgent;
        if (type == 1) {
            userAgent = String.format("%s Resolution/%s Network/%s Channel/%s", getUserAgent(type), getResolution(), getNetWorkStates(), getChannel());
        } else {
            userAgent = String.format("%s Resolution/%s Network/%s Channel/%s", getUserAgent(type), getResolution(), getNetWorkStates(), getChannel());
        }
        return userAgent;
    }


    /**
     * Names are lower-cased before matching: subtype "HSPA+" becomes "hspa+" and gives "4G", and
     * "CDMA - EvDo rev. A" starts with "cdma" and gives "3G". Unlisted mobile subtypes and other
     * network types give "UNKNOWN".
     */
    public static String getNetWorkStates() {
        String s;
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            s = "NONE";
        } else {
            if (!info.isConnected()) {
                s = "NONE";
            } else {
                String type = info.getTypeName().toLowerCase();
                if (type.equals("wifi")) {
                    s = "Wifi";
                } else if (type.equals("mobile")) {
                    String subtype = info.getSubtypeName().toLowerCase();
                    if (subtype.equals("gsm") || subtype.equals("gprs") //2g
                            || subtype.equals("edge")) {
                        return "2G";
                    } else if (subtype.startsWith("cdma") //3g
                            || subtype.equals("umts")
                            || subtype.equals("1xrtt")
                            || subtype.equals("ehrpd")
                            || subtype.equals("hsupa")
                            || subtype.equals("hsdpa")
                            || subtype.equals("hspa")) {
                        return "3G";
                    } else if (subtype.equals("lte") //4g
                            || subtype.equals("umb")
                            || subtype.equals("hspa+")) {
                        return "4G";
                    }
                    s = "UNKNOWN";
                } else {
                    s = "UNKNOWN";
                }
            }
        }
        return s;
    }


    /**
     * Pixel size as width*height, for example "1920*1080".
     */
    public static String getResolution() {
        String width = String.valueOf((int) Helper.getWidthInPx(mActivity));
        String height = String.valueOf((int) Helper.getHeightInPx(mActivity));
        if (width.isEmpty() || height.isEmpty()) {
            return "";
        }
        return width + "*" + height;
    }

    /**
     * Returns null without an activity, or when the manifest has no meta-data under the key used
     * here; non-string values come back through toString.
     */
    public static String getChannel() {
        if (mActivity == null) {
            return null;
        }
        Object object = null;
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = mActivity.getPackageManager();
            if (packageManager != null) {
                applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    object = applicationInfo.metaData.get("UMENG_CHANNEL");
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return object != null ? object.toString() : null;
    }


    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPlatformModel() {
        return Build.BRAND + "/" + Build.MODEL;
    }

    /**
     * Falls back from the telephony id to the Wi-Fi MAC address, then to the install UUID; an
     * empty telephony id falls through, but only a null MAC does.
     */
    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tm.getDeviceId();
        if (uuid == null || uuid.isEmpty()) {
            WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            uuid = wifi.getConnectionInfo().getMacAddress();
            if (uuid == null) {
                uuid = getDeviceUUID();
            }
        }
        return uuid;
    }

    /**
     * Skips telephony: the MAC address, or else the install UUID.
     */
    public static String getDeviceIdTv() {
        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        String uuid = wifi.getConnectionInfo().getMacAddress();
        if (uuid == null) {
            uuid = getDeviceUUID();
        }
        return uuid;
    }

    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes are the available blocks times the block size, in long; 1000 blocks of 4096 bytes
     * give 4,096,000.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns 0 when external storage is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Returns an empty string when the directory is unavailable; getExternalFilesDir does the
     * same.
     */
    public static String getExternalCacheDir() {
        File dir = mActivity.getExternalCacheDir();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    public static String getExternalFilesDir() {
        File dir = mActivity.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A null result from UserInfo.load is not cached, so the next call tries again.
     */
    public static UserInfo noahGetUser() {
        if (mNoahUser == null) {
            mNoahUser = UserInfo.load(mActivity);
        }
        return mNoahUser;
    }

    /**
     * Returns "" instead of null when there is no user or no UID; the name and avatar getters
     * below follow the same rule.
     */
    public static String noahGetUID() {
        UserInfo user = noahGetUser();
        String uid = "";
        if (user != null) {
            uid = user.getUID();
        }
        if (uid == null) {
            uid = "";
        }
        return uid;
    }

    public static String noahGetName() {
        UserInfo user = noahGetUser();
        String name = "";
        if (user != null) {
            name = user.getName();
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    public static String noahGetAvatarUri() {
        UserInfo user = noahGetUser();
        String avatar = null;
        if (user != null && user.getAvatarUri() != null) {
            avatar = user.getAvatarUri().toString();
        }
        if (avatar == null) {
            avatar = "";
        }
        return avatar;
    }

    /**
     * The first call creates INSTALLATION in the app's files directory with a random UUID, then
     * reads it back; later calls and later runs return the same value until the file is deleted.
     * Any I/O failure is rethrown unchecked.
     */
    public static String getDeviceUUID() {
        if (sID == null) {
            File installation = new File(mActivity.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /**
     * Holds the file contents after the first successful getDeviceUUID.
     */
    private static String sID = null;

    /**
     * Reads the whole file into a buffer sized by its length and decodes it with the platform
     * default charset.
     */
    private static String readInstallationFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
    }

    /**
     * Writes the UUID's 36-character text form, replacing any existing content.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }


}
