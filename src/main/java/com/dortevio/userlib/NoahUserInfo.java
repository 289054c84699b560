/*
 * Holds one activated user's profile as filled by NoahUserDealer, mostly raw strings from the
 * provider, and derives display values from them. Stage and grade ids are kept as numeric strings
 * and turned into names through the STAGE_NAMES and GRADE_NAMES tables. Location parts are
 * concatenated into one school label. The avatar is resolved on demand from an in-memory blob,
 * then a file path, then a default file, and a missing phone number falls back to a digit-only
 * uid.
 */
package com.dortevio.userlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能：激活用户信息
 */
public class NoahUserInfo {
    public static final int STAGE_XQ = 1;//学前
    public static final int STAGE_XX = 2;//小学
    public static final int STAGE_CZ = 3;//初中
    public static final int STAGE_GZ = 4;//高中
    /**
     * Indexed directly by stage id 1 to 4, so getGradeFullName never reads slot 0.
     */
    public static final String[] STAGE_NAMES = {"学前", "学前", "小学", "初中", "高中"};
    /**
     * Indexed directly by grade id 1 to 7, so getGradeFullName never reads slot 0.
     */
    public static final String[] GRADE_NAMES = {
            "一年级", "一年级", "二年级","三年级","四年级",
            "五年级","六年级", "七年级"};
    /**
     * NoahUserDealer builds each user's avatar path as this directory plus the uid plus .jpg.
     */
    public static final String USERIMAGEPATH = "/data/PersonalInfo/avatar/";
    public static final String USER_HEAD_DEF_PATH = USERIMAGEPATH + "02.jpg";

    private int _id;
    private String strName;
    private String strUid;
    /**
     * Numeric strings from the provider columns edu_stage and grade_id. They are parsed only when
     * needed, so a non-numeric value throws NumberFormatException from the getters that parse it.
     */
    private String strUserStage;
    private String strUserGrade;
    private String userHead;
    private String strProvince;
    private String strCity;
    private String strDistrict;
    private String strSchool;

    private int type;

    private String phone;

    /**
     * True when the provider's register_type was 1 or 0; NoahUserDealer hands out only objects
     * with this set.
     */
    private boolean isRegister;

    /**
     * Raw image bytes from the head column; getUserHead tries these before any file.
     */
    private byte[] userHeadData;
    private String headUrl;

    public String grade() {
        return strUserGrade;
    }
    public String getUserId(){
        return strUid;
    }

    /**
     * Returns the parsed value of strUserStage; throws NumberFormatException when it is null or
     * non-numeric.
     */
    public int getGradeId() {
        return Integer.parseInt(strUserStage);
    }
    /**
     * Each part is appended only when its id is in range, so out-of-range ids are dropped without
     * error. For example, stage 2 with grade 3 gives 小学三年级, while stage 5 with grade 3 gives only
     * 三年级; an empty result means neither part matched.
     */
    public String getGradeFullName(){
        StringBuffer sb = new StringBuffer();
        if(strUserStage != null && !strUserStage.isEmpty() ) {
            // Text that is non-empty but non-numeric throws NumberFormatException out of this
            // method.
            int nStageId = Integer.parseInt(strUserStage);
            if(nStageId >= STAGE_XQ && nStageId <= STAGE_GZ)
                sb.append(STAGE_NAMES[nStageId]);
        }
        if(strUserGrade != null && !strUserGrade.isEmpty()){
            int nGradeId = Integer.parseInt(strUserGrade);
            if(nGradeId >= 1 && nGradeId <= 7)
                sb.append(GRADE_NAMES[nGradeId]);
        }
        return sb.toString();
    }
    /**
     * Concatenates without separators in province, city, district, school order and skips nulls;
     * if all four are null the result is an empty string.
     */
    public String getSchoolFullName(){
        StringBuffer sb = new StringBuffer();
        if(strProvince != null)
            sb.append(strProvince);
        if(strCity != null)
            sb.append(strCity);
        if(strDistrict != null)
            sb.append(strDistrict);
        if(strSchool != null)
            sb.append(strSchool);
        return sb.toString();
    }
    /**
     * Returns null only if the blob, the user's file and the default file all fail to decode.
     */
    public Bitmap getUserHead(){
        Bitmap bitmap = null;
        // decodeByteArray returns null for bytes it cannot decode, which lets the file fallbacks
        // run.
        if(userHeadData != null){
            bitmap = BitmapFactory.decodeByteArray(userHeadData,0,userHeadData.length);
        }
        // A missing or unreadable file also yields null, which moves on to the default avatar.
        if(bitmap == null && userHead != null){
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.outWidth=240;
            opt.outHeight=240;
            bitmap = BitmapFactory.decodeFile(userHead, opt);
        }
        if(bitmap == null){
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.outWidth=240;
            opt.outHeight=240;
            bitmap = BitmapFactory.decodeFile(USER_HEAD_DEF_PATH, opt);
        }
        return bitmap;
    }


