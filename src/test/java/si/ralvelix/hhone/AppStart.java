/*
 * Runs the app interactively against a HubStandIn. It starts the hub with three rooms, passes each
 * line of standard input to the hub as a command, presets the private room if one is given, and
 * launches TvActivity. It then polls the screen every 100 ms and prints a text description only
 * when that description differs from the last one. After start.seconds, 60 by default, it tears
 * down the activity and closes the hub.
 */
package si.ralvelix.hhone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import gstreamer.GStreamerStandIn;
import hub.HubStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import si.ralvelix.hhone.singleton.NetworkCommunication;

/**
 * The start: the hub stand-in with three rooms (commands for it are read from standard input) and
 * the app launched in its host, Robolectric, printing what the screen shows whenever it changes,
 * until start.seconds are up; with start.privateRoomCode it enters that private room at launch. Run
 * by `mvn test-compile exec:exec@start`, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The tests use the same layout: Blue Room is reached by the private code PRIV1234, Green
        // Room asks for 1234, and a welcome URL has {hubIp} and {roomRealm} filled in.
        HubStandIn hub = new HubStandIn(NetworkCommunication.DISCOVERY_PORT, 8081, Arrays.asList(
                "hub1;Blue Room;blue;PRIV1234;;",
                "hub2;Green Room;green;;1234;",
                "hub3;Lobby;lobby;;;http://{hubIp}:8000/welcome?realm={roomRealm}"));
        hub.start();
        Thread commands = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) hub.command(line);
            } catch (Exception e) {
                System.err.println(e);
            }
        });
        // Daemon, so a readLine still blocked on standard input does not keep the JVM running
        // after the run ends.
        commands.setDaemon(true);
        commands.start();
        String privateRoomCode = System.getProperty("start.privateRoomCode", "");
        if (!privateRoomCode.isEmpty()) {
            // commit() writes before the launch below, so the app reads both keys at start-up.
            TvActivityTest.prefs().edit().putBoolean("PRIVATEROOMENTER", true).putString("PRIVATEROOMCODE", privateRoomCode).commit();
        }
        ActivityController<TvActivity> controller = TvActivityTest.launchApp();
        String shown = "";
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 60); System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Robolectric runs main-looper work only when told to, so each round idles the looper
            // before reading the views.
            shadowOf(Looper.getMainLooper()).idle();
            TvActivity activity = controller.get();
            Fragment body = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
            // The settings page overlays the body, so it takes precedence; with no body fragment
            // the page name is empty.
            String page = activity.isSettingsShown() ? "SettingsFragment" : body == null ? "" : body.getClass().getSimpleName();
            StringBuilder screen = new StringBuilder(" " + page);
            describe(activity.getWindow().getDecorView(), screen);
            if (!GStreamerStandIn.running().isEmpty()) screen.append("\n  playing: ").append(GStreamerStandIn.running().values());
            if (!screen.toString().equals(shown)) System.out.println("screen:" + screen);
            shown = screen.toString();
        }
        controller.pause().stop().destroy();
        hub.close();
    }

    /** Appends the visible texts below the view, and the items of lists, one a line. */
    private static void describe(View view, StringBuilder screen) {
        // Returning here also skips every child, so hidden subtrees add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) screen.append("\n  ").append(((TextView) view).getText());
        // List views report their adapter's items rather than their child views, because the
        // children hold only the rows currently laid out.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) screen.append("\n  - ").append(adapter.getItem(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
        }
        if (view.getId() == R.id.webView) screen.append("\n  web page: ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
    }
}
