/* Stand-in for NotchTools' system property reader (not served): android.os.SystemProperties. */
package notchtools.geek.com.notchtools.helper;

public class SystemProperties {
    private static final SystemProperties INSTANCE = new SystemProperties();

    public static SystemProperties getInstance() {
        return INSTANCE;
    }

    /** The property's value, "" when unset or unreadable. */
    public String get(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