    /**
     * A blank phone falls back to the uid when it is all digits and at most 13 characters. For
     * example, uid 13800000000 (11 digits) is returned, uid ab12 gives null, and an empty uid is
     * returned as an empty string.
     */
    public String getPhoneNum(){
        if(phone == null || phone.trim().isEmpty()) {
            if(getUserId()!= null && isNumeric(getUserId()) && getUserId().length() <= 13) {
                return getUserId();
            }
            return null;
        }
        return phone;
    }

    private boolean isNumeric(String str){
        if(str == null )return false;
        // The * quantifier also matches the empty string, so an empty uid counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }
    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public String getStrUid() {
        return strUid;
    }

    public void setStrUid(String strUid) {
        this.strUid = strUid;
    }

    public String getStrUserStage() {
        return strUserStage;
    }

    public void setStrUserStage(String strUserStage) {
        this.strUserStage = strUserStage;
    }

    public String getStrUserGrade() {
        return strUserGrade;
    }

    public void setStrUserGrade(String strUserGrade) {
        this.strUserGrade = strUserGrade;
    }

    public void setUserHead(String userHead) {
        this.userHead = userHead;
    }

    public String getStrProvince() {
        return strProvince;
    }

    public void setStrProvince(String strProvince) {
        this.strProvince = strProvince;
    }

    public String getStrCity() {
        return strCity;
    }

    public void setStrCity(String strCity) {
        this.strCity = strCity;
    }

    public String getStrDistrict() {
        return strDistrict;
    }

    public void setStrDistrict(String strDistrict) {
        this.strDistrict = strDistrict;
    }

    public String getStrSchool() {
        return strSchool;
    }

    public void setStrSchool(String strSchool) {
        this.strSchool = strSchool;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public byte[] getUserHeadData() {
        return userHeadData;
    }

    public void setUserHeadData(byte[] userHeadData) {
        this.userHeadData = userHeadData;
    }

    public boolean isRegist() {
        return isRegister;
    }

    public void setRegist(boolean regist) {
        isRegister = regist;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    @Override
    public String toString() {
        return "NoahUserInfo{" +
                "_id=" + _id +
                ", strName='" + strName + '\'' +
                ", strUid='" + strUid + '\'' +
                ", strUserStage='" + strUserStage + '\'' +
                ", strUserGrade='" + strUserGrade + '\'' +
                ", userHead='" + userHead + '\'' +
                ", strProvince='" + strProvince + '\'' +
                ", strCity='" + strCity + '\'' +
                ", strDistrict='" + strDistrict + '\'' +
                ", strSchool='" + strSchool + '\'' +
                ", type=" + type +
                ", phone='" + phone + '\'' +
                ", isRegister=" + isRegister +
                ", headUrl='" + headUrl + '\'' +
                '}';
    }
}
