/* Stand-in for NotchTools' brand checks (not served): the brand from Build. */
package notchtools.geek.com.notchtools.helper;

import android.os.Build;

/**
 * Each check matches either Build.MANUFACTURER or Build.BRAND, ignoring case.
 */
public class DeviceBrandTools {
    private static final DeviceBrandTools INSTANCE = new DeviceBrandTools();

    public static DeviceBrandTools getInstance() {
        return INSTANCE;
    }

    private static boolean is(String brand) {
        return brand.equalsIgnoreCase(Build.MANUFACTURER) || brand.equalsIgnoreCase(Build.BRAND);
    }

    public boolean isOppo() {
        return is("oppo");
    }

    public boolean isVivo() {
        return is("vivo");
    }
}
