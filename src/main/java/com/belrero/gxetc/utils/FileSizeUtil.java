/*
 * Reads a file's byte count and formats sizes below 2 MB, with an empty string marking larger
 * files.
 */
package com.belrero.gxetc.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小工具
 */
public class FileSizeUtil {

    private static final long SIZE_2MB = 2 * 1024 * 1024;

    /**
     * 文件大小（字节），文件不存在时为0
     */
    public static long getFileSize(File file) {
        // A missing file counts as 0, which formats as "0B".
        return file.exists() ? file.length() : 0;
    }

    /**
     * 小于2MB时返回格式化的大小（如 "512.00KB"），大于等于2MB时返回 ""，调用方据此决定是否压缩
     */
    public static String formatFileSizeUnder2MB(long size) {
        if (size >= SIZE_2MB) {
            return "";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // Example: 1536 gives "1.50KB", 1048576 gives "1.00MB", and 2097152 gives "".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        }
        return df.format(size / (1024d * 1024d)) + "MB";
    }
}
