/*
 * Checks the user data read from the personal info content provider. Rows go in through a provider
 * registered with Robolectric. They are read back by Cocos2dxUtilsHelper's noah getters and by
 * NoahUserUtil. The tests cover the id, name and avatar fallbacks, and the activation dialog that
 * leads to the user center. They also cover detection of the user center package and how
 * NoahUserInfo builds grade, school and phone values.
 */
package com.dortevio.userlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dortevio.pinfo.PersonalInfoProvider;

import org.cocos2dx.cpp.AppTestCase;
import org.cocos2dx.lib.Cocos2dxUtilsHelper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UserInfoTest extends AppTestCase {
    /**
     * The users table. The hash of this uri also enters the expected uid.
     */
    private static final Uri USERS = Uri.parse("content://" + PersonalInfoProvider.AUTHORITY + "/personalinfo");

    @Before
    public void forgetTheUser() throws Exception {
        // The helper caches the user it read; clearing the cache makes each test read the provider
        // afresh.
        setStatic(Cocos2dxUtilsHelper.class, "mNoahUser", null);
    }

    private void addUser(ContentValues row) {
        // The provider is registered only when a test adds a user, so
        // withNoProviderEverythingIsEmpty runs without one.
        Robolectric.setupContentProvider(PersonalInfoProvider.class, PersonalInfoProvider.AUTHORITY);
        activity.getContentResolver().insert(USERS, row);
    }

    /**
     * A complete row marked as current. registerType sets activation: the tests treat 0 as
     * registered and 2 as not yet activated.
     */
    private static ContentValues user(String uid, int registerType) {
        ContentValues row = new ContentValues();
        row.put("uid", uid);
        row.put("username", "lily01");
        row.put("realname", "Lily");
        row.put("current", 1);
        row.put("register_type", registerType);
        row.put("edu_stage", "2");
        row.put("grade_id", "3");
        row.put("province_name", "Guangdong");
        row.put("city_name", "Shenzhen");
        row.put("district_name", "Nanshan");
        row.put("school_name", "No.1 School");
        row.put("phone", "13800000000");
        row.put("type", 2);
        return row;
    }

    /**
     * A 4x4 PNG, so tests can check the decoded avatar width or that a cached file was written.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The cast to long comes before the multiply, so the product of two int hashes does not wrap
     * at 32 bits. For example, "10086".hashCode() is 46730415; it is multiplied by the uri's hash
     * and printed in hex.
     */
    private static String expectedUid(String uid) {
        return Long.toHexString((long) uid.hashCode() * USERS.hashCode());
    }

    @Test
    public void theGameReadsTheUser() {
        // With a head url present, the avatar uri is that url.
        ContentValues row = user("10086", 1);
        row.put("headUrl", "https://example.org/lily.png");
        addUser(row);
        assertEquals(expectedUid("10086"), Cocos2dxUtilsHelper.noahGetUID());
        assertEquals("Lily", Cocos2dxUtilsHelper.noahGetName());
        assertEquals("https://example.org/lily.png", Cocos2dxUtilsHelper.noahGetAvatarUri());
    }

    @Test
    public void nameAndAvatarFallBacks() throws Exception {
        ContentValues row = user("10086", 1);
        // With no real name, the user name is used. A head image with no url is written to a cache
        // file named after the hashed uid.
        row.putNull("realname");
        row.put("head", png());
        addUser(row);
        assertEquals("lily01", Cocos2dxUtilsHelper.noahGetName());
        File cached = new File(activity.getCacheDir(), expectedUid("10086"));
        assertEquals(Uri.fromFile(cached).toString(), Cocos2dxUtilsHelper.noahGetAvatarUri());
        assertTrue(cached.length() > 0);

        // Drop the cached user and replace the row with one that has neither head nor url; the
        // avatar becomes the user center's default drawable.
        setStatic(Cocos2dxUtilsHelper.class, "mNoahUser", null);
        activity.getContentResolver().delete(USERS, null, null);
        activity.getContentResolver().insert(USERS, user("10010", 1));
        assertEquals("android.resource://com.dortevio.pinfo/drawable/head_xx", Cocos2dxUtilsHelper.noahGetAvatarUri());
    }

    @Test
    public void withNoProviderEverythingIsEmpty() {
        // With no provider registered, each getter returns an empty string rather than null.
        assertEquals("", Cocos2dxUtilsHelper.noahGetUID());
        assertEquals("", Cocos2dxUtilsHelper.noahGetName());
        assertEquals("", Cocos2dxUtilsHelper.noahGetAvatarUri());
    }

    @Test
    public void userCenterGivesTheActivatedUser() {
        // The second row is not current, so the info must come from the first insert, whose _id is
        // 1.
        ContentValues row = user("10086", 0);
        row.put("headUrl", "https://example.org/lily.png");
        row.put("head", png());
        addUser(row);
        ContentValues other = user("20000", 1);
        other.put("current", 0);
        activity.getContentResolver().insert(USERS, other);

        NoahUserInfo info = NoahUserUtil.getUserInfo(activity);
        assertEquals(1, info.get_id());
        assertTrue(info.isRegist());
        assertEquals("Lily", info.getStrName());
        assertEquals("10086", info.getStrUid());
        // The grade name is built from stage 2 and grade 3. The school name joins province, city,
        // district and school with nothing between them.
        assertEquals("小学三年级", info.getGradeFullName());
        assertEquals("GuangdongShenzhenNanshanNo.1 School", info.getSchoolFullName());
        assertEquals("13800000000", info.getPhoneNum());
        assertEquals(2, info.getType());
        assertEquals("https://example.org/lily.png", info.getHeadUrl());
        assertEquals(4, info.getUserHead().getWidth());
        // A null context gives null.
        assertNull(NoahUserUtil.getUserInfo(null));
    }

    @Test
    public void anUnactivatedUserOpensTheUserCenter() {
        addUser(user("10086", 2));
        // Without the prompt flag, an unactivated user just gives null and no dialog appears.
        assertNull(NoahUserUtil.getUserInfo(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the flag, a dialog asks for activation. Its positive button starts the user
        // center's manage action for a result, passing the row id.
        assertNull(NoahUserUtil.getUserInfo(activity, true, 5));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要先激活用户哦！", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.dortevio.pinfo.ACTION_MANAGERUSER", intent.getAction());
        assertEquals(1, intent.getIntExtra("_id", -1));
    }

    @Test
    public void userCenterIsInstalledOrNot() {
        // The user center counts as installed when the com.dortevio.pinfo package is present.
        assertFalse(NoahUserUtil.hasUserCenter(activity));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dortevio.pinfo";
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(NoahUserUtil.hasUserCenter(activity));
    }

    @Test
    public void noahUserInfoRules() {
        NoahUserInfo info = new NoahUserInfo();
        // Stage 9 gives an empty grade name; stage 4 with grade 7 still builds one.
        info.setStrUserStage("9");
        info.setStrUserGrade("0");
        assertEquals("", info.getGradeFullName());
        info.setStrUserStage("4");
        info.setStrUserGrade("7");
        assertEquals("高中七年级", info.getGradeFullName());

        // With only a city set, the school name is just the city, so unset parts add nothing.
        info.setStrCity("Shenzhen");
        assertEquals("Shenzhen", info.getSchoolFullName());

        // The phone number is taken from the uid: an 11-digit uid comes back, while a 14-digit or
        // non-numeric one gives null.
        info.setStrUid("13800000000");
        assertEquals("13800000000", info.getPhoneNum());
        info.setStrUid("12345678901234");
        assertNull(info.getPhoneNum());
        info.setStrUid("u-1");
        assertNull(info.getPhoneNum());
    }
}
