/*
 * Vervanger voor ML Kit (com.google.mlkit:vision-common): het echte pakket decodeert in native
 * Android-bibliotheken die hier niet draaien. Alleen wat de app aanroept; de pixels gaan als
 * helderheid naar ZXing.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final LuminanceSource source;

    private InputImage(LuminanceSource source) {
        this.source = source;
    }

    /** Leest een afbeelding (bijv. uit de fotokiezer). */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Geen afbeelding: " + uri);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new InputImage(new RGBLuminanceSource(w, h, pixels));
    }

    /** Een camerabeeld (NV21): de eerste width × height bytes zijn de helderheid. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotation,
                                           int format) {
        // The rotation and format arguments are ignored here: the first width × height bytes are
        // always read unrotated as the luminance plane, unlike ML Kit, which applies the rotation
        // and also accepts YV12 and YUV_420_888.
        return new InputImage(
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
    }

    /** Voor BarcodeScanner in dezelfde vervanger. */
    public LuminanceSource luminance() {
        return source;
    }
}
