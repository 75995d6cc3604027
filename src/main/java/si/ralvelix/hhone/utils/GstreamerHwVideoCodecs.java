/*
 * Looks up the device's hardware video codecs and turns the first one that fits into a GStreamer
 * element name, keeping the caller's current element when none fits; printCodecs only logs every
 * codec the device lists.
 */
package si.ralvelix.hhone.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the device's hardware codecs for the GStreamer pipelines. GStreamer's androidmedia plugin
 * names each codec's element after the codec: "amcviddec-" or "amcvidenc-" and the codec name in
 * lower case without its punctuation.
 */
public class GstreamerHwVideoCodecs {

    private static final String TAG = "GstreamerHwVideoCodecs";
    private static final Logger logger = LoggerFactory.getLogger(TAG);

    public static void printCodecs() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            logger.info(LogUtilsKt.buildLog(TAG, String.format("%s; encoder = %s; hardware = %s; types = %s", info.getName(), info.isEncoder(), info.isHardwareAccelerated(), Arrays.toString(info.getSupportedTypes()))));
        }
    }

    public static String getEncoder(String mimeType, String current) {
        return findHardwareCodec(mimeType, true, current);
    }

    public static String getDecoder(String mimeType, String current) {
        return findHardwareCodec(mimeType, false, current);
    }

    /**
     * Takes the first hardware codec in list order whose direction matches and that supports the
     * MIME type, compared ignoring case. As a decoder, "OMX.vendor.video.decoder.avc" becomes
     * "amcviddec-omxvendorvideodecoderavc": the name is lowercased, then every character outside
     * a-z and 0-9 is removed.
     */
    private static String findHardwareCodec(String mimeType, boolean encoder, String current) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder || !info.isHardwareAccelerated()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return (encoder ? "amcvidenc-" : "amcviddec-") + info.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                }
            }
        }
        // With no match the caller's element stays, for example the software H.264 decoder.
        return current;
    }
}
