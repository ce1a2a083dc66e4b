package cn.ss911.android;

/**
 * What waits for the player's consent.
 */
public class CommonPlat {
    /** With 1 (consent stored), starts the WeChat registration. */
    public static void initAfterAgree(int agree) {
        // Any value but 1 does nothing, so WeChat stays unregistered until consent.
        if (agree == 1) {
            PayWeixin.init(MainApplication.ctx);
        }
    }
}
