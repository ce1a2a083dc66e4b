/*
 * Stand-in for the native AMR decoder (io.kvh.media.amr.AmrDecoder, a JNI wrapper of opencore-amr),
 * which cannot be had here. init gives a decoder state, exit ends it; decode fills the 20 ms frame
 * it is given with silence, so AMR files play for their length without their speech.
 */
package io.kvh.media.amr;

import java.util.Arrays;

public class AmrDecoder {
    private static long sNextState = 1;

    public static synchronized long init() {
        return sNextState++;
    }

    public static int decode(long state, byte[] in, short[] out) {
        Arrays.fill(out, (short) 0);
        return out.length;
    }

    public static void exit(long state) {
    }
}
