// Stand-in for Tencent MSDK's LoginRet (com.tencent.msdk.api): the result of a login; flag 0 is success.
package com.tencent.msdk.api;

import java.util.Vector;

public class LoginRet {
    public int platform;
    public int flag;
    public String open_id;
    public String desc;
    public Vector<TokenRet> token = new Vector<>();

    @Override
    public String toString() {
        return "LoginRet{platform=" + platform + ", flag=" + flag + ", open_id=" + open_id + ", desc=" + desc
                + ", tokens=" + token.size() + "}";
    }
}
