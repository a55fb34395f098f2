package com.belsalin.hbydt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code picture. With style 0 the modules are black on white; with a drawable id the
 * dark modules show that picture, darkened by half so the code stays readable.
 */
public final class QRStyle {
    private static final int SIZE = 600;

    private QRStyle() {
    }

    /**
     * Returns a mutable bitmap, or null when content is null or too long for a QR code.
     */
    public static Bitmap getStyleCode(Context context, String content, int styleResId) {
        if (content == null) {
            return null;
        }
        BitMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] style = null;
        if (styleResId != 0) {
            Bitmap picture = BitmapFactory.decodeResource(context.getResources(), styleResId);
            if (picture != null) {
                style = new int[width * height];
                Bitmap.createScaledBitmap(picture, width, height, true).getPixels(style, 0, width, 0, 0, width, height);
            }
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (!matrix.get(x, y)) {
                    pixels[i] = 0xFFFFFFFF;
                } else {
                    pixels[i] = style == null ? 0xFF000000 : ((style[i] >> 1) & 0x7F7F7F) | 0xFF000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
