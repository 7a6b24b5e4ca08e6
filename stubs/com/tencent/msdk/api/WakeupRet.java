// Stand-in for Tencent MSDK's WakeupRet (com.tencent.msdk.api): the result of a wakeup from the QQ or
// WeChat app. The stand-in MSDK has no such source, so it never gives one.
package com.tencent.msdk.api;

public class WakeupRet {
}
