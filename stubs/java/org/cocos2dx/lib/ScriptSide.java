/*
 * The stand-in script side of the Cocos engine stand-in. The bridges and the engine's native side
 * (stubs/jni/cocos_native.c) hand it every call; it keeps them in order, where a run or a test
 * reads them, and logs each one.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class ScriptSide {
    private static final String TAG = "ScriptSide";
    private static final List<String> CALLS = new ArrayList<>();

    private ScriptSide() {
    }

    /**
     * Loads a copy of the native library made for this class loader: a library loads into one
     * class loader only. Its path comes from the system property cocos.native.lib.
     */
    static synchronized void loadNative() {
        try {
            File copy = File.createTempFile("cocosstub", ".so");
            copy.deleteOnExit();
            try (InputStream in = Files.newInputStream(new File(System.getProperty("cocos.native.lib",
                    "target/libcocosstub.so")).toPath())) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.load(copy.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the engine's native side", e);
        }
    }

    /**
     * A call from a bridge, or from the engine's native side (the native method's name and its
     * arguments).
     */
    public static void receive(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(", ");
            }
            call.append(args[i] instanceof String ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
        }
        String text = call.append(')').toString();
        Log.i(TAG, text);
        synchronized (CALLS) {
            CALLS.add(text);
            CALLS.notifyAll();
        }
    }

    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    /** Waits up to timeoutMs for a call that starts with prefix; gives it, or null. */
    public static String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (CALLS) {
            while (true) {
                for (String call : CALLS) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                CALLS.wait(left);
            }
        }
    }
}
