/* Stand-in for Honor push's channel registration (not served): keeps the registered context. */
package org.android.agoo.honor;

import android.content.Context;

public class HonorRegister {
    private static Context sRegistered;

    public static void register(Context context) {
        sRegistered = context;
    }

    public static Context registered() {
        return sRegistered;
    }
}
