/*
 * Encodes a string as a 400 by 400 pixel QR code bitmap with zxing's BarcodeEncoder; any encoding
 * exception yields null.
 */
package com.callatra.scala.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    public static Bitmap createQrCode(String content) {
        int width = 400;
        int height = 400;
        Map<EncodeHintType, String> hints = new HashMap<>();
        // The UTF-8 hint lets non-ASCII text be encoded as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        Bitmap bitmap = null;
        try {
            bitmap = barcodeEncoder.encodeBitmap(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (Exception e) {
        }
        return bitmap;
    }
}
