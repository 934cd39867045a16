/*
 * Vervanger voor ML Kit's BarcodeScanner (zie InputImage): decodeert QR-codes met ZXing. De
 * Task is al klaar als process terugkeert; listeners zonder Executor lopen, zoals bij ML Kit,
 * op de main thread.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner implements Closeable {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> codes = new ArrayList<>();
        // Alleen QR-codes: andere formaten kent deze vervanger niet.
        if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
            try {
                for (Result r : new QRCodeMultiReader().decodeMultiple(
                        new BinaryBitmap(new HybridBinarizer(image.luminance())))) {
                    codes.add(new Barcode(r.getText()));
                }
            } catch (ReaderException e) {
                // Geen (leesbare) QR-code in dit beeld.
            }
        }
        return Tasks.forResult(codes);
    }

    /**
     * Does nothing in this stub, whereas ML Kit's close releases the scanner's resources.
     */
    @Override
    public void close() {
    }
}
