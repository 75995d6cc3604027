/*
 * Checks the two ways the app starts itself. UnlockReceiver starts it on screen-on and on boot
 * when the matching settings are on. The app's default uncaught-exception handler starts
 * TvActivity again with a cleared task and exits with status 0. Started activities are read from
 * the queue in the Robolectric application shadow.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import si.ralvelix.hhone.utils.AutoStartManagement.UnlockReceiver;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private ActivityController<TvActivity> controller;

    /**
     * Clears the default handler the app installs so that it does not reach later tests in the
     * same JVM.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Idles the main looper first so pending starts get queued, then takes the next one, or null
     * when there is none.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void screenOnAndBootStartTheAppWhenTheirSettingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = TvActivityTest.launchApp();
        // the worker registers the receiver for screen on and off
        TvActivityTest.waitUntil(() -> !shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0) instanceof UnlockReceiver);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The setting defaults to false, so screen-on starts nothing until the setting is written.
        assertNull(nextStarted());
        TvActivityTest.prefs().edit().putBoolean("GENERALLAUNCHATWAKEUP", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent started = nextStarted();
        assertEquals(TvActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the receiver that the manifest declares for boot
        String declared = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name;
        // The receiver is created from the name the manifest declares, so the test covers the
        // manifest entry and not only the class.
        BroadcastReceiver onBoot = (BroadcastReceiver) Class.forName(declared).getDeclaredConstructor().newInstance();
        onBoot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStarted());
        TvActivityTest.prefs().edit().putBoolean("GENERALLAUNCHONBOOT", true).commit();
        onBoot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(TvActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anUncaughtExceptionRestartsTheLaunchActivity() {
        controller = TvActivityTest.launchApp();
        // Drains the start caused by the launch so that the next one read is the restart.
        nextStarted();
        // Throwing from checkExit stops System.exit from ending the test JVM and records the exit
        // status; the empty checkPermission allows everything else.
        SecurityManager exitBlocker = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitBlocker);
        String exit = null;
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Removed in finally so the blocker never outlives the call.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        Intent restart = nextStarted();
        assertEquals(TvActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK means the restart replaces the old task instead of stacking on top of it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
