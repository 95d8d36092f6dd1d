/*
 * Loads, shrinks and saves bitmaps as JPEG data using two methods. Quality stepping re-encodes at
 * lower JPEG quality until the bytes fit a kilobyte limit. Subsampling decodes only the bounds
 * first, then decodes again with an integer inSampleSize taken from the longer side. The
 * path-based and "Gen" methods chain these steps with a file write or storeImage, and can delete
 * the source afterwards. No state is kept between calls, and only compressImage recycles the
 * bitmap it is given.
 */
package com.belrero.gxetc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFactory {

	public Bitmap getBitmap(String uri) {
		// Decodes the whole file at full resolution (sample size 1) in RGB_565, which uses two
		// bytes per pixel and no alpha; decodeFile returns null when the path can't be decoded.
		BitmapFactory.Options opts = new BitmapFactory.Options();// 创建一个解析设置对象

		opts.inJustDecodeBounds = false;// 描述性解码以避免退货空
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inSampleSize = 1;// 2的倍数压缩
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(uri, opts);
	}

	/** Returns the file written under external storage, or null when it can't be written. */
	public static File compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;

		// The size test uses whole kilobytes, so 513,023 bytes truncates to 500 and stops the
		// loop. Each pass lowers quality by 10, so at most ten re-encodes reach quality 0.
		while (baos.toByteArray().length / 1024 > 500 && options > 0) { // 循环判断如果压缩后图片是否大于500kb,大于继续压缩
			baos.reset();// 重置ByteArrayOutputStream
			options -= 10;// 每次都减少10
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			int baosLength = baos.toByteArray().length;
		}

		// 以当前时间命名文件
		String imageName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		File file = new File(Environment.getExternalStorageDirectory(),
				imageName + ".png");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baos.toByteArray());
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// Both failure paths print the trace and return null instead of throwing.
				file = null;
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			file = null;
		}
		// The bitmap is recycled whether or not the write succeeded, so callers must not draw or
		// reuse it after this call.
		recycleBitmap(image);
		return file;
	}

	/**
	 * Null entries and already recycled bitmaps are skipped, so a bitmap can be passed twice; a
	 * null array is ignored.
	 */
	public static void recycleBitmap(Bitmap... bitmaps) {
		if (bitmaps == null) {
			return;
		}
		for (Bitmap bm : bitmaps) {
			if (null != bm && !bm.isRecycled()) {
				bm.recycle();
			}
		}
	}

	public void storeImage(Bitmap image, String pathName)
			throws FileNotFoundException {
		FileOutputStream out;

		// The stream is opened outside the try, so a bad path throws FileNotFoundException before
		// any encoding; the data is always JPEG at quality 100.
		out = new FileOutputStream(pathName);
		try {
			image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按照宽高比例动态压缩图片
	 *
	 * @param uri 图片路径
	 * @param newWidth 目标宽度
	 * @param newHeight 目标高度
	 * @return 压缩后的图片
	 */
	public Bitmap ratio(String uri, float newWidth, float newHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 设置 inJustDecodeBounds 为 true , 这样就不会真正的去解析图片 , 只是获取图片的头文件即可;
		options.inJustDecodeBounds = true;
		// 此时返回的bitmap为null
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The first pass fills only outWidth and outHeight; no pixel memory is allocated.
		Bitmap bitmap = BitmapFactory.decodeFile(uri, options);

		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		int h = options.outHeight;
		// 获取到的尺寸计算压缩比例
		int scale = 1;
		// Only the longer side is compared, and a square image is never subsampled. For 4000×3000
		// with newWidth 800 the factor is 4000/800 = 5. For 1000×600 it truncates to 1, so the
		// result can be larger than the target.
		if (w > h && w > newWidth) {
			// 如果宽度大一些，则根据宽度固定大小缩放
			scale = (int) (options.outWidth / newWidth);
		} else if (w < h && h > newHeight) {
			// 如果高度高的话根据高度固定大小缩放
			scale = (int) (options.outHeight / newHeight);
		}
		// The decoder may round the factor down to a power of two, so 5 acts as 4. The second
		// decode returns null if the file can't be read.
		options.inSampleSize = scale > 0 ? scale : 1;// 设置压缩比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(uri, options);

		return bitmap;
	}

	public Bitmap ratio(Bitmap bitmap, float newWidth, float newHeight) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

		// Above 1024 KB the bitmap is re-encoded once at quality 50, with no further loop.
		if (baos.toByteArray().length / 1024 > 1024) { // 判断如果压缩后图片是否大于1024kb,大于则再压缩一次
			baos.reset();// 重置ByteArrayOutputStream
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
		}

		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;// 此模式decodeStream最省内存
		// This bounds-only decode reads through the stream, which is why a fresh stream over the
		// same bytes is built before the real decode.
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;

		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 获取到的尺寸计算压缩比例
		int be = 1;// be=1表示不缩放
		if (w > h && w > newWidth) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / newWidth);
		} else if (w < h && h > newHeight) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / newHeight);
		}
		newOpts.inSampleSize = be > 0 ? be : 1;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		isBm = new ByteArrayInputStream(baos.toByteArray());
		// The result is a new bitmap, and the argument is not recycled.
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

		return bitmap;
	}

	public void compressAndGenImage(Bitmap image, String pathName,
			int desFileSize) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;

		// Works like compressImage but takes a limit from the caller; a negative limit always
		// drives quality down to 0.
		while (baos.toByteArray().length / 1024 > desFileSize && options > 0) { // 循环判断如果压缩后图片是否大于desFileSize kb,大于继续压缩
			baos.reset();// 重置ByteArrayOutputStream
			options -= 10;// 每次都减少10
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
		}

		// Open and write failures reach the caller as exceptions, and close still runs.
		FileOutputStream out = new FileOutputStream(pathName);
		try {
			out.write(baos.toByteArray());
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * image压缩至<desFileSize
	 *
	 * @param srcPath 源图片路径
	 * @param desPath 目标图片路径
	 * @param desFileSize 目标大小(kb)
	 * @param isDelSrc
	 *            删除原来文件
	 * @throws IOException
	 */
	public void compressAndGenImage(String srcPath, String desPath,
			int desFileSize, boolean isDelSrc) throws IOException {
		Bitmap bitmap = getBitmap(srcPath);
		compressAndGenImage(bitmap, desPath, desFileSize);
		// This is reached only when the write above didn't throw; the boolean result of delete is
		// ignored.
		if (isDelSrc) {
			File file = new File(srcPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 按比例缩放图片并保存
	 *
	 * @param bitmap 源图片
	 * @param pathName 目标图片路径
	 * @param IMGWidth 目标宽度
	 * @param IMGHeight 目标高度
	 * @throws FileNotFoundException
	 */
	public void ratioAndGenThumb(Bitmap bitmap, String pathName, float IMGWidth,
			float IMGHeight) throws FileNotFoundException {
		bitmap = ratio(bitmap, IMGWidth, IMGHeight);
		this.storeImage(bitmap, pathName);
	}


	/**
	 * 按比例缩放图片并保存
	 *
	 * @param srcPath 源图片路径
	 * @param desPath 目标图片路径
	 * @param IMGWidth 目标宽度
	 * @param IMGHeight 目标高度
	 * @param isDelSrc
	 *            删除原来文件
	 * @throws FileNotFoundException
	 */
	public void ratioAndGenThumb(String srcPath, String desPath,
			float IMGWidth, float IMGHeight, boolean isDelSrc)
			throws FileNotFoundException {
		Bitmap bitmap = ratio(srcPath, IMGWidth, IMGHeight);
		this.storeImage(bitmap, desPath);
		// The source is removed only after storeImage returns normally.
		if (isDelSrc) {
			File file = new File(srcPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

}
