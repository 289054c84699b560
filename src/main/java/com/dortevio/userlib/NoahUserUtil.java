/*
 * Static entry points that check whether the parent-center package is installed and hand user
 * lookup to NoahUserDealer. The one-argument getUserInfo never shows the activation dialog.
 */
package com.dortevio.userlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
* 功能：当前保存的用户
*/
public class NoahUserUtil {
    /**
     * Private, so the class cannot be instantiated from outside; the null context makes
     * NoahUserDealer return null at once.
     */
    private NoahUserUtil() {
        getUserInfo(null);
    }

    /**
     * 功能：当前设备是否拥有家长中心
     */
    public static boolean hasUserCenter(Context context) {
        return isInstallApp(context, "com.dortevio.pinfo");
    }
    /**
     * @return 保存的激活用户
     */
    public static NoahUserInfo getUserInfo(Context context) {
        // false and -1 mean no activation dialog and no result request code.
        return getUserInfo(context, false, -1);
    }

    public static NoahUserInfo getUserInfo(Context context, boolean bStartUserCenter, int requestCode){
        return NoahUserDealer.getUserInfo(context, bStartUserCenter, requestCode);
    }
    //查询指定包名的应用是否安装
    private static boolean isInstallApp(Context context, String packageName) {
        // Scans the full installed-package list for an exact name match; a null list yields false.
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        List<String> packages = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                packages.add(packageInfos.get(i).packageName);
            }
        }
        return packages.contains(packageName);
    }
}
