// Stand-in for Tencent MSDK's PersonInfo (com.tencent.msdk.remote.api): a QQ or WeChat user's profile.
package com.tencent.msdk.remote.api;

/**
 * Holds a user's profile fields; toString prints only openId, nickName and isFriend.
 */
public class PersonInfo {
    public String openId;
    public String nickName;
    public String pictureLarge;
    public String pictureSmall;
    public String province;
    public String gender;
    public String city;
    public String gpsCity;
    public String lang;
    public String country;
    public float distance;
    public boolean isFriend;
    public long timestamp;

    @Override
    public String toString() {
        return "PersonInfo{openId=" + openId + ", nickName=" + nickName + ", isFriend=" + isFriend + "}";
    }
}
