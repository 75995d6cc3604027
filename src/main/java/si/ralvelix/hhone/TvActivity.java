package si.ralvelix.hhone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.squareup.otto.Subscribe;

import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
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
import si.ralvelix.hhone.utils.GstreamerHwVideoCodecs;
import si.ralvelix.hhone.utils.LogUtilsKt;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.Utils;

import ws.wamp.jawampa.Reply;

public class TvActivity extends AppCompatActivity {

    public final static String TAG = "TvActivity";
    /**
     * The logger is static and is first assigned in onCreate, and every method here logs through
     * it, so they all assume onCreate has run. The fields marked volatile are read by the
     * background threads started in onPause, onStatusChangedEvent and filterRoom.
     */
    public static Logger logger; private volatile Status status; private volatile NetworkCommunication networkCommunication;
    private volatile GStreamerManagement gStreamerManagement;
    /**
     * Each page fragment is created once in onCreate and then reused on every switch, so the show
     * methods and virtualKeyboardClick always address these same instances.
     */
    private LoadingFragment loadingFragment; private TVSelectRoomFragment selectRoomFragment;
    private InsertPassCodeFragment insertPassCodeFragment; private SessionPlayerFragment sessionPlayerFragment;
    /**
     * True from onResume until onPause. The onPause countdown thread polls this flag to stop
     * waiting, and onStatusChangedEvent and showHubSelectionPage change no page while it is false.
     */
    private volatile boolean isResumed;
    /**
     * Set in showSettings and cleared in hideSettings. isSettingsShown and the back handler treat
     * a non-null value as meaning settings are open.
     */
    private SettingsFragment settingsFragment;

    /**
     * Set to true in onCreate and cleared by the first call to enterThePrivateRoomAutomatically,
     * so the private room can be entered automatically at most once per activity instance.
     */
    private boolean firstTryEnteringThePrivateRoom;

