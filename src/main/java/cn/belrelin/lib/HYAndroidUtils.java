/*
 * Static helpers for the Cocos2d-x host. Channel settings are loaded once from the asset
 * channelid.properties. The class also forwards device-notch and brand queries to NotchTools,
 * sends cmd/msg messages to JavaScript on the GL thread and reads or writes the clipboard on the
 * UI thread. Sending to JS is blocked until getChannel or getChannelId has been called at least
 * once. Clipboard reads are asynchronous, and their result is picked up later through
 * getClipboardString.
 */
package cn.belrelin.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import notchtools.geek.com.notchtools.NotchTools;
import notchtools.geek.com.notchtools.helper.DeviceBrandTools;
import notchtools.geek.com.notchtools.helper.SystemProperties;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class HYAndroidUtils {

    /**
     * Marker that the properties have not been loaded; readChannel loads them only while channel
     * still equals it.
     */
    private static String channel = "notinit";
    private static String channelId = "-10000";
    private static String tuiguangId = "0";

    /**
     * Returns 0 when the id is null or not an integer, e.g. "abc" gives 0 and "12" gives 12.
     */
    public static int getTuiguangId()
    {
        try {
            if (tuiguangId != null) {
                return Integer.parseInt(tuiguangId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 其他情况一律返回0
        return 0;
    }
    /**
     * Loads the channel fields at most once; I/O and other errors are only printed and leave the
     * defaults.
     */
    public static void readChannel(Context context) {
        if("notinit".equals(channel)) {
            Properties properties = new Properties();
            InputStream in = null;
            try {
                in = context.getAssets().open("channelid.properties");
                properties.load(in);
                // A key missing from the file sets its field to null; a null channel also stops
                // later reloads, since it no longer equals "notinit".
                channelId = properties.getProperty("channelid");
                channel = properties.getProperty("channelname");
                tuiguangId = properties.getProperty("tuiguangId");
                Log.d("--", "channel id:" + channelId);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Becomes true only once getChannel or getChannelId is called; until then sendToJs drops every
     * message with a log line.
     */
    public static boolean isCanSendToJs = false;
    /**
     * Loads the channel before the native init and then switches the activity to full-screen
     * handling.
     */
    public static void initCtx(final Activity activity){
        readChannel(activity);

        HYAndroidUtils.nativeInitCtx(activity);
        NotchTools.getFullScreenTools().fullScreenUseStatus(activity);
    }
    /**
     * Changes only the id; while channel is still "notinit", a later readChannel replaces this
     * value with the file's.
     */
    public static void setChannelID(String cID){
        channelId = cID;
    }
    public static String getChannel(){
        isCanSendToJs = true;
        return channel;
    }

    public static String getChannelId() {
        isCanSendToJs = true;
        return channelId;
    }

    private static native void nativeInitCtx(Context context);

    public static String getSystemProperty(String name) {
        return SystemProperties.getInstance().get(name);
    }

    // 是否为oppo或vivo设备
    public static boolean isVivoOppo(){
        return DeviceBrandTools.getInstance().isOppo() || DeviceBrandTools.getInstance().isVivo();
    }

    /**
     * Measures against the current Cocos2d-x activity's window.
     */
    public static int getNotchHeight(){
        Log.e("ss911","--getNotchHeight--");
        return NotchTools.getFullScreenTools().getNotchHeight(Cocos2dxHelper.getActivity().getWindow());
    }

    /**
     * Wraps the pair as {"cmd":cmd,"msg":msg}.
     */
    public static void sendToJs(String cmd,String msg){
        Map<String, String> dict = new HashMap<>();
        dict.put("cmd", cmd);
        dict.put("msg", msg);
        sendToJs(dict);
    }

    /**
     * On the GL thread it runs window.NativeCallback.onStaticNativeCallback(<json>), e.g.
     * {"cmd":"a","msg":"b"}; the key order follows the HashMap, and evaluation errors are only
     * printed.
     */
    public static void sendToJs(final Map<String, String> dict) {
        if (isCanSendToJs){
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        JSONObject params = new JSONObject(dict);
                        String code = String.format("window.NativeCallback.onStaticNativeCallback(%s)", params.toString());
                        Cocos2dxJavascriptJavaBridge.evalString(code);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            Log.d("ss911", "can not send js!");
        }
    }

    // ---------------- paste-board start -----------------
    private static String clipboardString = "";
    /**
     * Returns before the clipboard is set, because the write is posted to the UI thread.
     */
    public static void copyToPasteboard(final String content) {
        final Activity ctx = Cocos2dxHelper.getActivity();
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clip = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText("label", content);
                clip.setPrimaryClip(data);
            }
        });
    }
    /**
     * Clears the stored text and then posts the read, so getClipboardString returns "" until the
     * posted read has run.
     */
    public static void readPasteboard() {
        final Activity ctx = Cocos2dxHelper.getActivity();
        clipboardString = "";
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int size = 0;
                ClipboardManager clip = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clip.getPrimaryClip() != null) {
                    size = clip.getPrimaryClip().getItemCount();
                }
                // only the last clip item is read
                if (size > 0) {
                    ClipData.Item item = clip.getPrimaryClip().getItemAt(size - 1);
                    if (item!=null && item.getText()!=null){
                        clipboardString = item.getText().toString();
                    }
                }
            }
        });
    }
    /**
     * Returns the text from the last finished readPasteboard, or "" while none has finished or the
     * clip has no text.
     */
    public static String getClipboardString(){
        return clipboardString;
    }
    // ---------------- paste-board end -----------------
}
