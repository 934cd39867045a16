/*
 * Runs a live camera preview and feeds each frame to a QR-only barcode scanner until one frame
 * yields a code. The camera and the surface arrive independently: onStart opens the camera, after
 * the runtime permission if needed, and surfaceCreated stores the holder. Whichever of the two
 * comes second calls showPreview. Frames arrive in onPreviewFrame and are gated by busy, so only
 * one is decoded at a time. Any camera failure or refused permission shows a toast and finishes;
 * onStop releases the camera and onDestroy closes the scanner.
 */
package nl.callario.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.List;

/**
 * Scant een QR-code met de camera. De eerste gevonden code gaat als RESULT_OK met de ruwe tekst
 * in Intent.EXTRA_TEXT terug naar MainActivity; sluiten geeft RESULT_CANCELED.
 */
@SuppressWarnings("deprecation") // android.hardware.Camera: CameraX is hier niet beschikbaar.
public class ScanActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Limited to QR, so other barcode kinds in view are never returned as a result.
     */
    private final BarcodeScanner scanner = BarcodeScanning.getClient(
            new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    private Camera camera;
    private SurfaceHolder surface;
    // Er gaat maar één beeld tegelijk naar de scanner.
    private boolean busy;

    /**
     * Registered as a field initializer, before the activity is created, as
     * registerForActivityResult requires; the callback either opens the camera or closes the
     * screen with a toast.
     */
    private final ActivityResultLauncher<String> permission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    openCamera();
                } else {
                    fail(R.string.camera_denied);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setTitle(R.string.scanqr);
        // Because the callback is added here, surfaceCreated may run before or after onStart opens
        // the camera; both orders end in showPreview.
        findViewById(R.id.close).setOnClickListener(v -> finish());
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the background reopens the camera that onStop
        // released.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            permission.launch(Manifest.permission.CAMERA);
        }
    }

    private void openCamera() {
        // Returns early when a camera is already held, so a second call does not try to open it
        // again.
        if (camera != null) return;
        try {
            // Camera.open returns null when there is no back-facing camera; the next call then
            // throws a RuntimeException, which the catch turns into the camera error.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (surface != null) showPreview();
        } catch (RuntimeException e) {
            fail(R.string.camera_error);
        }
    }

    /** Het voorbeeld kan pas starten als de camera open is én het oppervlak bestaat. */
    private void showPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // If the surface cannot be attached or the preview cannot start, the screen is closed
            // with a toast instead of staying open without a preview.
            fail(R.string.camera_error);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (camera != null) showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the reference is dropped; the camera stays open until onStop, and a new surface
        // restarts the preview through surfaceCreated.
        surface = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames that arrive while a decode is pending are dropped, not queued, so at most one
        // scan is in flight.
        if (busy || data == null) return;
        busy = true;
        // The buffer is NV21 at the camera's current preview size, so the width and height must
        // come from the camera parameters, not from the view.
        Camera.Size size = cam.getParameters().getPreviewSize();
        scanner.process(InputImage.fromByteArray(data, size.width, size.height, 0,
                        InputImage.IMAGE_FORMAT_NV21))
                .addOnCompleteListener(t -> {
                    // A failed task is treated like an empty result: busy is cleared and the next
                    // frame is tried.
                    List<Barcode> codes = t.isSuccessful() ? t.getResult() : null;
                    if (codes == null || codes.isEmpty()) {
                        busy = false;
                        return;
                    }
                    // Only the first code's raw text is returned; when a frame holds several QR
                    // codes, the scanner's order decides which one that is.
                    setResult(RESULT_OK,
                            new Intent().putExtra(Intent.EXTRA_TEXT, codes.get(0).getRawValue()));
                    // busy stays true after a hit, so frames that still arrive before onStop
                    // releases the camera are ignored.
                    finish();
                });
    }

    private void fail(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (camera != null) {
            // The preview callback is cleared before release so that no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            // Setting the field to null lets openCamera open the camera again on the next onStart.
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is created once per instance, so it is closed only with the activity, not on
        // each stop.
        scanner.close();
    }
}
