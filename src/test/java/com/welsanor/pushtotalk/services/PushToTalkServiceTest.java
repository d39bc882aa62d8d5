/*
 * Tests PushToTalkService on its own under Robolectric. A start command must put it in the
 * foreground with its notification. A bound instance must vibrate after an alarm while an attached
 * activity is up, and stop once that activity finishes.
 */
package com.welsanor.pushtotalk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushToTalkServiceTest {

    @Test
    public void aPushStartsItInTheForeground() {
        // create and then startCommand with flags 0 and start id 1 run onStartCommand, after which
        // the shadow holds the foreground notification it posted.
        PushToTalkService service = Robolectric.buildService(PushToTalkService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Push-to-talk is on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theAlarmRingsWhileItsScreenIsUp() {
        // onBind returns a LocalBinder whose getService hands back the service itself, so the test
        // calls its methods directly.
        PushToTalkService bound = ((PushToTalkService.LocalBinder) Robolectric.buildService(PushToTalkService.class)
                .create().get().onBind(new Intent())).getService();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Vibrator vibrator = (Vibrator) bound.getSystemService(Context.VIBRATOR_SERVICE);

        // The activity is attached before the alarm fires, so the alarm has a screen to ring for.
        bound.attachActivity(screen.get());
        bound.onAlarmTriggered();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(vibrator).isVibrating());

        // Finishing the attached activity is expected to stop the vibration within one second of
        // looper time.
        screen.get().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
