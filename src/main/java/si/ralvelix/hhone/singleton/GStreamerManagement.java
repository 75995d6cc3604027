/*
 * Builds GStreamer pipeline descriptions from Status and hands them to GStreamerStandIn by
 * pipeline number, tracking each pipeline's state in volatile fields. Video and audio come by RTSP
 * from status.hubIP for the session in status.receivingPresenterSessionId. After a failed start,
 * the _Fail methods retry on the calling thread and give up with a toast event posted on the bus.
 * The reference count and the static instance change only inside static synchronized methods, so
 * they are guarded by the class lock.
 */
package si.ralvelix.hhone.singleton;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import gstreamer.GStreamerStandIn;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.utils.LogUtilsKt;

/**
 * Drives the GStreamer pipelines: the presenter's video and sound received from the hub, and the
 * sending pipeline. The native side is the GStreamer stand-in. One instance is shared; each
 * getInstance and refInstance is matched by an unrefInstance, and the last one finalizes the
 * native side and drops the instance.
 */
public class GStreamerManagement {

    public enum PipelineState {
        UNINITIALIZED,
        READY,
        PAUSED,
        PLAYING
    }

    private static final String TAG = "GStreamerManagement";
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    /**
     * Pipeline numbers passed to GStreamerStandIn's start, stop and setWatchdogTimeout.
     */
    public static final int SENDING_PIPELINE = 0, VIDEO_PIPELINE = 1, AUDIO_PIPELINE = 2;
    public static final int RTSP_PORT = 8554;
    private static final int MAX_CONSECUTIVE_FAILS = 3;
    /**
     * Milliseconds slept before each retry.
     */
    private static final long RETRY_DELAY = 500;

    /** Keep two starts of the same pipeline from running at once. */
    public static final ReentrantLock showPresenterMirrorMutex = new ReentrantLock();
    public static final ReentrantLock listenPresenterMirrorMutex = new ReentrantLock();

    private static GStreamerManagement instance;
    private int references;

    private final Context context;
    private final Status status = Status.getInstance();
    public volatile int showPresenterMirrorConsecutiveFailsCounter, listenPresenterMirrorConsecutiveFailsCounter;
    public volatile PipelineState mirrorSendingPipelineState = PipelineState.UNINITIALIZED;
    public volatile PipelineState mirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
    public volatile PipelineState audioMirrorReceivingPipelineState = PipelineState.UNINITIALIZED;

    private GStreamerManagement(Context context) {
        this.context = context;
    }

    public static synchronized GStreamerManagement getInstance(Context context) {
        // Only the application context is kept, so the shared instance holds no activity.
        if (instance == null) instance = new GStreamerManagement(context.getApplicationContext());
        instance.references++;
        return instance;
    }

    public static synchronized void refInstance(GStreamerManagement gStreamerManagement) {
        gStreamerManagement.references++;
    }

    /**
     * Each call drops one reference; at zero the native side is finalized and the static instance
     * is cleared, so the next getInstance builds a new one.
     */
    public static synchronized void unrefInstance(GStreamerManagement gStreamerManagement) {
        if (--gStreamerManagement.references == 0) {
            logger.info(LogUtilsKt.buildLog(TAG, "unrefInstance - last reference, nativeFinalize"));
            GStreamerStandIn.nativeFinalize();
            if (instance == gStreamerManagement) instance = null;
        }
    }

    // region presenter video

    public boolean showPresenterMirror_Start() {
        // The user setting forces the software decoder; otherwise the decoder in
        // status.H264Decoder is used.
        String decoder = status.isHardwareDecoderDisabledFromUser ? Status.H264_SOFTWARE_DECODER : status.H264Decoder;
        boolean started = GStreamerStandIn.start(VIDEO_PIPELINE, String.format(Locale.ROOT,
                "rtspsrc location=rtsp://%s:%d/%s latency=0 ! rtph264depay ! h264parse ! %s ! autovideosink",
                status.hubIP, RTSP_PORT, status.receivingPresenterSessionId, decoder));
        // The state becomes PLAYING only if start reported success.
        mirrorReceivingPipelineState = started ? PipelineState.PLAYING : PipelineState.UNINITIALIZED;
        return started;
    }

    public void showPresenterMirror_Stop() {
        GStreamerStandIn.stop(VIDEO_PIPELINE);
        // The state is reset even when no pipeline was running.
        mirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
    }

    /** Tries again after a failed start, and gives up with a message after a few failures in a row. */
    public void showPresenterMirror_Fail() {
        // Counting from 0, the loop retries at counts 1 and 2 and gives up at 3. Nothing in this
        // class resets the counter, so once it has reached the limit, a later failure gives up
        // without a retry.
        while (++showPresenterMirrorConsecutiveFailsCounter < MAX_CONSECUTIVE_FAILS) {
            // A successful retry returns at once and leaves the counter where it stands.
            if (retried(this::showPresenterMirror_Start)) return;
        }
        giveUp(R.string.PLAYER_VIDEO_FAILED);
    }

    // endregion

    // region presenter sound

    public boolean listenPresenterMirror_Start() {
        boolean started = GStreamerStandIn.start(AUDIO_PIPELINE, String.format(Locale.ROOT,
                "rtspsrc location=rtsp://%s:%d/%s/audio latency=0 ! rtpopusdepay ! opusdec ! audioconvert ! autoaudiosink",
                status.hubIP, RTSP_PORT, status.receivingPresenterSessionId));
        audioMirrorReceivingPipelineState = started ? PipelineState.PLAYING : PipelineState.UNINITIALIZED;
        return started;
    }

    public void listenPresenterMirror_Stop() {
        GStreamerStandIn.stop(AUDIO_PIPELINE);
        audioMirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
    }

    public void listenPresenterMirror_Fail() {
        // Counts as the video retries do, on its own counter.
        while (++listenPresenterMirrorConsecutiveFailsCounter < MAX_CONSECUTIVE_FAILS) {
            if (retried(this::listenPresenterMirror_Start)) return;
        }
        giveUp(R.string.PLAYER_AUDIO_FAILED);
    }

    // endregion

    private boolean retried(BooleanSupplier start) {
        logger.warn(LogUtilsKt.buildLog(TAG, "start failed, trying again"));
        // Sleeps on the calling thread, so each retry blocks the _Fail caller for 500 ms before it
        // starts again.
        SystemClock.sleep(RETRY_DELAY);
        return start.getAsBoolean();
    }

    private void giveUp(int message) {
        logger.error(LogUtilsKt.buildLog(TAG, "start failed " + MAX_CONSECUTIVE_FAILS + " times, giving up"));
        // message is a string resource id, resolved through the application context.
        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.SHOW_TOAST_MESSAGE, context.getString(message)));
    }

    /** Stops the sending pipeline where there is one. */
    public void presenterRelease() {
        // The stop is called only when the sending state shows that a pipeline was set up.
        if (mirrorSendingPipelineState != PipelineState.UNINITIALIZED) {
            GStreamerStandIn.stop(SENDING_PIPELINE);
            mirrorSendingPipelineState = PipelineState.UNINITIALIZED;
        }
    }

    public void nativeSetWatchdogTimeout(int pipeline, int seconds) {
        // Passes straight through to GStreamerStandIn; pipeline is one of the three numbers above.
        GStreamerStandIn.setWatchdogTimeout(pipeline, seconds);
    }
}