    /**
     * Turns remote-control D-pad keys into focus moves and clicks. A key handled here returns
     * true, so the platform's own focus search and click handling do not also run. Unhandled keys,
     * D-pad keys pressed while nothing has focus, and any exception all fall through to
     * super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent ) {
        try {
            logger.debug(String.format("TvActivity - onKeyDown: keyEvent = %s", keyEvent));

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // On the player page, a center press first asks over the bus for the
                    // presenters menu, then still clicks whatever view currently has focus.
                    if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_body) instanceof SessionPlayerFragment) {
                        BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.SHOW_PRESENTERS_MENU));
                    }
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().performClick();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A focus move follows the next-focus id set on the focused view. An unset id
                    // is View.NO_ID, and findViewById then returns null, so pressing LEFT on a
                    // view with no nextFocusLeft leaves focus where it is. The key is still
                    // consumed. UP, RIGHT and DOWN below work the same way.
                    if (getCurrentFocus() != null) {
                        View view = findViewById(getCurrentFocus().getNextFocusLeftId());
                        if (view != null) {
                            view.requestFocus();
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (getCurrentFocus() != null) {
                        View view = findViewById(getCurrentFocus().getNextFocusRightId());
                        if (view != null) {
                            view.requestFocus();
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (getCurrentFocus() != null) {
                        View view = findViewById(getCurrentFocus().getNextFocusUpId());
                        if (view != null) {
                            view.requestFocus();
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (getCurrentFocus() != null) {
                        View view = findViewById(getCurrentFocus().getNextFocusDownId());
                        if (view != null) {
                            view.requestFocus();
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }

        }
        catch (Exception e) {
            logger.error(String.format("%s - error on onKeyDown", TAG), e);
        }

        // Reached when no case returned, for example a D-pad key pressed while no view has focus.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses come here instead of finishing the activity by default. Open settings are
        // closed first. Otherwise, a device that is neither connected nor on the pass-code page
        // closes the app. Every other case posts DISCONNECT, whose handler returns to the loading
        // page rather than leaving the app.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                logger.error("TvActivity - onBackPressed");
                Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
                if (isSettingsShown()) {
                    hideSettings();
                }
                else {
                    if (!TvActivity.this.status.amIConnected && !(currentMainFragment instanceof InsertPassCodeFragment)) {
                        logger.info("TvActivity - onBackPressed - User is not connected, leave home page, close app..");
                        finish();
                    } else {
                        logger.info("TvActivity - onBackPressed - User is connected or pass code view shown, disconnect...");
                        BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                    }
                }
            }
        };
        // The callback is tied to this activity as lifecycle owner, so the dispatcher uses it only
        // while the activity is started and drops it when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Enqueues the periodic lock-screen work, and onStop cancels it. Because this runs only
        // from onCreate, a stop followed by a restart without a new onCreate leaves that work
        // cancelled.
        runJobScheduler();

        // The returned path is not used. The call has the platform create this app's external
        // files directory if it does not exist yet.
        this.getExternalFilesDir(null);

        logger = LoggerFactory.getLogger(TAG);
        logger.info(String.format("%s - onCreate - Version = %s", TAG, Settings.VersionString));
        logger.info(String.format("%s - onCreate - Build version: CODENAME = %s; INCREMENTAL = %s; RELEASE = %s", TAG, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE));
        logger.info(String.format("%s - onCreate - MANUFACTURER = %s; MODEL = %s", TAG, Build.MANUFACTURER, Build.MODEL));

        // Replaces the process-wide handler. The crash is logged as one line, made of the message
        // (or "Unknown error" when it has none) followed by " --- at " and each stack frame. Then
        // the app's TV launcher activity is started as a fresh task and the process ends with
        // System.exit(0), so an uncaught exception on any thread leads to a relaunch.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable ex) {
                StringBuilder callstack = new StringBuilder(ex.getMessage() != null ? ex.getMessage() : "Unknown error");
                for(StackTraceElement el: ex.getStackTrace()) {
                    callstack.append(" --- at ").append(el.toString());
                }
                logger.error("UncaughtException = " + callstack);

                ComponentName cn = null;
                // getLeanbackLaunchIntentForPackage looks up the activity that the package
                // declares for the TV launcher. It returns null when the package declares none;
                // that case is logged and leaves cn null.
                Intent startActivity = getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName());
                if (startActivity != null)
                {
                    cn = startActivity.getComponent();
                }
                else
                {
                    logger.warn("TVActivity - onCreate - intent of component name is null");
                }


                Intent intent = Intent.makeRestartActivityTask(cn);
                startActivity(intent);

                System.exit(0);
            }
        });

        // Keeps the display awake while this window is visible, so a session being watched does
        // not dim or sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        firstTryEnteringThePrivateRoom = true;

        // Status is a process-wide singleton. Pointing currentActivity at this instance lets the
        // filterRoom worker threads reach the UI thread through
        // status.currentActivity.runOnUiThread.
        status = Status.getInstance();
        status.setMaxDeviceNameLength(getResources().getInteger(R.integer.maxDeviceNameLength));
        status.currentContext = this;
        status.currentActivity = this;
        status.isUserInCall = false;
        status.font = Typeface.createFromAsset(getAssets(), "fontconfig/fonts/truetype/Roboto-Thin.ttf");
        status.fontLight = Typeface.createFromAsset(getAssets(), "fontconfig/fonts/truetype/Roboto-Light.ttf");
        status.fontRegular = Typeface.createFromAsset(getAssets(), "fontconfig/fonts/truetype/Roboto-Regular.ttf");
        status.fontBold = Typeface.createFromAsset(getAssets(), "fontconfig/fonts/truetype/Roboto-Bold.ttf");
        status.isFormFactorPhone = false;

        // Marks the network layer as the TV client and clears its running flags. showLoadingPage,
        // called at the end of onCreate, therefore sees discovery as stopped and starts it unless
        // a session is already connected.
        networkCommunication = NetworkCommunication.getInstance();
        networkCommunication.applicationType = NetworkCommunication.ApplicationType.TV;
        networkCommunication.isDiscoveryRunning = false;
        networkCommunication.isWAMPConnectionRunning = false;

        gStreamerManagement = GStreamerManagement.getInstance(this);

        loadingFragment = new LoadingFragment();
        selectRoomFragment = new TVSelectRoomFragment();
        insertPassCodeFragment = new InsertPassCodeFragment();
        sessionPlayerFragment = new SessionPlayerFragment();

        // Each preference key is read with a default. A first launch without saved settings
        // therefore has the launch, decoding, resolution and private-room options off, an empty
        // room code and the device model as device name. With the empty code, the 8-character
        // check in enterThePrivateRoomAutomatically always fails.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        status.launchOnBoot = sharedPrefs.getBoolean("GENERALLAUNCHONBOOT", false);
        status.launchAtWakeUp = sharedPrefs.getBoolean("GENERALLAUNCHATWAKEUP", false);
        status.isHardwareDecoderDisabledFromUser = sharedPrefs.getBoolean("DISABLEHARDWAREDECODING", false);
        status.forceHdStxResolution = sharedPrefs.getBoolean("HD_STX_RESOLUTION", false);
        status.enableReservedRoom = sharedPrefs.getBoolean("PRIVATEROOMENABLE", false);
        status.reservedRoomCode = sharedPrefs.getString("PRIVATEROOMCODE", "");
        status.privateRoomEnterAtLaunch = sharedPrefs.getBoolean("PRIVATEROOMENTER", false);
        status.setDeviceName(sharedPrefs.getString("DEVICE_NAME", Build.MODEL));

        // Registration makes the @Subscribe methods receive bus events. Any exception it throws is
        // ignored, and onCreate continues.
        try {
            BusProvider.getInstance().register(this);
        }
        catch (Exception e) {
        }

        logger.info("TvActivity - onCreate - Available AVC Codecs:");
        GstreamerHwVideoCodecs.printCodecs();
        // For H.264 (AVC) and VP8, in both directions, each lookup receives the value already in
        // Status as its second argument, and the result replaces that value. Only the H.264
        // choices are logged.
        status.H264Encoder = GstreamerHwVideoCodecs.getEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, status.H264Encoder);
        status.H264Decoder = GstreamerHwVideoCodecs.getDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, status.H264Decoder);
        status.VP8Encoder = GstreamerHwVideoCodecs.getEncoder(MediaFormat.MIMETYPE_VIDEO_VP8, status.VP8Encoder);
        status.VP8Decoder = GstreamerHwVideoCodecs.getDecoder(MediaFormat.MIMETYPE_VIDEO_VP8, status.VP8Decoder);
        logger.info("TvActivity - onCreate - encoder = " + status.H264Encoder);
        logger.info("TvActivity - onCreate - decoder = " + status.H264Decoder);

        // The layout must be set before showLoadingPage, because that method commits fragments
        // into fragment_container_body, which this layout supplies.
        setContentView(R.layout.tv_activity_main);
        showLoadingPage();
    }

    /**
     * Chooses what to show on return to the foreground, based on the fragment left in the body
     * container and the connection state. The pass-code page stays. A connected player only gets a
     * status refresh. A connected welcome screen is shown again. Every other case, including the
     * first resume after onCreate, goes to the loading page, which may start discovery, and then
     * posts a status refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        logger.info("TvActivity - onResume - Splash screen loading displaying...");

        // Set before the StatusChangedEvent posts below are handled, because onStatusChangedEvent
        // changes no page while the flag is false. Setting it also ends the wait loop of any
        // countdown thread left running by onPause.
        isResumed = true;
        // Reset here and set in onPause and onDestroy, so the flag is false only while the
        // activity is in the foreground.
        networkCommunication.isExitRequired = false;

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        if (currentMainFragment instanceof InsertPassCodeFragment)
        {
            logger.info("TvActivity - onResume - pass code view loaded");
            showInsertPassCodePage();
        }
        else if (status.amIConnected && currentMainFragment instanceof SessionPlayerFragment)
        {
            logger.info("TvActivity - onResume - session player view loaded");
            BusProvider.postOnMainThread(new StatusChangedEvent());
        }
        else if (status.amIConnected && currentMainFragment instanceof RoomWelcomeScreenFragment)
        {
            logger.info("TvActivity - onResume - room welcome screen loaded");
            showWelcomePage();
        }
        else
        {
            logger.info("TvActivity - onResume - showLoadingPage");
            showLoadingPage();
            BusProvider.postOnMainThread(new StatusChangedEvent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.info("TvActivity - onPause - procedure");

        // The starred rooms list is saved on every pause, so it is stored before the app can be
        // left or killed in the background.
        Utils.SaveStarredRoomsList();

        networkCommunication.isExitRequired = true;

        isResumed = false;

        networkCommunication.isExitRequired = true;

        // close the mirror pipelines
        gStreamerManagement.showPresenterMirror_Stop();
        gStreamerManagement.listenPresenterMirror_Stop();

        // Only a connected session starts the background countdown. A disconnected device simply
        // pauses.
        if (status.amIConnected) {
            // Paired with the unrefInstance call at the end of the thread, around the thread's use
            // of gStreamerManagement.
            GStreamerManagement.refInstance(gStreamerManagement);
            new Thread(new Runnable() {
                public void run() {

                    logger.info("TvActivity - onPause - starting thread to wait 120 seconds in background before close");

                    int i;
                    // 240 steps of 500 ms give 120 seconds. The loop ends early once isResumed
                    // turns true. While status.isUserInCall is true, each step resets the counter
                    // to 0, so the full wait starts again after the call ends.
                    for (i=0; i<240 && !isResumed; i++) {
                        try {
                            Thread.sleep(500);
                            logger.info("TvActivity - onPause - Step = {}", i);
                        } catch (InterruptedException e) {
                        }
                        if (status.isUserInCall) i = 0;
                    }

                    // Disconnects only if the activity is still in the background and the outgoing
                    // mirror pipeline is UNINITIALIZED, so a device that is sending its own mirror
                    // stays connected after the wait. The DISCONNECT event is handled on the main
                    // thread.
                    if (!isResumed && gStreamerManagement.mirrorSendingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)) {
                        logger.info("TvActivity - onPause -  waited 120 seconds in background, now disconnect from session...");
                        BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
                    } else {
                        // i * 0.5 turns steps into seconds; for example, resuming at step 30 logs
                        // 15 seconds. This branch also runs when the wait ran out but a mirror is
                        // being sent, and it then logs about 120 seconds.
                        logger.info("TvActivity - onPause -  app restored after {} seconds, continue activities...", i * 0.5);
                    }

                    GStreamerManagement.unrefInstance(gStreamerManagement);
                }
            }).start();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the work enqueued by runJobScheduler whenever the activity is no longer visible.
        cancelWorkers();
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: first the bus subscription, so handlers stop receiving events,
        // then the presenter and mirror pipelines, then the WAMP session. Any exception from
        // unregistering is ignored.
        super.onDestroy();

        logger.info("TvActivity - onDestroy - closing subscription and channel...");

        try {
            BusProvider.getInstance().unregister(this);
        }
        catch (Exception e)
        {
        }

        // Raised here too, so code that checks the flag sees an exit even if onPause did not run
        // before destruction.
        if (networkCommunication != null) networkCommunication.isExitRequired = true;

        if (gStreamerManagement != null)
        {
            gStreamerManagement.presenterRelease();
            gStreamerManagement.showPresenterMirror_Stop();
            gStreamerManagement.listenPresenterMirror_Stop();
            logger.info("TvActivity - onDestroy - Calling nativeFinalize...");
            GStreamerManagement.unrefInstance(gStreamerManagement);
        }

        // Runs only when a WAMP client exists. Subscriptions are closed first, then the hub is
        // told through an RPC call that this client is leaving. The connection is closed only in
        // the success callback, which runs on status.applicationScheduler and ignores errors from
        // close. A failed call is only logged.
        if (status.wampClient != null)
        {
            try {
                logger.info("TvActivity - onDestroy - clientDisconnect and close channel");
                networkCommunication.closeSubscriptions();
                status.wampClient.call("si.ralvelix.message.client_disconnect").observeOn(status.applicationScheduler).subscribe(new Action1<Reply>() {
                    @Override
                    public void call(Reply reply) {
                        logger.info("TvActivity - onDestroy - clientDisconnect CALLED!");
                        try { status.wampClient.close(); } catch (Exception e) { }
                    }
                }, //observable -> Result object (success)
                        new Action1<Throwable>() { // exception occurred
                            @Override
                            public void call(Throwable throwable) {
                                logger.warn("TvActivity - onDestroy - call of clientDisconnect failed: {}", String.valueOf(throwable));
                            }
                        });
            } catch (Exception e) {
                logger.warn("TvActivity - onDestroy - Exception = {}", e.getMessage());
            }
        }
    }

    @Subscribe
    public void onUserInteractionEvent(UserInteractionEvent uiEvt)
    {
        // Only DISCONNECT is acted on here; every other interaction type passes through without
        // effect in this activity.
        logger.error("TvActivity - onUserInteractionEvent - {}", uiEvt.userInteractionEventType);

        switch(uiEvt.userInteractionEventType)
        {
            case DISCONNECT:
                logger.info("TvActivity - onUserInteractionEvent - DISCONNECT");
                disconnect();
                break;
            default:
                break;
        }
    }

    /**
     * Handles every StatusChangedEvent, including the ones it posts itself. It first keeps the
     * video watchdog in step with the receiving presenter's pause flag. Then, only while resumed,
     * it either drives the player page by starting or stopping the receiving video and audio
     * pipelines, or, from any other page, opens the player or welcome screen when connected and
     * hub selection when not. An exception is logged and skips the rest of that pass.
     */
    @Subscribe
    public void onStatusChangedEvent(StatusChangedEvent sChEvt)
    {
        try {

            // Pause/Resume screencasting of the presenter with the logged user
            if (!status.receivingPresenterSessionId.isEmpty() && status.presenters.containsKey(status.receivingPresenterSessionId)) {
                PresenterInfo pi = status.presenters.get(status.receivingPresenterSessionId);
                if (pi != null) {
                    // wasPresenterPaused holds the last paused flag seen, so the watchdog is
                    // touched only when the flag changes. For example, a change from false to true
                    // calls nativeSetWatchdogTimeout(1, 0) once, and later events with the same
                    // flag do nothing. The flag is updated even when no receiving pipeline is
                    // running.
                    if (status.wasPresenterPaused != pi.paused) {
                        if (!gStreamerManagement.mirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)) {
                            if (pi.paused) {
                                logger.info("TvActivity - onStatusChangedEvent - Unset watchdog");
                                gStreamerManagement.nativeSetWatchdogTimeout(1, 0);
                            } else {
                                logger.info("TvActivity - onStatusChangedEvent - Set watchdog");
                                gStreamerManagement.nativeSetWatchdogTimeout(1, 8);
                            }
                        }
                    }
                    status.wasPresenterPaused = pi.paused;
                }
            }

            // Page and pipeline decisions are skipped entirely in the background. onResume posts a
            // fresh StatusChangedEvent to catch up.
            if (isResumed) {
                logger.info("TvActivity - onStatusChangedEvent - Activity on screen");
                boolean welcomeDone = false;
                Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
                if (currentMainFragment instanceof SessionPlayerFragment) {
                    logger.info("TvActivity - onStatusChangedEvent - Player opened");
                    // This branch runs when the presenter being received has left the presenter
                    // map: its id is still set but is no longer a key. Both receiving pipelines
                    // are stopped off the main thread. Then the player page is reloaded and
                    // another status pass is posted, so the start logic below can choose a
                    // different presenter.
                    if (!status.receivingPresenterSessionId.isEmpty() && !status.presenters.containsKey(status.receivingPresenterSessionId)) {
                        // apresnetakcija prenehala
                        GStreamerManagement.refInstance(gStreamerManagement);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream no more available, stop receiving mirror pipeline...");
                                    gStreamerManagement.showPresenterMirror_Stop();
                                    gStreamerManagement.listenPresenterMirror_Stop();
                                } catch (Exception e) {
                                    logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream no more available, stop receiving mirror pipeline - Exception = {}", e.getMessage());
                                }
                                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                BusProvider.postOnMainThread(new StatusChangedEvent());
                                GStreamerManagement.unrefInstance(gStreamerManagement);
                            }
                        }).start();
                    }
                    // Video starts only when nothing is being received, this device's own session
                    // is not among the presenters, and at least one presenter exists.
                    if (gStreamerManagement.mirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)
                            && !status.presenters.containsKey(status.sessionID)    // exclude my pipe
                            && status.presenters.size() > 0)    // presenters available
                    {
                        PresenterInfo pi = null;
                        // Keeps the current presenter while it is still in the map. Otherwise it
                        // takes the presenter not belonging to this device that has the lowest
                        // position below 1000. For example, positions 4 and 2 pick position 2, a
                        // presenter at position 1000 or higher is never chosen here, and on a tie
                        // the first one in map iteration order wins.
                        if (!status.receivingPresenterSessionId.isEmpty() && status.presenters.containsKey(status.receivingPresenterSessionId)) {
                            pi = status.presenters.get(status.receivingPresenterSessionId);
                        } else {
                            // find the first presenter stream available to put
                            int minPos = 1000;
                            for (PresenterInfo p : status.presenters.values()) {
                                if (!status.isMe(p.id)) {
                                    if (p.position < minPos) {
                                        pi = p;
                                        minPos = p.position;
                                    }
                                }
                            }
                        }
                        // The chosen id is recorded even when that presenter is paused, so the
                        // next pass keeps the same presenter. The stream starts only when the
                        // presenter is not paused.
                        if (pi != null && pi.streamAvailable) {
                            status.receivingPresenterSessionId = pi.id;
                            if (!pi.paused) {
                                // zazeni prenost
                                GStreamerManagement.refInstance(gStreamerManagement);
                                new Thread(new Runnable() {
                                    public void run() {
                                        // The start runs under showPresenterMirrorMutex, and the
                                        // consecutive-fail counter is reset before each fresh
                                        // start. A false return from showPresenterMirror_Start
                                        // hands over to showPresenterMirror_Fail, and the player
                                        // page is reloaded afterwards in both cases.
                                        GStreamerManagement.showPresenterMirrorMutex.lock();
                                        try {
                                            logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream become available - starting receiving presenter stream...");
                                            gStreamerManagement.showPresenterMirrorConsecutiveFailsCounter = 0;
                                            if (!gStreamerManagement.showPresenterMirror_Start()) { //if failed
                                                logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream become available - showPresenterMirror_Start returned false! showPresenterMirror_Fail...");
                                                gStreamerManagement.showPresenterMirror_Fail();
                                                logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream become available - showPresenterMirror_Start returned false! showPresenterMirror_Fail done!");
                                            }
                                            logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream become available - receiving presenter stream OK!");
                                            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                        } catch (Exception e) {
                                            logger.info("TvActivity - onStatusChangedEvent - Presenter and presenter stream become available - Exception = {}", e.getMessage());
                                        } finally {
                                            GStreamerManagement.showPresenterMirrorMutex.unlock();
                                        }
                                        GStreamerManagement.unrefInstance(gStreamerManagement);
                                    }
                                }).start();
                            }
                        }
                    }

                    // presenter audio stream
                    if (gStreamerManagement.audioMirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)
                            && !status.presenters.containsKey(status.sessionID)    // exclude my pipe
                            && status.presenters.size() > 0 // presenters available
                            && !status.receivingPresenterSessionId.isEmpty() && status.presenters.containsKey(status.receivingPresenterSessionId)
                    ) {
                        // Audio uses the same gates as video plus a receiving presenter that is
                        // already chosen and still present. Audio therefore never selects a
                        // presenter itself; it follows the video choice, starts only when
                        // audioStreamAvailable is true, and uses its own mutex and fail counter.
                        PresenterInfo pi = status.presenters.get(status.receivingPresenterSessionId);
                        if (pi != null && pi.audioStreamAvailable) {
                            // zazeni prenost
                            GStreamerManagement.refInstance(gStreamerManagement);
                            new Thread(new Runnable() {
                                public void run() {
                                    GStreamerManagement.listenPresenterMirrorMutex.lock();
                                    try {
                                        logger.info("TvActivity - onStatusChangedEvent - Presenter audio stream become available - starting receiving presenter audio stream...");
                                        gStreamerManagement.listenPresenterMirrorConsecutiveFailsCounter = 0;
                                        if (!gStreamerManagement.listenPresenterMirror_Start()) { //if failed
                                            logger.info("TvActivity - onStatusChangedEvent - Presenter audio stream become available - listenPresenterMirror_Start returned false! listenPresenterMirror_Fail...");
                                            gStreamerManagement.listenPresenterMirror_Fail();
                                            logger.info("TvActivity - onStatusChangedEvent - Presenter audio stream become available - listenPresenterMirror_Start returned false! listenPresenterMirror_Fail done!");
                                        }
                                        logger.info("TvActivity - onStatusChangedEvent - Presenter audio stream become available - receiving audio presenter stream OK!");
                                        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                                    } catch (Exception e) {
                                        logger.info("TvActivity - onStatusChangedEvent - Presenter audio stream become available - Exception = {}", e.getMessage());
                                    } finally {
                                        GStreamerManagement.listenPresenterMirrorMutex.unlock();
                                    }
                                    GStreamerManagement.unrefInstance(gStreamerManagement);
                                }
                            }).start();
                        }
                    }

                    // A running audio pipeline is stopped when no presenter is being received,
                    // when that presenter has left, or when it no longer offers audio. This stop
                    // runs on the calling thread, unlike the starts above.
                    if (!gStreamerManagement.audioMirrorReceivingPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)) {
                        if (status.receivingPresenterSessionId.isEmpty() || !status.presenters.containsKey(status.receivingPresenterSessionId)) {
                            gStreamerManagement.listenPresenterMirror_Stop();
                        } else {
                            PresenterInfo pi = status.presenters.get(status.receivingPresenterSessionId);
                            if (pi != null) {
                                if (!pi.audioStreamAvailable) {
                                    gStreamerManagement.listenPresenterMirror_Stop();
                                }
                            }
                        }
                    }

                    if (!status.welcomeScreenUrl.isEmpty() && status.presenters.isEmpty()) //only show welcome screen when room has no presenter
                    {
                        logger.info("TvActivity - onStatusChangedEvent - amIConnected, show welcome screen");

                        if (showWelcomePage()) {
                            welcomeDone = true;
                        }
                    }

                    // showWelcomePage returns true whenever a URL is set, and welcomeDone then
                    // skips the player. Otherwise, with the player already shown,
                    // showSessionPlayerPage only calls its updateFragmentUI.
                    if (!welcomeDone) {
                        showSessionPlayerPage();
                    }
                }
                else {
                    // Reached from any page other than the player.
                    if (status.amIConnected) {
                        logger.info("TvActivity - onStatusChangedEvent - Player NOT opened, connected!");

                        // disconnect() sets disconnectedPhase, so while a teardown is in progress
                        // a device that still reports as connected is not sent back into the
                        // player.
                        if (!networkCommunication.disconnectedPhase) {
                            if (!status.welcomeScreenUrl.isEmpty() && status.presenters.isEmpty()) //only show welcome screen when room has no presenter
                            {
                                logger.info("TvActivity - onStatusChangedEvent - amIConnected, show welcome screen");

                                if (showWelcomePage()) {
                                    welcomeDone = true;
                                }
                            }

                            if (!welcomeDone) {
                                logger.info("TvActivity - onStatusChangedEvent - amIConnected, open player...");

                                // The follow-up StatusChangedEvent runs the player branch above on
                                // the next pass, now that the player is in the container, and that
                                // pass starts the streams.
                                showSessionPlayerPage();
                                //at this point the presenters object may be already filled with information
                                BusProvider.postOnMainThread(new StatusChangedEvent()); //automatically load presenters
                            }
                        } else {
                            logger.info("TvActivity - onStatusChangedEvent - amIConnected, don't open player because disconnecting...");
                        }
                    } else {
                        logger.info("TvActivity - onStatusChangedEvent - Player NOT opened, not connected");
                        // Hub selection is not shown from the loading page, nor before the first
                        // discovery has finished. LOAD_START_PAGE also calls showHubSelectionPage.
                        if (!(currentMainFragment instanceof LoadingFragment) && networkCommunication.isFirstDiscoveryDone) {
                            showHubSelectionPage();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Logged at info level, and the event is otherwise dropped. The next
            // StatusChangedEvent starts from scratch.
            logger.info("TvActivity - onStatusChangedEvent - Exception = " + e.getMessage());
        }
    }

    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent uiEvt)
    {
        switch(uiEvt.userInterfaceEventType)
        {
            case LOAD_START_PAGE:
                logger.info("TvActivity - onUserInterfaceEvent - LOAD_START_PAGE - Discovery cycle finished - load/reload hub selection page");
                // Automatic entry into the private room is tried first. The room list is shown
                // only when that attempt returns false.
                if (!enterThePrivateRoomAutomatically()) showHubSelectionPage();
                break;
            case LOAD_PASSCODE_PAGE:
                logger.info("TvActivity - onUserInterfaceEvent - LOAD_PASSCODE_PAGE - load/reload pass code page");
                showInsertPassCodePage();
                break;
            case SHOW_TOAST_MESSAGE:
                // The message carried by the event is shown for the short toast duration.
                Toast.makeText(this, uiEvt.message, Toast.LENGTH_SHORT).show();
                break;
            case WRONG_PASSCODE:
                // isChannelClosedForWrongPassCode is raised only when the user was already on the
                // pass-code page or this was the first connection attempt. Clearing
                // isFirstConnectionAttempt means the second case applies once. The WAMP client is
                // closed in every case, and the pass-code page is then shown if it was not already
                // on screen.
                boolean wasOnPassCodePage = (getSupportFragmentManager().findFragmentById(R.id.fragment_container_body) instanceof InsertPassCodeFragment);
                if (wasOnPassCodePage || status.isFirstConnectionAttempt) {
                    networkCommunication.isChannelClosedForWrongPassCode = true;
                    status.isFirstConnectionAttempt = false;
                }
                status.wampClient.close();
                if (!wasOnPassCodePage) {
                    showInsertPassCodePage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a clicked on-screen key view to insertPassCodeFragment, the same instance that
     * showInsertPassCodePage places in the body container.
     */
    public void virtualKeyboardClick (View v)
    {
        insertPassCodeFragment.virtualKeyboardClick(v);
    }

    /**
     * Puts the loading fragment in the body container, then makes sure discovery runs unless a
     * session is connected. Clearing amIConnecting first means showHubSelectionPage, which does
     * nothing while connecting, can act on a later LOAD_START_PAGE or status change.
     */
    private void showLoadingPage() {
        logger.debug("TvActivity - showLoadingPage - begin");
        status.amIConnecting = false;

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (currentMainFragment instanceof SessionPlayerFragment) fragmentTransaction.remove(sessionPlayerFragment);

        // A loading fragment that is already shown is left in place. commitAllowingStateLoss lets
        // this run after the activity state has been saved, for example when disconnect is
        // triggered by the background countdown.
        if (!(currentMainFragment instanceof LoadingFragment)) {
            fragmentTransaction.replace(R.id.fragment_container_body, loadingFragment);
        }

        fragmentTransaction.commitAllowingStateLoss();

        // The isDiscoveryRunning check and the multiHubDiscovery start both happen under
        // discoveryMutex, so other code holding that mutex cannot slip in between them and start a
        // second discovery.
        NetworkCommunication.discoveryMutex.lock();
        if (!networkCommunication.isDiscoveryRunning && !status.amIConnected) {
            logger.info("TvActivity - showLoadingPage - Discovery is not running, starting it...");

            networkCommunication.multiHubDiscovery();
        } else if (!status.amIConnected){
            logger.info("TvActivity - showLoadingPage - Discovery is already running!");
        } else
        {
            logger.info("TvActivity - showLoadingPage - Already connected, no run discovery!");
        }
        NetworkCommunication.discoveryMutex.unlock();
    }

    private void showHubSelectionPage()
    {
        logger.debug("TVActivity - showHubSelectionPage - begin");

        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);

        // Nothing happens unless the activity is resumed, not connected or connecting, and not on
        // the pass-code or player page. Calls made in any other state are ignored.
        if (isResumed &&
                !(currentMainFragment instanceof InsertPassCodeFragment) &&
                !(currentMainFragment instanceof SessionPlayerFragment) &&
                !status.amIConnected &&
                !status.amIConnecting) {

            // The rooms mutex is held across the page switch or refresh, so other holders of
            // currentToBeShownRoomsMutex cannot change the shown rooms during it. The finally
            // block releases the mutex even if the transaction throws.
            networkCommunication.currentToBeShownRoomsMutex.lock();
            try {
            if (!(currentMainFragment instanceof TVSelectRoomFragment)) {
                // Switching to this page clears the search filter. Refreshing a page that is
                // already shown keeps the filter.
                selectRoomFragment.filterQuery = "";
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container_body, selectRoomFragment);
                fragmentTransaction.commitAllowingStateLoss();
                loadingFragment.setAlreadyLoaded(); //next time avoid loading progress
            } else {
                selectRoomFragment.updateFragmentUI();
            }
            } finally {
                networkCommunication.currentToBeShownRoomsMutex.unlock();
            }
        }
    }

    private void showInsertPassCodePage() {
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The body is replaced only when the pass-code page is not already there. Otherwise the
        // commit is an empty transaction and the shown instance stays untouched.
        if (!(currentMainFragment instanceof InsertPassCodeFragment)) {
            fragmentTransaction.replace(R.id.fragment_container_body, insertPassCodeFragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Removes the pass-code or room-selection fragment before replacing the body with the player.
     * A player that is already shown is only refreshed through updateFragmentUI. It uses commit(),
     * which throws once the activity state has been saved; the caller here, onStatusChangedEvent,
     * reaches it only while isResumed is true.
     */
    public void showSessionPlayerPage() {
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_body);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (currentMainFragment instanceof InsertPassCodeFragment) { fragmentTransaction.remove(insertPassCodeFragment); }

        if (currentMainFragment instanceof TVSelectRoomFragment) { fragmentTransaction.remove(selectRoomFragment); }

        if (!(currentMainFragment instanceof SessionPlayerFragment)) {
            logger.debug("showSessionPlayerPage - loading sessionPlayerFragment");
            fragmentTransaction.replace(R.id.fragment_container_body, sessionPlayerFragment);
        } else {
            sessionPlayerFragment.updateFragmentUI();
        }

        fragmentTransaction.commit();
    }

    /**
     * Returns false only when no welcome URL is set, leaving the caller to show the player.
     * Otherwise it returns true, whether it replaced the body or the welcome fragment was already
     * there. The URL is read once into a local, so the empty check and the new fragment see the
     * same value.
     */
    private boolean showWelcomePage() {
        logger.debug("TvActivity - showWelcomePage - begin");

        String tempWelcomeScreenUrl = status.welcomeScreenUrl;

        if (tempWelcomeScreenUrl.isEmpty()) {
            logger.error("TvActivity - showWelcomePage - welcomeScreenUrl is empty");
            return false;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!(fragmentManager.findFragmentById(R.id.fragment_container_body) instanceof RoomWelcomeScreenFragment)) {

            // Null room name, pass code or realm values are passed to newInstance as empty
            // strings. The hub IP is passed as it is.
            String localRoomName = status.roomName;
            if (localRoomName == null) localRoomName = "";
            String localRoomPass = status.getPassCodeAtFullLength();
            if (localRoomPass == null) localRoomPass = "";
            String localRoomRealm = status.roomRealm;
            if (localRoomRealm == null) localRoomRealm = "";

            logger.debug("TvActivity - showWelcomePage - replacing fragment...");
            fragmentManager.beginTransaction().replace(R.id.fragment_container_body,
                    RoomWelcomeScreenFragment.newInstance(tempWelcomeScreenUrl, status.hubIP, localRoomName, localRoomPass, localRoomRealm)).commit();
        }
        else {
            logger.debug("TvActivity - showWelcomePage - fragment already shown!");
        }
        return true;
    }

    /**
     * Settings live in their own container and use the platform getFragmentManager, separate from
     * the support manager that holds the pages. The body is made INVISIBLE rather than GONE, so it
     * keeps its layout while hidden. A new SettingsFragment is created only when none is already
     * in that container.
     */
    public void showSettings() {
        findViewById(R.id.fragment_container_body).setVisibility(View.INVISIBLE);
        if (!(getFragmentManager().findFragmentById(R.id.fragment_container_settings) instanceof SettingsFragment)) {
            settingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.fragment_container_settings, settingsFragment).commit();
        }
    }

    /**
     * Clearing the field marks settings as closed for isSettingsShown and the back handler. When
     * the field is already null, the body is only made visible again.
     */
    public void hideSettings() {
        findViewById(R.id.fragment_container_body).setVisibility(View.VISIBLE);
        if (settingsFragment != null) {
            getFragmentManager().beginTransaction().remove(settingsFragment).commit();
            settingsFragment = null;
        }
    }

    /**
     * Only the first call on this activity instance can connect, because the flag is cleared
     * before any other check. If that first call finds the option off, a saved code that is not
     * exactly 8 characters, or no matching room, every later call returns false straight away.
     */
    public boolean enterThePrivateRoomAutomatically() {
        if (firstTryEnteringThePrivateRoom) {
            firstTryEnteringThePrivateRoom = false;

            if (status.privateRoomEnterAtLaunch && status.reservedRoomCode.length() == 8) {
                networkCommunication.currentToBeShownRoomsMutex.lock();
                String privateRoomHubUid = null;
                try {
                    // The first room whose privateRoomCode equals the saved code is used, and its
                    // map key is taken as the hub uid. The check at the top of each pass stops the
                    // loop once a match has been found.
                    for (Map.Entry<String, RoomInfo> st : networkCommunication.currentToBeShownRooms.entrySet()) {
                        if (privateRoomHubUid != null) break;
                        if (st.getValue().privateRoomCode.equals(status.reservedRoomCode)) {
                            privateRoomHubUid = st.getKey();
                        }
                    }
                } finally {
                    networkCommunication.currentToBeShownRoomsMutex.unlock();
                }
                // clientConnectClick is called after the rooms mutex has been released, and the
                // true result stops LOAD_START_PAGE from showing the room list.
                if (privateRoomHubUid != null) {
                    logger.info(LogUtilsKt.buildLog(TAG + " - enterThePrivateRoomAutomatically", "entering the private room"));
                    networkCommunication.clientConnectClick(privateRoomHubUid);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSettingsShown() {
        return settingsFragment != null;
    }

    // region : disconnect

    private void disconnect()
    {
        // Sets disconnectedPhase before switching to the loading page, so status passes do not
        // reopen the player during teardown. While amIConnected is still true, showLoadingPage
        // does not start discovery. Pipelines are stopped and subscriptions closed before the hub
        // is asked over WAMP to drop this client, and the client is closed only if that call
        // succeeds. Any synchronous exception, such as one from a null wampClient, is logged.
        logger.info("TvActivity - disconnect - procedure");

        networkCommunication.disconnectedPhase = true;
        showLoadingPage();
        try {
            gStreamerManagement.showPresenterMirror_Stop();
            gStreamerManagement.listenPresenterMirror_Stop();

            networkCommunication.closeSubscriptions();

            status.wampClient.call("si.ralvelix.message.client_disconnect").observeOn(status.applicationScheduler).subscribe(new Action1<Reply>() {
                        @Override
                        public void call(Reply reply){
                            logger.info("TvActivity - disconnect - DISCONNECT - clientDisconnect CALLED!");
                            try { status.wampClient.close(); } catch (Exception e) { }
                        }
                    },
                    new Action1<Throwable>() { // handle error
                        @Override
                        public void call(Throwable throwable) {
                            logger.warn("TvActivity - disconnect - DISCONNECT - call of clientDisconnect failed: {}", throwable.getMessage());
                        }
                    });
        }
        catch(Exception e) {
            logger.info("TvActivity - disconnect - DISCONNECT - Exception = " + e.getMessage());
        }
    }

    // endregion

    // region job scheduling

    private void runJobScheduler() {
        // CANCEL_AND_REENQUEUE replaces any periodic work already queued under the
        // LockScreenWorker.TAG unique name, so each onCreate restarts its schedule instead of
        // adding a second copy.
        WorkManager.getInstance(getApplicationContext())
        .enqueueUniquePeriodicWork(LockScreenWorker.TAG, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, LockScreenWorker.periodicWorkRequest());
    }

    private void cancelWorkers() {
        // Cancels all work tagged LockScreenWorker.TAG; onStop calls it.
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(LockScreenWorker.TAG);
    }

    // endregion

    // region hub topbar events

    public void onThreeDotsClick(View view)
    {
        TvActivity.this.showSettings();
    }

    /**
     * Opens a dialog whose text field starts with the current room filter. Search stores the
     * entered text as the filter and runs filterRoom, and Cancel only closes the dialog. An
     * exception while building or showing the dialog is logged.
     */
    public void onSearchClick(View view)
    {
        try {
            logger.error("TvActivity - onSearchClick - procedure");
            AlertDialog.Builder alert = new AlertDialog.Builder(TvActivity.this);

            alert.setTitle(R.string.MOBILE_SEARCH_TEXT);

            final EditText input = new EditText(TvActivity.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // The same string resource labels the Search button; any colon in it is removed for
            // the hint.
            input.setHint(getResources().getString(R.string.MOBILE_SEARCH_SEARCH).replace(":", ""));
            input.setText(selectRoomFragment.filterQuery);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // setMargins takes pixels, so the field has 40 px of space on the left and right
            // inside the dialog.
            params.setMargins(40, 0, 40, 0);
            input.setLayoutParams(params);
            alert.setView(input);


            alert.setPositiveButton(R.string.MOBILE_SEARCH_SEARCH, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    logger.error("TvActivity - onSearchClick - text = " + input.getText().toString());
                    selectRoomFragment.filterQuery = input.getText().toString();
                    filterRoom(selectRoomFragment.filterQuery);

                }
            });

            alert.setNegativeButton(R.string.MOBILE_SEARCH_CANCEL,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            alert.show();
            input.setLayoutParams(params);
        }
        catch(Exception e) {
            logger.error("TvActivity - onSearchClick - exception = " + e.toString());
        }
    }

    void filterRoom(final String query)
    {
        try {
            if (query.contains(".")) { //ip address given
                // If getByName throws for text it cannot resolve, control goes to the catch below,
                // which reports the invalid-IP error.
                final InetAddress destination = InetAddress.getByName(query);

                // Set on the calling thread before the worker starts, so any refresh made during
                // the search sees the SEARCHING phase.
                status.discoverByIPPhase = Settings.DiscoverByIPPhase.SEARCHING;

                new Thread(new Runnable() {
                    public void run() {
                        networkCommunication.discoverByIP(destination);
                        networkCommunication.currentToBeShownRoomsMutex.lock();
                        try {
                            status.selectRoomFilter = query;

                            if (networkCommunication.currentToBeShownRooms.isEmpty()) {
                                status.roomSearchError = R.string.MOBILE_TEXT_NOHUB;
                            }
                        } finally {
                            networkCommunication.currentToBeShownRoomsMutex.unlock();
                        }
                        status.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                                selectRoomFragment.updateFragmentUI();
                            }
                        });
                    }
                }).start();
            }
            else {

                // The list is refreshed once right away, before the filtering thread runs, and
                // again when the thread finishes.
                selectRoomFragment.updateFragmentUI();

                new Thread(new Runnable() {
                    public void run() {
                        networkCommunication.filterAlreadyDiscoveredRooms(query);
                        networkCommunication.currentToBeShownRoomsMutex.lock();
                        try {
                            status.selectRoomFilter = query;

                            if (networkCommunication.currentToBeShownRooms.isEmpty()) {
                                status.roomSearchError = R.string.MOBILE_TEXT_NOROOMS;
                            }
                        } finally {
                            networkCommunication.currentToBeShownRoomsMutex.unlock();
                        }
                        status.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                             status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                             selectRoomFragment.updateFragmentUI();
                            }
                        });
                    }
                }).start();
            }
        }
        catch(Exception e)
        {
            // A failure is shown through the same SEARCHING then POST_SEARCH sequence as a real
            // search: one refresh now, and a second posted through runOnUiThread from a new
            // thread.
            status.roomSearchError = R.string.MOBILE_TEXT_INVALIDIP;
            status.discoverByIPPhase = Settings.DiscoverByIPPhase.SEARCHING;

            selectRoomFragment.updateFragmentUI();
            new Thread(new Runnable() {
                public void run() {
                    status.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                         status.discoverByIPPhase = Settings.DiscoverByIPPhase.POST_SEARCH;
                         selectRoomFragment.updateFragmentUI();
                        }
                    });
                }
            }).start();
        }
    }

    // endregion hub topbar events
}
