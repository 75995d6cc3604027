/*
 * Checks how TransmissionParameters reads "resolution, frame rate, bit rate" text, clamps values,
 * fits a screen, survives a Parcel and rejects bad input.
 */
package si.ralvelix.hhone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransmissionParametersTest {

    @Test
    public void parsesClampsFitsAndParcels() {
        TransmissionParameters parameters = new TransmissionParameters("7 20p, 240, 100");
        // The space inside "7 20p" is expected to be ignored, giving 720p. Frame rate 240 is cut
        // to 100, and bit rate 100 is raised to 500.
        assertEquals("TransmissionParameters{mWidth=1280, mHeight=720, mFrameRate=100, mBitRate=500}", parameters.toString());
        // Here 4k gives 1080p, frame rate 0 becomes 1, and bit rate 90000 becomes 30000.
        assertEquals("TransmissionParameters{mWidth=1920, mHeight=1080, mFrameRate=1, mBitRate=30000}",
                new TransmissionParameters("4k", 0, 90000).toString());

        TransmissionParameters fitted = parameters.fitScreen(1080, 2400);
        assertEquals(1280, fitted.getWidth());
        // The 1280 width is kept, and the height follows the screen's 2400:1080 ratio: 1280 × 1080
        // / 2400 = 576.
        assertEquals(576, fitted.getHeight());
        assertEquals(640, new TransmissionParameters("720p, 30, 4000").fitScreen(640, 360).getWidth());

        Parcel parcel = Parcel.obtain();
        parameters.writeToParcel(parcel, 0);
        // Rewinding lets createFromParcel read from the first written field.
        parcel.setDataPosition(0);
        assertEquals(parameters.toString(), TransmissionParameters.CREATOR.createFromParcel(parcel).toString());
    }

    @Test
    public void rejectsMalformedInput() {
        assertThrows(IllegalArgumentException.class, () -> new TransmissionParameters("720p,30,"));
        assertThrows(NumberFormatException.class, () -> new TransmissionParameters("720p, fast, 4000"));
        assertThrows(IllegalArgumentException.class, () -> new TransmissionParameters(0, 720, 30, 4000));
        assertThrows(IllegalArgumentException.class, () -> new TransmissionParameters("720p, 30, 4000").fitScreen(0, 720));
    }
}
