/*
 * Holds one lazily created instance of app-wide state that the activity, the fragments and the
 * network code read and write directly through public fields. Fields written from other threads
 * are volatile, so one thread's write is seen by the next read on another thread; the starred set
 * is a synchronized set instead. The codec fields start as GStreamer software element names and
 * may be replaced with hardware ones. The device name is cut to its maximum length when it is set,
 * so the maximum must be set first.
 */
package si.ralvelix.hhone.singleton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.schedulers.Schedulers;

import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.Settings;
import ws.wamp.jawampa.WampClient;

/**
 * The state that the activity, the fragments and the network code share.
 */
public class Status {

    public static final int PASS_CODE_LENGTH = 4;

    private static Status instance;

    /**
     * Synchronized so that two threads calling at the same time still get the same instance.
     */
    public static synchronized Status getInstance() {
        if (instance == null) instance = new Status();
        return instance;
    }

    public volatile Context currentContext;
    public volatile Activity currentActivity;
    public volatile boolean isUserInCall;
    public boolean isFormFactorPhone;
    public Typeface font, fontLight, fontRegular, fontBold;

    // settings
    public boolean launchOnBoot, launchAtWakeUp, isHardwareDecoderDisabledFromUser, forceHdStxResolution;
    public boolean enableReservedRoom, privateRoomEnterAtLaunch;
    public String reservedRoomCode = "";
    /**
     * Integer.MAX_VALUE keeps setDeviceName from cutting anything until a real maximum is set.
     */
    private int maxDeviceNameLength = Integer.MAX_VALUE;
    private String deviceName = "";

    // codecs: the software elements, unless the device has hardware ones
    public static final String H264_SOFTWARE_DECODER = "avdec_h264";
    public String H264Encoder = "x264enc", H264Decoder = H264_SOFTWARE_DECODER, VP8Encoder = "vp8enc", VP8Decoder = "vp8dec";

    // room list
    public volatile String selectRoomFilter = "";
    public volatile int roomSearchError;
    public volatile Settings.DiscoverByIPPhase discoverByIPPhase = Settings.DiscoverByIPPhase.IDLE;
    public final Set<String> starredRooms = Collections.synchronizedSet(new HashSet<String>());

    // connection
    public volatile WampClient wampClient;
    /**
     * A single thread serves this scheduler, so work scheduled on it runs one task at a time, in
     * the order it was queued.
     */
    public final Scheduler applicationScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    public volatile boolean amIConnected, amIConnecting, isFirstConnectionAttempt;
    public volatile String selectedHubUid;
    public volatile String passCode = "";
    public volatile String sessionID = "", roomName = "", roomRealm = "", hubIP = "", welcomeScreenUrl = "";
    public volatile Map<String, PresenterInfo> presenters = Collections.emptyMap();
    public volatile String receivingPresenterSessionId = "";
    public volatile boolean wasPresenterPaused;

    private Status() {
    }

    public void setMaxDeviceNameLength(int maxDeviceNameLength) {
        this.maxDeviceNameLength = maxDeviceNameLength;
    }

    public void setDeviceName(String deviceName) {
        // The cut happens only here, so a later setMaxDeviceNameLength leaves the stored name as
        // it is; with a maximum of 32, a 41-character name keeps its first 32 characters.
        this.deviceName = deviceName.length() > maxDeviceNameLength ? deviceName.substring(0, maxDeviceNameLength) : deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The entered pass code once it has its full length, else null. */
    public String getPassCodeAtFullLength() {
        // Read once into a local so the length check and the returned value see the same string
        // even if another thread changes passCode meanwhile; "1234" comes back as it is, "12"
        // gives null.
        String code = passCode;
        return code != null && code.length() == PASS_CODE_LENGTH ? code : null;
    }

    public boolean isMe(String id) {
        return sessionID.equals(id);
    }
}
