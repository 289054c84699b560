/*
 * Reads the current user's profile from a content provider into a holder with a derived id, a
 * display name and an avatar URI. The fields are set only inside load, and load reads just the
 * first row. Any exception during reading is caught, which leaves the fields that were not yet set
 * as null. The avatar is taken from the first of several sources that is available, and one of
 * those sources writes image bytes into the app cache through saveAvatar.
 */
package com.dortevio.user;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用户信息.
 */
public class UserInfo {
    private final static String TAG = "UserInfo";
    
    private static final Uri USER_URI = Uri.parse("content://com.dortevio.provider.personalinfo/personalinfo");
    
    /**
     * Holds per-user image files named by the raw provider uid plus ".jpg". It is used only as the
     * third avatar fallback.
     */
    private static final String USER_AVATAR_DIR = "/data/PersonalInfo/avatar/";
    
    /**
     * 用户UID.
     */
    private String uid;
    
    
    /**
     * 用户名.
     */
    private String name;
    
    /**
     * 成员头像Uri.
     */
    private Uri avatarUri;
    
    
    private UserInfo() {
        
    }
    
    /**
     * 从个人信息提供者读取当前用户.
     */
    public static final UserInfo load(Context context) {
        
        UserInfo userInfo = new UserInfo();
        
        // A null cursor or an empty result returns an object whose three fields are all null.
        Cursor cursor = context.getContentResolver().query(USER_URI,
                null, null, null, null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    // The raw uid is replaced by its String hash multiplied by the URI's hash,
                    // written as hex. The multiplication is done in long, so the product of two
                    // ints cannot overflow. Hashes 2 and 3 give "6", and a product of -1 gives
                    // "ffffffffffffffff". A null uid throws here, and the catch below then leaves
                    // every field null.
                    userInfo.uid = Long.toHexString((long) uid.hashCode() *  USER_URI.hashCode());
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String realname = cursor.getString(cursor.getColumnIndex("realname"));
                    // realname is used when it is present, and an empty or null realname falls
                    // back to username.
                    userInfo.name = TextUtils.isEmpty(realname) ? username : realname;
                    
                    String headUrl = null;
                    // getColumnIndex returns -1 when the provider lacks a column, so headUrl and
                    // head are optional.
                    int headUrlIndex = cursor.getColumnIndex("headUrl");
                    if (headUrlIndex != -1) {
                        headUrl = cursor.getString(headUrlIndex);
                    }
                    
                    
                    byte[] bytes = null;
                    int headBytesIndex = cursor.getColumnIndex("head");
                    if (headBytesIndex != -1) {
                        bytes = cursor.getBlob(headBytesIndex);
                    }
                    
                    File avatarFile = new File(USER_AVATAR_DIR + uid + ".jpg");
                    // Avatar priority: a nonempty headUrl first, then the head blob copied to a
                    // cache file, then a readable file under USER_AVATAR_DIR, and last a drawable
                    // resource URI.
                    if (!TextUtils.isEmpty(headUrl)) {
                        userInfo.avatarUri = Uri.parse(headUrl);
                    } else if (bytes != null) {
                        // Naming the file after the hashed uid keeps one cache file per user, and
                        // a later load truncates and rewrites it.
                        File avatarDestFile = new File(context.getCacheDir(), userInfo.uid);
                        saveAvatar(bytes, avatarDestFile);
                        userInfo.avatarUri = Uri.fromFile(avatarDestFile);
                    } else if(avatarFile.exists() && avatarFile.canRead()) {
                        userInfo.avatarUri = Uri.fromFile(avatarFile);
                    } else {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
                        builder.authority("com.dortevio.pinfo");  // 系统资源包名
                        builder.path("drawable/head_xx");
                        userInfo.avatarUri = builder.build();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally  {
                cursor.close();
            }
        }
        
        return userInfo;
    }
    
    /**
     * Writes the bytes to destFile and replaces a regular file that already exists. A null
     * argument does nothing, and a non-file at that path is logged and left untouched. Write
     * errors are logged rather than thrown, so the caller cannot tell whether the file was
     * written.
     */
    private static void saveAvatar(byte[] data, final File destFile) {

        if (destFile != null && data != null) {
            FileOutputStream fos = null;
            try {
                if (destFile.exists()) {
                    if (destFile.isFile()) {
                        Log.e(TAG, "File exists and will be truncated! File: " + destFile);
                    } else {
                        Log.e(TAG, "File is not a file! File: " + destFile);
                        return;
                    }
                }

                fos = new FileOutputStream(destFile);

                fos.write(data);
                fos.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Write file error! File: " + destFile);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Write file error! File: " + destFile);
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * 获取头像Uri.
     * @return 头像Uri
     */
    public Uri getAvatarUri() {
        // This is null when the cursor was null or empty, or when reading failed before an avatar
        // source was chosen.
        return avatarUri;
    }

    /**
     * 获取用户名.
     * @return 用户名
     */
    public String getName() {
        return name;
    }
    
    
    
    /**
     * 获取用户UID.
     * @return UID
     */
    public String getUID() {
        // Returns the hashed hex form, not the provider's raw uid.
        return uid;
    }
}
