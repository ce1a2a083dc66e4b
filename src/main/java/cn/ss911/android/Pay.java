/*
 * Holds a shared response string constant, RESP_PAYSUS, and nothing else.
 */
package cn.ss911.android;

public class Pay {
    public static final String RESP_PAYSUS = "paysus";
}
