// Stand-in for Tencent COSDK's PageRet (com.tencent.cosdk.api): a COSDK page that closed. The stand-in
// COSDK shows no pages, so it never gives one.
package com.tencent.cosdk.api;

public class PageRet {
}
