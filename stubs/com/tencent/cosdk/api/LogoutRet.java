// Stand-in for Tencent COSDK's LogoutRet (com.tencent.cosdk.api): the result of a logout.
package com.tencent.cosdk.api;

import com.tencent.cosdk.framework.consts.eFlag;

public class LogoutRet {
    public eFlag ret;
    public int error_code;
    public String msg;

    @Override
    public String toString() {
        return "LogoutRet{ret=" + ret + ", error_code=" + error_code + ", msg=" + msg + "}";
    }
}
