// Stand-in for Tencent COSDK's eFlag (com.tencent.cosdk.framework.consts): whether a COSDK call
// succeeded.
package com.tencent.cosdk.framework.consts;

public enum eFlag {
    SUCC,
    FAIL
}
