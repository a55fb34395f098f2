/*
 * Loads the file into a Bitmap at a power-of-two reduction, then turns every pixel into one grey
 * byte in a row-major array of width times height; getRow copies one row out of that array and
 * getMatrix hands out the array itself.
 */
package com.belsalin.hbydt.zxing.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The grey levels of a picture file, for decoding a QR code from the album. Big pictures are read
 * at a reduced size (longest side at most MAX_SIDE).
 */
public final class RGBLuminanceSource extends LuminanceSource {
    private static final int MAX_SIDE = 1024;
    private final byte[] mLuminances;

    public RGBLuminanceSource(String path) throws FileNotFoundException {
        // The loader runs inside the this() call because the superclass needs the final width and
        // height before anything else.
        this(loadBitmap(path));
    }

    private RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        mLuminances = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // (r + 2g + b) / 4
            mLuminances[i] = (byte) ((((p >> 16) & 0xFF) + ((p >> 7) & 0x1FE) + (p & 0xFF)) >> 2);
        }
    }

    private static Bitmap loadBitmap(String path) throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: a 4000 by 3000 picture needs sample 4, since 4000 and 2000 exceed 1024 but 1000
        // does not, and is decoded at about 1000 by 750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException(path + " is no picture");
        }
        return bitmap;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(mLuminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return mLuminances;
    }
}
