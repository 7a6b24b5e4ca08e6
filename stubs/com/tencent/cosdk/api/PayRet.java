// Stand-in for Tencent COSDK's PayRet (com.tencent.cosdk.api): the result of a payment. The stand-in
// COSDK gives one only when a test ends a payment; the app makes one for a missing result.
package com.tencent.cosdk.api;

import com.tencent.cosdk.framework.consts.eFlag;

public class PayRet {
    public eFlag ret;
    public int error_code;
    public String msg;
    public String pay_order;
}
