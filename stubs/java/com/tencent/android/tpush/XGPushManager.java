/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush, not served): keeps the tags this device
 * is bound to.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.Set;
import java.util.TreeSet;

public class XGPushManager {
    private static final Set<String> TAGS = new TreeSet<>();

    public static synchronized void setTag(Context context, String tag) {
        // Tags are kept only in this process, while the real setTag binds them at the push server.
        TAGS.add(tag);
    }

    public static synchronized void deleteTag(Context context, String tag) {
        TAGS.remove(tag);
    }

    public static synchronized Set<String> tags() {
        return new TreeSet<>(TAGS);
    }
}
