/*
 * Reads the current user from a content provider and copies its columns into a NoahUserInfo. The
 * query selects rows with current=1 and reads only the first. When that row's register_type is
 * neither 1 nor 0, the method returns null; if asked, it first shows a dialog that can open the
 * user-management screen with that row's _id. Whenever a cursor is returned, it is closed in a
 * finally block.
 */
package com.dortevio.userlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * 功能：家长中心用户信息
 */
public class NoahUserDealer {
    private static final String AUTHORITY = "com.dortevio.provider.personalinfo";
    private static final String TB_NAME = "personalinfo";
    /**普通注册*/
    public static final int REGISTER_TYPE_NORMAL = 1;
    /**
     * Also counts as registered in getUserInfo; any register_type other than this and
     * REGISTER_TYPE_NORMAL is treated as not yet activated.
     */
    public static final int REGISTER_TYPE_OTHER_REGISTER_TYPE = 0;
    /**
     * 功能：获取激活用户信息
     * @param context
     * @return 激活用户
     */
    public static NoahUserInfo getUserInfo(Context context, boolean bStartUserCenter, int requestCode){
        // A null context returns null at once, before any provider access; requestCode matters
        // only when bStartUserCenter is true and the row is not registered.
        if(context == null)return null;
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/" + TB_NAME),
                null, "current=1", null, null);
        // Stays null when the cursor is null, when it is empty, or when the row is unregistered,
        // so callers get null in all three cases.
        NoahUserInfo userInfo = null;
        if(cursor != null) {
            try {
                // Only the first matching row is read, even if more than one row has current=1.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userInfo = new NoahUserInfo();
                    userInfo.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
                    int registerType = cursor.getInt(cursor.getColumnIndex("register_type"));
                    userInfo.setRegist((registerType == REGISTER_TYPE_NORMAL || registerType == REGISTER_TYPE_OTHER_REGISTER_TYPE));
                    if(userInfo.isRegist()) {
                        userInfo.setStrName(cursor.getString(cursor.getColumnIndex("realname")));
                        userInfo.setStrUid(cursor.getString(cursor.getColumnIndex("uid")));
                        userInfo.setStrUserStage(cursor.getString(cursor.getColumnIndex("edu_stage")));
                        userInfo.setStrUserGrade(cursor.getString(cursor.getColumnIndex("grade_id")));
                        // The avatar path is derived from the uid, e.g. uid 12345 gives
                        // /data/PersonalInfo/avatar/12345.jpg; a null uid turns into the text null
                        // in the path.
                        userInfo.setUserHead(NoahUserInfo.USERIMAGEPATH + userInfo.getStrUid() + ".jpg");
                        userInfo.setStrProvince(cursor.getString(cursor.getColumnIndex("province_name")));
                        userInfo.setStrCity(cursor.getString(cursor.getColumnIndex("city_name")));
                        userInfo.setStrDistrict(cursor.getString(cursor.getColumnIndex("district_name")));
                        userInfo.setStrSchool(cursor.getString(cursor.getColumnIndex("school_name")));
                        userInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                        userInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                        // The head blob is kept alongside the path so NoahUserInfo.getUserHead can
                        // prefer it over the file.
                        userInfo.setUserHeadData(cursor.getBlob(cursor.getColumnIndex("head")));
                        userInfo.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
                    }else {
                        // The dialog is shown before the cursor is closed, and show returns at
                        // once, so this method returns null without waiting for the user's choice.
                        if(bStartUserCenter){
                            toUserCenter(context, userInfo.get_id(), requestCode);
                        }
                        // Dropping the object means an unregistered row is never handed to
                        // callers; only its _id reaches the dialog.
                        userInfo = null;
                    }
                }
            }finally {
                cursor.close();
            }
        }
        return userInfo;
    }

    /**
     * Shows a confirm/cancel prompt; only the positive button starts the user-management activity,
     * while the cancel button and back just dismiss it.
     */
    private static void toUserCenter(final Context context, final int _id, final int requestCode) {
        new AlertDialog.Builder(context).setMessage("需要先激活用户哦！").setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.dortevio.pinfo.ACTION_MANAGERUSER");
                        // Passes the provider row _id under the key _id.
                        intent.putExtra("_id", _id);
                        try {
                            // startActivityForResult needs an Activity, so a negative requestCode
                            // or a non-Activity context falls back to a plain startActivity.
                            if(requestCode >= 0 && context instanceof Activity){
                                ((Activity)context).startActivityForResult(intent, requestCode);
                            }else {
                                context.startActivity(intent);
                            }
                        }catch (Exception e){
                            // Any launch failure, such as no activity handling the action, is only
                            // printed; the dialog still closes without further feedback.
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
    }
}
