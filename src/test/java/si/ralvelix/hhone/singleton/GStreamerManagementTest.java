/*
 * Exercises the GStreamerManagement singleton under Robolectric, with pipelines recorded by
 * GStreamerStandIn. One test drives the presenter-mirror start, retry and give-up through the
 * shared Status singleton, and catches the toast sent on the Otto bus. The other follows the
 * reference count to the point where the native side is finalized and a new instance is built.
 * Both tests change shared singletons, so each one undoes its references and settings at the end.
 */
package si.ralvelix.hhone.singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import gstreamer.GStreamerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInterfaceEvent;

@RunWith(RobolectricTestRunner.class)
public class GStreamerManagementTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Status status = Status.getInstance();
    private final List<String> toasts = new ArrayList<>();

    /**
     * Otto calls this for each UserInterfaceEvent posted while the test is registered, collecting
     * the toast texts.
     */
    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent uiEvt) {
        toasts.add(uiEvt.message);
    }

    @Test
    public void aFailedStartIsTriedAgainAndGivenUpAfterThreeFailures() throws Exception {
        GStreamerManagement gStreamerManagement = GStreamerManagement.getInstance(context);
        BusProvider.getInstance().register(this);
        try {
            status.hubIP = "127.0.0.1";
            status.receivingPresenterSessionId = "p1";
            status.isHardwareDecoderDisabledFromUser = false;
            status.H264Decoder = "";
            gStreamerManagement.showPresenterMirrorConsecutiveFailsCounter = 0;
            // With hardware decoding allowed and an empty H264Decoder, the start is expected to
            // fail.
            assertTrue(!gStreamerManagement.showPresenterMirror_Start());
            gStreamerManagement.showPresenterMirror_Fail();
            // One Fail call from a count of 0 ends at 3. So the retries run inside that call until
            // three failures in a row, then leave the pipeline UNINITIALIZED.
            assertEquals(3, gStreamerManagement.showPresenterMirrorConsecutiveFailsCounter);
            assertEquals(GStreamerManagement.PipelineState.UNINITIALIZED, gStreamerManagement.mirrorReceivingPipelineState);
            // Running the main looper's queued tasks delivers the toast event, which is a single
            // one for the give-up.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, toasts.size());

            // the software decoder, when the user turned hardware decoding off, lets the retry start
            status.isHardwareDecoderDisabledFromUser = true;
            gStreamerManagement.showPresenterMirrorConsecutiveFailsCounter = 0;
            gStreamerManagement.showPresenterMirror_Fail();
            assertEquals(1, gStreamerManagement.showPresenterMirrorConsecutiveFailsCounter);
            assertEquals(GStreamerManagement.PipelineState.PLAYING, gStreamerManagement.mirrorReceivingPipelineState);
            assertTrue(GStreamerStandIn.running().get(GStreamerManagement.VIDEO_PIPELINE).contains(" avdec_h264 "));
        } finally {
            BusProvider.getInstance().unregister(this);
            // Restores the Status decoder so the empty value doesn't reach other tests.
            status.H264Decoder = Status.H264_SOFTWARE_DECODER;
            gStreamerManagement.showPresenterMirror_Stop();
            GStreamerManagement.unrefInstance(gStreamerManagement);
        }
    }

    @Test
    public void theLastUnrefFinalizesTheNativeSide() {
        GStreamerManagement first = GStreamerManagement.getInstance(context);
        GStreamerManagement.refInstance(first);
        status.hubIP = "127.0.0.1";
        assertTrue(first.listenPresenterMirror_Start());
        GStreamerManagement.unrefInstance(first);
        // getInstance and refInstance each count as one reference, three in all, so the instance
        // survives the first unref.
        assertSame(first, GStreamerManagement.getInstance(context));
        GStreamerManagement.unrefInstance(first);
        assertEquals(1, GStreamerStandIn.running().size());
        GStreamerManagement.unrefInstance(first);
        // The third unref finalizes the native side, which in GStreamerStandIn clears every
        // running pipeline.
        assertTrue(GStreamerStandIn.running().isEmpty());
        GStreamerManagement second = GStreamerManagement.getInstance(context);
        assertNotSame(first, second);
        GStreamerManagement.unrefInstance(second);
    }
}
