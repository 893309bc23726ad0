/*
 * Renders text as a square QR code bitmap of size by size pixels using the ZXing encoder, and
 * returns null when encoding fails with a WriterException.
 */
package me.welrotix.business;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * 二维码生成工具类
 */
public class QrCodeUtil {

    public static Bitmap generate(String content, int size) {
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            return encoder.encodeBitmap(content, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException e) {
            return null;
        }
    }
}
