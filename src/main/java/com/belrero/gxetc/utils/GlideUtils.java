/*
 * Decodes an image file in two passes: first the bounds only, then a scaled decode.
 */
package com.belrero.gxetc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 图片解码工具（同步，在调用线程上执行）
 */
public class GlideUtils {

    /**
     * 按目标宽度采样解码图片文件：inSampleSize 取2的幂，使解码后的宽度不小于 reqWidth。
     * 文件无法解码时返回 null。
     */
    public static Bitmap decodeFile(File f, int reqWidth) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(f);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sampleSize = 1;
        // Doubles while the halved width still reaches reqWidth; for example, outWidth 4000 and
        // reqWidth 1000 give 4, so the result is 1000 wide. A reqWidth of 0 or less keeps the full
        // size.
        while (reqWidth > 0 && options.outWidth / (sampleSize * 2) >= reqWidth) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        in = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
