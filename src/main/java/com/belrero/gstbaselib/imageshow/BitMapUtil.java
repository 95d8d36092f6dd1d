/*
 * Turns Base64 text into a Bitmap by decoding it to bytes and then to an image. Malformed Base64
 * is logged and yields null.
 */
package com.belrero.gstbaselib.imageshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Base64 字符串与图片的转换
 */
public class BitMapUtil {

    /**
     * Base64 字符串转成图片，内容无法解码时返回 null
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            // BitmapFactory also returns null when the bytes are not an image it can read.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
