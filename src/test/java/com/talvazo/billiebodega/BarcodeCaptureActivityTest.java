/*
 * Checks under Robolectric that a batch of detections makes the scanner finish with SUCCESS and a
 * "Barcode" extra carrying the scanned value unchanged, the same extra MainActivityTest passes
 * back to MainActivity.
 */
package com.talvazo.billiebodega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.SparseArray;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    @Test
    public void aDetectedCodeIsReturnedAsTheCallerReadsIt() {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        Barcode barcode = new Barcode();
        barcode.displayValue = "token-42";
        SparseArray<Barcode> barcodes = new SparseArray<>();
        barcodes.append(0, barcode);

        // The test runs on the main thread, so runOnUiThread executes the result step at once and
        // the assertions can follow without idling the looper.
        scanner.receiveDetections(new Detector.Detections<>(barcodes, new Frame.Metadata(), true));

        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        Barcode returned = shadowOf(scanner).getResultIntent().getParcelableExtra("Barcode");
        assertEquals("token-42", returned.displayValue);
    }
}
