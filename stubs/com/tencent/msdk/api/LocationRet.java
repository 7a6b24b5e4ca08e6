// Stand-in for Tencent MSDK's LocationRet (com.tencent.msdk.api): the result of a location query. The stand-in
// MSDK has no such source, so it never gives one.
package com.tencent.msdk.api;

public class LocationRet {
}
