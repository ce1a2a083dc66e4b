package cn.ss911.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Keeps the Wi-Fi MAC address from the app's reads until isCanGetMac is set (after consent).
 */
public class HookUtils {
    /**
     * Read on every getConnectionInfo, so setting it true lets the real address through without
     * hooking again.
     */
    public static boolean isCanGetMac = false;

    /**
     * Reported instead of the real address.
     */
    private static final String NO_MAC = "02:00:00:00:00:00";

    private static class MacHook implements InvocationHandler {
        private final Object service;

        MacHook(Object service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                // Every call goes to the real service. Target exceptions are rethrown unwrapped,
                // so callers see the service's own exceptions.
                result = method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (!isCanGetMac && result instanceof WifiInfo && "getConnectionInfo".equals(method.getName())) {
                // setMacAddress is hidden and reached by reflection. Only the returned WifiInfo is
                // changed.
                WifiInfo.class.getMethod("setMacAddress", String.class).invoke(result, NO_MAC);
            }
            return result;
        }
    }

    /** Puts the hook between the app's WifiManager and the Wi-Fi service. */
    public static void hookMacAddress(String tag, Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Field field = WifiManager.class.getDeclaredField("mService");
            field.setAccessible(true);
            Object service = field.get(wifi);
            // Already hooked: returns, so repeated calls never nest proxies.
            if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof MacHook) {
                return;
            }
            Class<?> iface = Class.forName("android.net.wifi.IWifiManager");
            // Only this WifiManager's field is replaced. Any failure is logged and leaves the
            // service unhooked.
            field.set(wifi, Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, new MacHook(service)));
        } catch (Exception e) {
            Log.e(tag, "hookMacAddress failed", e);
        }
    }
}
