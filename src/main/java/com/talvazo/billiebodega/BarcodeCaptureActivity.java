/*
 * Scans for one QR code with the back camera and returns it to the activity that started this one.
 * onCreate connects a QR-only BarcodeDetector to a CameraSource and shows a SurfaceView. The
 * view's callbacks start the camera once the surface exists and stop it when the surface goes
 * away, and onDestroy releases the camera. The detector sends each batch to receiveDetections,
 * which returns the first barcode as a parcelable "Barcode" extra with CommonStatusCodes.SUCCESS
 * and then finishes. If the camera can't start, the activity finishes without setting any result.
 */
package com.talvazo.billiebodega;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class BarcodeCaptureActivity extends AppCompatActivity implements Detector.Processor<Barcode> {

    /**
     * Built in onCreate, started and stopped by the surface callbacks and released in onDestroy,
     * so it must exist before the surface callback can fire.
     */
    private CameraSource cameraSource;

//------------------------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // Makes this activity the processor, so every batch of detections reaches
        // receiveDetections.
        barcodeDetector.setProcessor(this);

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .build();

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @SuppressLint("MissingPermission")
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Starting needs a live surface holder, which is why the camera starts here
                    // and not in onCreate.
                    cameraSource.start(holder);
                } catch (IOException | RuntimeException e) {
                    // No camera to scan with: end with no data
                    finish();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        });
        setContentView(preview);
    }

//------------------------------------------------------------------------------------------------------------//

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }

//------------------------------------------------------------------------------------------------------------//

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();

        if (barcodes.size() > 0) {
            // When one frame holds several codes, only the item at index 0 is returned.
            Barcode barcode = barcodes.valueAt(0);
            // Detections arrive off the UI thread and can keep coming while the activity closes.
            // The isFinishing check lets only the first batch that reaches the UI thread set the
            // result and finish.
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
                    finish();
                }
            });
        }
    }

//------------------------------------------------------------------------------------------------------------//

    @Override
    public void release() {
    }
}
