/*
 * Tests QR input on both paths: a synthetic camera frame through ScanActivity and a picked PNG
 * through MainActivity. qr renders a code into ARGB pixels with ZXing. The frame test turns these
 * pixels into NV21 luminance and feeds them to the shadow camera. It then checks the result intent
 * and hands it to MainActivity as the scanner's result. pickPhoto writes a PNG, clicks the image
 * button and returns the file as the picker's result; the three photo tests check the dialog that
 * follows.
 */
package nl.callario.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
public class ScanTest extends AppTest {
    /**
     * MainActivity treats this link as an enrollment code for example.org, as the assertions on
     * enroll_question show.
     */
    private static final String CODE = "https://example.org/wp-json/tblid/v2/e?t="
            + "0123456789abcdef0123456789abcdef0123456789abcdef";

    /** De QR-code van text als w × h pixels, zwart op wit. */
    private static int[] qr(String text, int w, int h) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        // Row-major order: pixel i sits at column i % w and row i / w; for example, with w = 300,
        // i = 601 is column 1 of row 2.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = m.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
        }
        return pixels;
    }

    @Test
    public void aCameraFrameWithACodeGoesBackToTheMainScreen() throws Exception {
        // Granting the permission up front makes onStart open the camera directly instead of
        // asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scan.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // surfaceCreated is called by hand on every registered callback, including ScanActivity,
        // which starts the preview.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);

        // Reads the private camera field by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: eerst de helderheid per pixel, dan de kleur (hier grijs).
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Example: a 640 × 480 preview gives 307200 luminance bytes followed by 153600 chroma
        // bytes; the loop below overwrites only the luminance part.
        Arrays.fill(frame, (byte) 128);
        int[] pixels = qr(CODE, size.width, size.height);
        for (int i = 0; i < pixels.length; i++) {
            // Black becomes luminance 0 and white becomes 255; the cast turns 255 into the byte
            // -1, which NV21 reads as unsigned.
            frame[i] = (byte) (pixels[i] == Color.BLACK ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner's listener runs on the main looper, which must be idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(CODE, result.getStringExtra(Intent.EXTRA_TEXT));

        // The second half checks MainActivity's side: the scan button launches ScanActivity for a
        // result, and feeding back the intent from above leads to the enrollment question.
        MainActivity main = start(null);
        main.findViewById(R.id.scan).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(text(R.string.enroll_question, "example.org"), message());
    }

    @Test
    public void aRefusedCameraPermissionClosesTheScanner() {
        // Without a granted permission, onStart requests it, and Robolectric records the request
        // instead of showing a dialog.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Delivering a denial through onRequestPermissionsResult reaches the launcher's callback,
        // which shows the toast and finishes.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.camera_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    /** Kiest in de fotokiezer een PNG met de QR-code van text, of zonder QR-code. */
    private static void pickPhoto(String text) throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        // setPixels with stride 300 copies all 300 rows; without text the image stays plain white.
        if (text != null) photo.setPixels(qr(text, 300, 300), 0, 300, 0, 0, 300, 300);
        File file = File.createTempFile("foto", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the pixels.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = start(null);
        main.findViewById(R.id.from_image).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The image button must use the system photo picker action.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // Returns the file's URI as the picked image, which MainActivity then searches for a QR
        // code.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPhotoWithATblidCodeStartsItsFlow() throws Exception {
        pickPhoto(CODE);
        assertEquals(text(R.string.enroll_question, "example.org"), message());
    }

    @Test
    public void aPhotoWithoutQrCode() throws Exception {
        pickPhoto(null);
        assertEquals(text(R.string.no_qr_in_image), message());
    }

    @Test
    public void aPhotoWhoseOnlyQrCodeIsNoTblidCode() throws Exception {
        // A readable QR code that is not a TBLiD link is refused with the same message as a bad
        // link.
        pickPhoto("https://example.org/");
        assertEquals(text(R.string.not_tblid), message());
    }
}
