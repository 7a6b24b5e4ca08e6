/*
 * Enumerates the login channels, each carrying a display value, a fully qualified class name, a
 * numeric code held as a string, and a key name. All four fields are set once by the constructor
 * and are only read back through the getters.
 */
package net.zalvovan;

public enum Channel {
    Facebook("Facebook", "com.facebook.Settings", "1", "facebookKey"),
    EveryZalvovan("EveryZalvovan", "net.zalvovan.Session", "0", "emailIdKey"),
    AppleGameCenter("AppleGameCenter", "NONE", "6", "gameCenterKey"),
    GooglePlus("GooglePlus", "com.google.android.gms.plus.Plus", "5", "googleKey"),
    Kakao("Kakao", "com.kakao.api.Kakao", "2", "kakaoTalkKey"),
    Naver("Naver", "com.nhn.android.naverlogin.OAuthLogin", "7", "naverKey"),
    QQ("QQ", "com.tencent.msdk.api.WGPlatform", "9","qqKey"),
    WeChat("WeChat", "com.tencent.msdk.api.WGPlatform", "10","wechatKey"),
    CO("CO", "com.tencent.cosdk.api.COSDKApi", "11","cosdkKey");

    private String channelCode;
    private String packageName;
    private String value;
    private String idKey;

    /**
     * Arguments arrive as value, class name, code, key. So in each constant above, the first
     * literal is what getValue returns and the third is the channel code.
     */
    Channel(String value, String packageName, String channelCode, String idKey) {
        this.value = value;
        this.packageName = packageName;
        this.channelCode = channelCode;
        this.idKey = idKey;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getIdKey() {
        return idKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getValue() {
        return value;
    }
}
