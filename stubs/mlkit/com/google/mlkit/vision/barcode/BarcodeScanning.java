/* Vervanger voor ML Kit's BarcodeScanning (zie InputImage): alleen wat de app aanroept. */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
