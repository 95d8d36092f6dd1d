/*
 * Formats a byte count for display in 1024 steps, with two decimals from KB up. Any count from
 * 1073741824 up is shown in GB.
 */
package com.belrero.lib.file;

import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * 格式化文件大小, e.g. 512 gives "512B", 12646 gives "12.35KB", 1258291 gives "1.20MB".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
	}
}
