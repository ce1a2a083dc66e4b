/*
 * Replaces the WifiManager's binder service with a proxy that reports a fixed MAC address. It then
 * checks that, after HookUtils.hookMacAddress, getConnectionInfo returns 02:00:00:00:00:00 while
 * isCanGetMac is false and the proxy's address once it is true.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class HookUtilsTest {
    @Test
    public void macAddressIsHiddenUntilAllowed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // the device's Wi-Fi service, whose connection info carries the real address
        Class<?> iface = Class.forName("android.net.wifi.IWifiManager");
        Field service = WifiManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        // Calls other than getConnectionInfo return null; the WifiInfo gets its address through
        // reflection on setMacAddress.
        service.set(wifi, Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (p, m, a) -> {
            if (!"getConnectionInfo".equals(m.getName())) {
                return null;
            }
            WifiInfo info = new WifiInfo.Builder().build();
            WifiInfo.class.getMethod("setMacAddress", String.class).invoke(info, "a4:50:46:12:34:56");
            return info;
        }));

        HookUtils.isCanGetMac = false;
        HookUtils.hookMacAddress("test", app);
        // A second hook call is made on the same context to cover repeated hooking.
        HookUtils.hookMacAddress("test", app);
        // Shadow.directlyOn runs the real WifiManager code instead of Robolectric's shadow, so the
        // call goes through mService and any hook on it.
        WifiInfo info = Shadow.directlyOn(wifi, WifiManager.class, "getConnectionInfo");
        assertEquals("02:00:00:00:00:00", info.getMacAddress());

        // The flag is read at call time: changing it alone, with no new hook, changes the answer.
        HookUtils.isCanGetMac = true;
        info = Shadow.directlyOn(wifi, WifiManager.class, "getConnectionInfo");
        assertEquals("a4:50:46:12:34:56", info.getMacAddress());
    }
}
