/*
 * Holds video stream settings (width, height, frame rate and bit rate) and checks each one as it
 * is set. Sizes below 1 throw, while frame and bit rates are clamped into fixed ranges and an
 * error is logged. The public constructors take a resolution label looked up in RESOLUTION_MAP, a
 * comma-separated string of label, frame rate and bit rate, or explicit sizes, and each one goes
 * through the same setters. fitScreen derives a new instance shaped to a device's aspect ratio.
 * The Parcelable members write and read the four ints in one fixed order.
 */
package si.ralvelix.hhone.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionParameters implements Parcelable {

    public static final int BPP = 4;
    private static final String DEFAULT_RESOLUTION = "1080p";
    /**
     * These are inclusive bounds; setFrameRate and setBitRate clamp values to them rather than
     * throwing.
     */
    private static final int MAX_FRAME_RATE = 100;
    private static final int MIN_FRAME_RATE = 1;
    private static final int MAX_BIT_RATE = 30000;
    private static final int MIN_BIT_RATE = 500;
    private static final String TAG = "TransmissionParameters";
    private static final Logger logger = LoggerFactory.getLogger(TAG);


    /**
     * Parcel uses this to rebuild instances through the private Parcel constructor.
     */
    public static final Creator<TransmissionParameters> CREATOR = new Creator<TransmissionParameters>() {
        @Override
        public TransmissionParameters createFromParcel(Parcel in) {
            return new TransmissionParameters(in);
        }

        @Override
        public TransmissionParameters[] newArray(int size) {
            return new TransmissionParameters[size];
        }
    };

    private int mWidth;

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        if (width < 1) {
            throw new IllegalArgumentException(String.format("width must be > 0, got %s", width));
        }
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        if (height < 1) {
            throw new IllegalArgumentException(String.format("height must be > 0, got %s", height));
        }
        mHeight = height;
    }

    private int mHeight;
    private int mFrameRate;

    public int getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(int frameRate) {
        String TAG = LogUtilsKt.appendTag(TransmissionParameters.TAG, "setFrameRate");
        // Out-of-range values are clamped, not rejected: 0 becomes 1 and 150 becomes 100, each
        // with an error logged.
        if (MIN_FRAME_RATE <= frameRate && frameRate <= MAX_FRAME_RATE) {
            mFrameRate = frameRate;
        } else if (frameRate < MIN_FRAME_RATE) {
            logger.error(LogUtilsKt.buildLog(TAG, String.format("frameRate %s is less than %s; setting %s", frameRate, MIN_FRAME_RATE, MIN_FRAME_RATE)));
            mFrameRate = MIN_FRAME_RATE;
        } else {
            logger.error(LogUtilsKt.buildLog(TAG, String.format("frameRate %s is greater than %s; setting %s", frameRate, MAX_FRAME_RATE, MAX_FRAME_RATE)));
            mFrameRate = MAX_FRAME_RATE;
        }
    }

    public int getBitRate() {
        return mBitRate;
    }

    public void setBitRate(int bitRate) {
        String TAG = LogUtilsKt.appendTag(TransmissionParameters.TAG, "setBitRate");
        // Clamps the same way as frame rate: 200 becomes 500 and 40000 becomes 30000.
        if (MIN_BIT_RATE <= bitRate && bitRate <= MAX_BIT_RATE) {
            mBitRate = bitRate;
        } else if (bitRate < MIN_BIT_RATE) {
            logger.error(LogUtilsKt.buildLog(TAG, String.format("bitRate %s is less than %s; setting %s", bitRate, MIN_BIT_RATE, MIN_BIT_RATE)));
            mBitRate = MIN_BIT_RATE;
        } else {
            logger.error(LogUtilsKt.buildLog(TAG, String.format("bitRate %s is greater than %s; setting %s", bitRate, MAX_BIT_RATE, MAX_BIT_RATE)));
            mBitRate = MAX_BIT_RATE;
        }
    }

    private int mBitRate;

    /**
     * An unknown label does not throw; setResolution logs it and uses 1080p (1920x1080) instead.
     */
    public TransmissionParameters(String resolution, int frameRate, int bitRate) {
        setResolution(resolution);
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    public TransmissionParameters(String params) {
        // split drops trailing empty fields, so "720p,30," yields two parts and throws here. A
        // rate that is not a number throws NumberFormatException from parseInt.
        String[] split = params.split(",");
        if (split.length != 3) {
            throw new IllegalArgumentException(String.format("needs 3 params, but got %s", split.length));
        }
        for (int i = 0; i < split.length; i++) {
            // Removes all whitespace, so " 720p , 30 , 4000" becomes 1280x720 at frame rate 30 and
            // bit rate 4000.
            split[i] = cleanString(split[i]);
        }

        String resolution = split[0];
        int frameRate = Integer.parseInt(split[1]);
        int bitRate = Integer.parseInt(split[2]);

        setResolution(resolution);
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    public TransmissionParameters(int width, int height, int frameRate, int bitRate) {
        setWidth(width);
        setHeight(height);
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    @Override
    public String toString() {
        return "TransmissionParameters{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mFrameRate=" + mFrameRate +
                ", mBitRate=" + mBitRate +
                '}';
    }

    /**
     * Returns a new instance with the same rates and leaves this one unchanged. The device is
     * taken in landscape by swapping its sides so that width is the larger one. A device size
     * below 1 throws.
     */
    public TransmissionParameters fitScreen(int deviceWidth, int deviceHeight) {
        if (deviceWidth < 1) {
            throw new IllegalArgumentException(String.format("deviceWidth must be > 0, got %s", deviceWidth));
        }
        if (deviceHeight < 1) {
            throw new IllegalArgumentException(String.format("deviceHeight must be > 0, got %s", deviceHeight));
        }

        if (deviceWidth < deviceHeight) {
            int tmp = deviceWidth;
            deviceWidth = deviceHeight;
            deviceHeight = tmp;
        }

        // If the device fits within the current size on both sides, its landscape size is used as
        // it is, with no rounding; for example, 720x1280 against 1920x1080 gives 1280x720.
        if ((deviceWidth > getWidth()) || (deviceHeight > getHeight())) {
            double deviceRatio = (double) deviceWidth / deviceHeight;
            double resolutionRatio = (double) getWidth() / getHeight();
            // The side that binds keeps its current value, rounded down to a multiple of 32. The
            // other side is derived from the device ratio and rounded down too, so the result fits
            // inside the current size. Example: 1920x1080 with a 1080x2160 device (ratio 2.0)
            // keeps width 1920 and derives 1920/2 = 960, giving 1920x960. A 1600x2400 device
            // (ratio 1.5) takes the else branch: height 1080 becomes 1056, and 1056*1.5 = 1584
            // becomes 1568.
            if (resolutionRatio <= deviceRatio) {
                deviceWidth = makeMultipleOf32(getWidth());
                deviceHeight = makeMultipleOf32((int) Math.floor(deviceWidth / deviceRatio));
            } else {
                deviceHeight = makeMultipleOf32(getHeight());
                deviceWidth = makeMultipleOf32((int) Math.floor(deviceHeight * deviceRatio));
            }
        }

        return new TransmissionParameters(deviceWidth, deviceHeight, getFrameRate(), getBitRate());
    }

    public int getMaxDimension() {
        return Math.max(getWidth(), getHeight());
    }

    public int getMinDimension() {
        return Math.min(getWidth(), getHeight());
    }

    public TransmissionParameters copy() {
        return new TransmissionParameters(mWidth, mHeight, mFrameRate, mBitRate);
    }

    private void setResolution(String resolution) {
        String TAG = LogUtilsKt.appendTag(TransmissionParameters.TAG, "setResolution");
        // The label must match a key exactly. A missing default is checked again here because the
        // static block only logs a warning.
        Pair<Integer, Integer> wh = RESOLUTION_MAP.get(resolution);
        if (wh == null) {
            logger.error(LogUtilsKt.buildLog(TAG, String.format("%s is not a valid resolution; possible values are %s; setting resolution to %s", resolution, RESOLUTION_MAP.keySet(), DEFAULT_RESOLUTION)));
            wh = RESOLUTION_MAP.get(DEFAULT_RESOLUTION);
            if (wh == null) {
                throw new RuntimeException(LogUtilsKt.buildLog(TAG, String.format("DEFAULT_RESOLUTION %s in not in resolutions %s", DEFAULT_RESOLUTION, RESOLUTION_MAP.keySet())));
            }
        }
        setWidth(wh.first);
        setHeight(wh.second);
    }

    private String cleanString(String param) {
        return param.replaceAll("\\s+", "");
    }

    private static final Map<String, Pair<Integer, Integer>> RESOLUTION_MAP = new HashMap<String, Pair<Integer, Integer>>();

    static {
        RESOLUTION_MAP.put("360p", new Pair<Integer, Integer>(640, 360));
        RESOLUTION_MAP.put("480p", new Pair<Integer, Integer>(864, 480));
        RESOLUTION_MAP.put("540p", new Pair<Integer, Integer>(960, 540));
        RESOLUTION_MAP.put("720p", new Pair<Integer, Integer>(1280, 720));
        RESOLUTION_MAP.put("1080p", new Pair<Integer, Integer>(1920, 1080));
        RESOLUTION_MAP.put("2160p", new Pair<Integer, Integer>(3840, 2160));
        if (!RESOLUTION_MAP.containsKey(DEFAULT_RESOLUTION)) {
            logger.warn(LogUtilsKt.buildLog(TransmissionParameters.TAG, String.format("RESOLUTION_MAP does not contain" + "the DEFAULT_RESOLUTION %s; possible values are %s", DEFAULT_RESOLUTION, RESOLUTION_MAP.keySet())));
        }
    }

    /**
     * Rounds down: 1080 becomes 1056 and 1920 stays 1920. Any value below 32 becomes 0, which
     * makes the constructor called in fitScreen throw.
     */
    private int makeMultipleOf32(int n) {
        return n - (n % 32);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor; changing only one side
        // scrambles the fields.
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mFrameRate);
        dest.writeInt(mBitRate);
    }

    /**
     * Assigns the fields directly, so parcelled values skip the setter checks and clamping.
     */
    private TransmissionParameters(Parcel in) {
        mWidth = in.readInt();
        mHeight = in.readInt();
        mFrameRate = in.readInt();
        mBitRate = in.readInt();
    }
}
