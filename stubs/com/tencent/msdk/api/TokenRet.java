// Stand-in for Tencent MSDK's TokenRet (com.tencent.msdk.api): one token of a login; type 1 QQ access,
// 2 QQ pay, 3 WeChat access, 5 WeChat refresh.
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value;

    public TokenRet(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
