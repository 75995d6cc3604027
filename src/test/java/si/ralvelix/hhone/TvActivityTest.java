/*
 * Drives TvActivity end to end under Robolectric against one HubStandIn shared by all tests, which
 * offers three rooms: Blue with a private code, Green with a pass code and a welcome page, and Red
 * open. Helpers launch the app, wait by polling while idling the main looper, and read or click
 * views. Each test follows one user path and asserts the fragment shown, Status fields, view texts
 * and the pipelines GStreamerStandIn reports. Status is one instance for the whole JVM, so leave()
 * disconnects and resets the fields the tests change.
 */
package si.ralvelix.hhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import gstreamer.GStreamerStandIn;
import hub.HubStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import si.ralvelix.hhone.fragments.InsertPassCodeFragment;
import si.ralvelix.hhone.fragments.LoadingFragment;
import si.ralvelix.hhone.fragments.RoomWelcomeScreenFragment;
import si.ralvelix.hhone.fragments.SessionPlayerFragment;
import si.ralvelix.hhone.fragments.SettingsFragment;
import si.ralvelix.hhone.fragments.TVSelectRoomFragment;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.AutoStartManagement.LockScreenWorker;
import si.ralvelix.hhone.utils.Utils;

/**
 * The app launched as Android launches it, against the hub stand-in on 127.0.0.1 with three rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {

    /**
     * Started once for the class and closed after the last test, so presenters added by one test
     * remain for the next unless that test removes them.
     */
    private static HubStandIn hub;
    private final Status status = Status.getInstance();
    private ActivityController<TvActivity> controller;
    private TvActivity activity;

    @BeforeClass
    public static void startHub() throws Exception {
        hub = new HubStandIn(NetworkCommunication.DISCOVERY_PORT, 48081, Arrays.asList(
                "hub1;Blue Room;blue;PRIV1234;;",
                "hub2;Green Room;green;;1234;http://{hubIp}:8000/welcome?realm={roomRealm}",
                "hub3;Red Room;red;;;"));
        hub.start();
    }

    @AfterClass
    public static void stopHub() {
        hub.close();
    }

    /**
     * Backing out first lets the app leave the room itself; waiting until it is neither connected
     * nor connecting keeps the next test from seeing a half-closed connection.
     */
    @After
    public void leave() throws Exception {
        if (status.amIConnected) activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> !status.amIConnected && !status.amIConnecting);
        if (controller != null) controller.pause().stop().destroy();
        // Status outlives the activity, so these values would otherwise carry into the next test.
        status.passCode = "";
        status.selectRoomFilter = "";
        status.roomSearchError = 0;
        status.starredRooms.clear();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches the app as the TV launcher does, with discovery pointed at this machine. */
    static ActivityController<TvActivity> launchApp() {
        // Committed before the activity is built so discovery reads this address at start-up.
        prefs().edit().putString(NetworkCommunication.DISCOVERY_ADDRESS, "127.0.0.1").commit();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLeanbackLaunchIntentForPackage("si.ralvelix.hhone");
        // setup() takes the activity through create, start and resume before returning.
        return Robolectric.buildActivity(TvActivity.class, intent).setup();
    }

    private void launch() {
        controller = launchApp();
        activity = controller.get();
    }

    /**
     * Polls every 20 ms for up to 15 s and idles the main looper each round so posted UI work
     * runs; a timeout fails the test with "timed out". The condition is checked before the first
     * idle, so a condition that is already true returns at once.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
    }

    /**
     * Returns no names while the room list is not on screen; every adapter item is a room's
     * display string.
     */
    private List<String> rooms() {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.roomList);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void launchAndWaitForRooms() throws InterruptedException {
        launch();
        waitUntil(() -> body() instanceof TVSelectRoomFragment && rooms().size() == 3);
    }

    private void choose(String room) {
        ListView list = activity.findViewById(R.id.roomList);
        // Clicks by position, so the name must match the displayed text exactly, including any
        // star prefix.
        list.performItemClick(null, rooms().indexOf(room), 0);
    }

    private void search(String query) throws InterruptedException {
        // Reset first so the wait below sees this search reach POST_SEARCH, not the phase the
        // previous search left behind.
        status.discoverByIPPhase = si.ralvelix.hhone.utils.Settings.DiscoverByIPPhase.IDLE;
        activity.onSearchClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> status.discoverByIPPhase == si.ralvelix.hhone.utils.Settings.DiscoverByIPPhase.POST_SEARCH);
    }

    private void enterCode(String code) {
        for (char digit : code.toCharArray()) {
            // Each digit maps to a keypad button whose resource id is "key" plus the digit, for
            // example key1.
            activity.findViewById(activity.getResources().getIdentifier("key" + digit, "id", activity.getPackageName())).performClick();
        }
    }

    private void joinRedRoom() throws InterruptedException {
        launchAndWaitForRooms();
        choose("Red Room");
        // Choosing Red Room needs no code and ends in the player.
        waitUntil(() -> status.amIConnected && body() instanceof SessionPlayerFragment);
    }

    /**
     * Builds a codec offering one 1920x1080 video format of the given MIME type, with no profile
     * levels or colour formats, for ShadowMediaCodecList.
     */
    private static MediaCodecInfo codec(String name, String mimeType, boolean hardware) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mimeType, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build()).build();
    }

    @Test
    public void launchReadsTheSettingsAndStartsDiscovery() throws Exception {
        prefs().edit().putString("DEVICE_NAME", "a television with a very long name indeed")
                .putBoolean("DISABLEHARDWAREDECODING", true).commit();
        // a hardware H.264 decoder and a software-only VP8 decoder
        ShadowMediaCodecList.addCodec(codec("OMX.vendor.video.decoder.avc", MediaFormat.MIMETYPE_VIDEO_AVC, true));
        ShadowMediaCodecList.addCodec(codec("c2.android.vp8.decoder", MediaFormat.MIMETYPE_VIDEO_VP8, false));
        // the discovery of an earlier test has ended
        waitUntil(() -> !NetworkCommunication.getInstance().isDiscoveryRunning);
        launch();
        // The hardware AVC decoder becomes the H.264 element even though the user disabled
        // hardware decoding; the VP8 decoder is software only, so VP8 keeps vp8dec.
        assertEquals("amcviddec-omxvendorvideodecoderavc", status.H264Decoder);
        assertEquals("vp8dec", status.VP8Decoder);
        assertTrue(body() instanceof LoadingFragment);
        // The 41-character name is stored cut to 32 characters.
        assertEquals(32, status.getDeviceName().length());
        assertTrue(status.isHardwareDecoderDisabledFromUser);
        assertTrue(status.fontBold != null && status.font != null);
        assertTrue(NetworkCommunication.getInstance().isDiscoveryRunning);
        // Exactly one LockScreenWorker request is queued under its tag.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag(LockScreenWorker.TAG).get().size());
    }

    @Test
    public void discoveredHubsShowUpAsRooms() throws Exception {
        launchAndWaitForRooms();
        assertTrue(rooms().containsAll(Arrays.asList("Blue Room", "Green Room", "Red Room")));
        assertTrue(NetworkCommunication.getInstance().isFirstDiscoveryDone);
    }

    @Test
    public void searchFiltersByNameOrFindsAHubByAddress() throws Exception {
        launchAndWaitForRooms();
        // Mixed case still matches Green Room, so the filter ignores case.
        search("gReen");
        assertEquals(Arrays.asList("Green Room"), rooms());
        search("purple");
        assertEquals(0, rooms().size());
        assertEquals("No rooms found", text(R.id.searchMessage));
        // A valid address starts a search of that address, which answers with all three rooms.
        search("127.0.0.1");
        assertEquals(3, rooms().size());
        // A malformed address reports an error instead of searching.
        search("127.0..1");
        assertEquals("Invalid IP address", text(R.id.searchMessage));
        // An empty query clears the filter; the list refills asynchronously, which is why the test
        // waits.
        search("");
        waitUntil(() -> rooms().size() == 3);
    }

    @Test
    public void choosingARoomJoinsItAndOpensThePlayer() throws Exception {
        joinRedRoom();
        assertEquals("Red Room", text(R.id.playerRoomName));
        assertEquals("Waiting for a presenter", text(R.id.playerPresenter));
    }

    @Test
    public void passCodePageTakesTheCodeAndClearsAWrongOne() throws Exception {
        launchAndWaitForRooms();
        choose("Green Room");
        waitUntil(() -> body() instanceof InsertPassCodeFragment);
        // Two digits are shown and nothing happens yet; the next two complete a wrong four-digit
        // code, after which the field clears, the connection attempt ends and the pass-code page
        // stays.
        enterCode("99");
        assertEquals("99", text(R.id.passCodeText));
        enterCode("99");
        waitUntil(() -> text(R.id.passCodeText).isEmpty() && !NetworkCommunication.getInstance().isWAMPConnectionRunning);
        assertTrue(body() instanceof InsertPassCodeFragment);
        // The right code connects, and because Green Room has a welcome page the welcome fragment
        // opens rather than the player.
        enterCode("1234");
        waitUntil(() -> status.amIConnected && body() instanceof RoomWelcomeScreenFragment);
        assertEquals("Green Room", status.roomName);
    }

    @Test
    public void welcomePageGetsTheRoomNameAndThePassCodeOnlyOnItsOrigin() throws Exception {
        launchAndWaitForRooms();
        choose("Green Room");
        waitUntil(() -> body() instanceof InsertPassCodeFragment);
        enterCode("1234");
        waitUntil(() -> body() instanceof RoomWelcomeScreenFragment && body().isResumed());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:8000/welcome?realm=green", shadowOf(webView).getLastLoadedUrl());
        // The page's JavaScript interface named Android is the fragment itself.
        RoomWelcomeScreenFragment page = (RoomWelcomeScreenFragment) shadowOf(webView).getJavascriptInterface("Android");
        // Navigating to the same scheme, host and port keeps the room name and pass code available
        // to the page.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1:8000/next", null);
        assertEquals("Green Room", page.getRoomName());
        assertEquals("1234", page.getPasscode());
        // A different port is a different origin, so the pass code is withheld.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1:9000/", null);
        assertEquals("", page.getPasscode());
    }

    @Test
    public void privateRoomIsEnteredAtLaunch() throws Exception {
        // PRIV1234 is Blue Room's private code, so the app joins that room without the user
        // picking it from the list.
        prefs().edit().putBoolean("PRIVATEROOMENTER", true).putString("PRIVATEROOMCODE", "PRIV1234").commit();
        launch();
        waitUntil(() -> status.amIConnected && body() instanceof SessionPlayerFragment);
        assertEquals("Blue Room", status.roomName);
    }

    @Test
    public void playerReceivesThePresentersAndTheMenuPicksOne() throws Exception {
        joinRedRoom();
        // Hub commands add two presenters to Red Room and turn audio on for p1.
        hub.command("add hub3 p1 Alice");
        hub.command("add hub3 p2 Bob");
        hub.command("audio hub3 p1 on");
        // p1 is shown first, and two pipelines run while its audio is on.
        waitUntil(() -> GStreamerStandIn.running().size() == 2 && text(R.id.playerPresenter).equals("Showing Alice"));
        // The video pipeline's description carries the presenter id.
        assertTrue(GStreamerStandIn.running().get(GStreamerManagement.VIDEO_PIPELINE).contains("/p1 "));
        hub.command("pause hub3 p1");
        // Pausing p1 sets the watchdog timeout of pipeline 1 to 0, and resuming sets it back to 8.
        waitUntil(() -> Integer.valueOf(0).equals(GStreamerStandIn.getWatchdogTimeout(1)));
        hub.command("resume hub3 p1");
        waitUntil(() -> Integer.valueOf(8).equals(GStreamerStandIn.getWatchdogTimeout(1)));
        // The centre key opens a presenter menu; item 1 is Bob, for whom no audio was turned on,
        // so only one pipeline remains.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> GStreamerStandIn.running().size() == 1 && GStreamerStandIn.running().get(1).contains("/p2 "));
        // Removing the shown presenter falls back to p1 with two pipelines again; removing the
        // last presenter stops everything.
        hub.command("remove hub3 p2");
        waitUntil(() -> "p1".equals(status.receivingPresenterSessionId) && GStreamerStandIn.running().size() == 2);
        hub.command("remove hub3 p1");
        waitUntil(() -> GStreamerStandIn.running().isEmpty());
    }

    @Test
    public void settingsOpenFromThreeDotsAndBackClosesThem() throws Exception {
        launch();
        activity.onThreeDotsClick(null);
        // The settings page uses the platform fragment manager, not the support one, so its
        // transactions are flushed here.
        activity.getFragmentManager().executePendingTransactions();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
        assertTrue(settings instanceof SettingsFragment);
        assertTrue(settings.findPreference("PRIVATEROOMCODE") != null);
        // The body is hidden, not removed, while the settings page shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_container_body).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container_settings));
        // Back closed only the settings page; the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeavesTheRoomAndThenClosesTheApp() throws Exception {
        joinRedRoom();
        // The first back leaves the room and returns to the list; the second finishes the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> !status.amIConnected && body() instanceof TVSelectRoomFragment && rooms().size() == 3);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dpadMovesFocusByTheNextFocusIds() throws Exception {
        launchAndWaitForRooms();
        View search = activity.findViewById(R.id.searchButton), threeDots = activity.findViewById(R.id.threeDotsButton);
        // the host reports as the current focus the view that the test names
        shadowOf(activity).setCurrentFocus(search);
        // Right from the search button moves focus to the three-dots button, left moves it back,
        // and up from search leaves it there.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(threeDots.isFocused());
        shadowOf(activity).setCurrentFocus(threeDots);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(search.isFocused());
        shadowOf(activity).setCurrentFocus(search);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(search.isFocused());
    }

    @Test
    public void pauseAndResumeWithinTheGracePeriodKeepTheRoom() throws Exception {
        joinRedRoom();
        // A pause of 1.5 s followed by a resume must keep both the connection and the player.
        controller.pause();
        Thread.sleep(1500);
        controller.resume();
        Thread.sleep(1000);
        waitUntil(() -> body() instanceof SessionPlayerFragment);
        assertTrue(status.amIConnected);
    }

    @Test
    public void starredRoomsComeFirstAndAreReadBack() throws Exception {
        launchAndWaitForRooms();
        ListView list = activity.findViewById(R.id.roomList);
        // A long click stars the room, which then leads the list with a star prefix.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rooms().indexOf("Red Room"), 0);
        assertEquals("★ Red Room", rooms().get(0));
        // Pausing writes the starred hub uids to the preferences.
        controller.pause();
        assertTrue(prefs().getStringSet(Utils.STARRED_ROOMS, null).contains("hub3"));
        controller.stop().destroy();
        // Clearing the in-memory set shows that the second launch reads the star back from the
        // preferences.
        status.starredRooms.clear();
        launchAndWaitForRooms();
        assertEquals("★ Red Room", rooms().get(0));
    }
}
