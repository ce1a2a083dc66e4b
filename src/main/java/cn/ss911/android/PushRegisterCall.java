/*
 * Single-method callback that receives one string argument through call.
 */
package cn.ss911.android;

interface PushRegisterCall {
    void call(String param);
}
