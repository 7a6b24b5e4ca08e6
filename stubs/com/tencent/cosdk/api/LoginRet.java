// Stand-in for Tencent COSDK's LoginRet (com.tencent.cosdk.api): the result of a login.
package com.tencent.cosdk.api;

import com.tencent.cosdk.framework.consts.eFlag;

public class LoginRet {
    public eFlag ret;
    public int error_code;
    public String msg;
    public String p_openid;
    public String p_accesstoken;

    @Override
    public String toString() {
        return "LoginRet{ret=" + ret + ", error_code=" + error_code + ", msg=" + msg + ", p_openid=" + p_openid + "}";
    }
}
