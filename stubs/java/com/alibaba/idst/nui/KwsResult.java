/* Stand-in for Alibaba NUI speech's keyword-spotting result: the stand-in spots no keywords. */
package com.alibaba.idst.nui;

public class KwsResult {
}
