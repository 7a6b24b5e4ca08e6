// Stand-in for Tencent MSDK's ShareRet (com.tencent.msdk.api): the result of a share. The stand-in
// MSDK has no such source, so it never gives one.
package com.tencent.msdk.api;

public class ShareRet {
}
