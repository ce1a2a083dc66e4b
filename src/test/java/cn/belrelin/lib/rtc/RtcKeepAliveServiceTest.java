/*
 * Checks that RtcKeepAliveService counts its static start and stop calls. Only the first start and
 * the stop that brings the count back to zero reach the system. The setEnabled switch stops the
 * service and starts it again while starts are still open. While running, the service shows an
 * ongoing notification on the "rtc_keepalive" channel with the launcher icon. Robolectric's shadow
 * application records started and stopped service intents, and the helpers read them one at a
 * time.
 */
package cn.belrelin.lib.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import cn.ss911.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RtcKeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call consumes the next recorded intent, so later checks see only newer starts or stops.
     */
    private boolean started() {
        return shadowOf(app).getNextStartedService() != null;
    }

    private boolean stopped() {
        return shadowOf(app).getNextStoppedService() != null;
    }

    @Test
    public void startsAreCountedAndTheRunningServiceShowsItsNotification() throws Exception {
        ComponentName name = new ComponentName(app, RtcKeepAliveService.class);
        ServiceInfo info = app.getPackageManager().getServiceInfo(name, 0);
        // The manifest entry must declare the media-playback foreground service type.
        assertTrue((info.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) != 0);

        RtcKeepAliveService.start(app);
        RtcKeepAliveService.start(app);
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        assertFalse(started());
        // The service is built and started directly, apart from the start() calls; startCommand(0,
        // 1) runs onStartCommand with flags 0 and start id 1, which puts it in the foreground.
        ServiceController<RtcKeepAliveService> service =
                Robolectric.buildService(RtcKeepAliveService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("rtc_keepalive", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertNotNull(notification.getSmallIcon().loadDrawable(app));
        RtcKeepAliveService.stop(app);
        // The count goes from 2 to 1, so nothing is stopped.
        assertFalse(stopped());

        // the switch stops it and starts it again for the open sessions
        RtcKeepAliveService.setEnabled(false);
        assertTrue(stopped());
        RtcKeepAliveService.start(app);
        // While disabled, a start only raises the count (1 to 2) and sends no intent.
        assertFalse(started());
        RtcKeepAliveService.setEnabled(true);
        assertTrue(started());

        RtcKeepAliveService.stop(app);
        assertFalse(stopped());
        // The count goes 2 to 1, then 1 to 0, and only the second stop reaches the system.
        RtcKeepAliveService.stop(app);
        assertTrue(stopped());
        service.destroy();
        // Destroying the service takes it out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // an extra stop leaves the count at 0
        RtcKeepAliveService.stop(app);
        RtcKeepAliveService.start(app);
        assertTrue(started());
        RtcKeepAliveService.stop(app);
        assertTrue(stopped());
    }
}
