/*
 * Starts a WeChat payment from an order JSON string, using the open SDK with the fixed APPID and
 * MCHID. init registers the app id; pay builds a PayReq from the order fields and sends it on the
 * UI thread of the Cocos activity.
 */
package cn.ss911.android;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PayWeixin {
    public static String APPID ="YOUR_WECHAT_APP_ID";
    public static String MCHID = "YOUR_WECHAT_MCH_ID";

    public static void init(Context ctx){
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, null);
        api.registerApp(APPID);
    }

    public static void pay(String orderStr){
        try {
            // The order must hold nonceStr, prepayId, timestamp, package and sign as strings. A
            // missing key throws, the catch prints the trace, and no request is sent.
            JSONObject orderJO = new JSONObject(orderStr);
            final String nonceStr = orderJO.getString("nonceStr");
            String prepayId = orderJO.getString("prepayId");
            String timestamp = orderJO.getString("timestamp");
            String packageValue = orderJO.getString("package");
            String sign = orderJO.getString("sign");

            final PayReq request = new PayReq();
            request.appId = APPID;
            request.partnerId = MCHID;
            request.prepayId= prepayId;
            request.packageValue = packageValue;
            request.nonceStr= nonceStr;
            request.timeStamp= timestamp;
            request.sign= sign;

            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A checkArgs failure only logs an error; the script side gets no response
                    // from this method.
                    if(request.checkArgs())
                    {
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(Cocos2dxHelper.getActivity(), APPID);
                        msgApi.sendReq(request);
                    }
                    else
                    {
                       Log.e("ss911","pay 参数不正确");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
