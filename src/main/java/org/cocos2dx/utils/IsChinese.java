package org.cocos2dx.utils;

public class IsChinese {
    /**
     * Whether the string holds at least one Chinese character (a CJK ideograph).
     */
    public static boolean isChinese(String str) {
        // An empty string gives false. null throws NullPointerException.
        for (int i = 0; i < str.length(); i++) {
            // Checked per char, so ideographs outside the BMP (surrogate pairs) never match.
            Character.UnicodeBlock block = Character.UnicodeBlock.of(str.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }
}
