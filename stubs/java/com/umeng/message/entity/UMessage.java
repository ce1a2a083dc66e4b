/* Stand-in for Umeng push's message: its custom extras and what a click opens. */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public Map<String, String> extra;
    public String url;
    public String activity;
}
