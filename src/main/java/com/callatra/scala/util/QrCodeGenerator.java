/*
 * Encodes text as a 400×400 pixel QR code bitmap.
 */
package com.callatra.scala.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.HashMap;
import java.util.Map;

public class QrCodeGenerator {

    public static Bitmap createQrCode(String content) {
        Map<EncodeHintType, String> hints = new HashMap<>();
        // The UTF-8 hint lets non-ASCII text encode correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BarcodeEncoder generator = new BarcodeEncoder();
        try {
            // Any encoding failure, such as content too long for a QR code, returns null, so
            // callers must check the result.
            return generator.encodeBitmap(content, BarcodeFormat.QR_CODE, 400, 400, hints);
        } catch (Exception e) {
            return null;
        }
    }

}
