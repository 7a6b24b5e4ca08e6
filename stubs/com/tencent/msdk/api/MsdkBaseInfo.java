// Stand-in for Tencent MSDK's MsdkBaseInfo (com.tencent.msdk.api): the app's QQ and WeChat ids and keys.
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public String qqAppId;
    public String qqAppKey;
    public String wxAppId;
    public String wxAppKey;
    public String offerId;
}
