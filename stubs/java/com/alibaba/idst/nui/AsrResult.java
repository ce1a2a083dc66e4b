/* Stand-in for Alibaba NUI speech's recognition result (com.alibaba.idst.nui.AsrResult). */
package com.alibaba.idst.nui;

public class AsrResult {
    public boolean finish;
    /** The service's answer, JSON: header (name, status) and payload.result (the text). */
    public String asrResult;
}
