/*
 * Shrinks Android bitmaps in two stages: a sampled decode that cuts pixel dimensions toward a
 * target view size, then a JPEG quality loop in compressImage that lowers quality until the
 * encoded size is about 100 KB or less. getimage reads from a file path, getImageByByte from a
 * byte array and comp from an existing Bitmap. Each first does a bounds-only decode to learn the
 * size, picks an inSampleSize, decodes again and passes the result to compressImage. The methods
 * share no state.
 */
package com.belrero.lib.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Clip image
 */
public class ClipImage {

	/** 压缩图片，如果图片大于100kb，则压缩图片 **/
	public Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// This first encode at quality 100 gives the baseline size that the loop tests.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;

		// Whole-KB integer division ends the loop once the size is below 101 KB, so 103,423 bytes
		// gives 100 and stops. Each pass encodes at the current options, so the qualities tried
		// are 100, 100, 85, 70, 55, 40, 25 and 10. After 10, options becomes -5 and the loop ends
		// even if the data is still larger.
		while (baos.toByteArray().length / 1024 > 100 && options > 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 15;// 每次都减少15
		}

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		// The result is a fresh decode of the JPEG bytes, so it carries the compression loss, and
		// the input bitmap is not replaced.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		return bitmap;
	}

	/** 压缩图片（只调用该方法） **/
	public Bitmap getimage(String srcPath, float viewHeight, float viewWeight) {

		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
		newOpts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		float width = newOpts.outWidth;
		float height = newOpts.outHeight;

		int be = 1;// be=1表示不缩放
		// Only the longer side is checked against its own limit, and a square image matches
		// neither branch, so be stays 1. For example, 4000x3000 with viewWeight 1080 gives
		// (int)(4000/1080) = 3.
		if (width > height && width > viewWeight) {// 如果宽度大的话根据宽度固定大小缩放
			// 值为1表示单个像素映射存储的像素的原始图像，值为2样品的原始图像中每2*2（4种）的像素表示，等等。
			be = (int) (newOpts.outWidth / viewWeight);

		} else if (width < height && height > viewHeight) {

			be = (int) (newOpts.outHeight / viewHeight);

		}
		// Keeps inSampleSize at least 1 whatever view sizes are passed in.
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例
		// ARGB_4444 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves memory at
		// the cost of colour depth.
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为false哦
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		// A failed decode returns null here and never reaches the quality loop.
		return bitmap == null ? null : compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	public Bitmap comp(Bitmap image, float viewHeight, float viewWeight) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// The size is counted in whole KB, so re-encoding at quality 50 starts only above 1024 KB;
		// otherwise the quality-100 bytes are used for decoding.
		if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// The bounds-only pass returns no bitmap, so this variable is set again by the full decode
		// below.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		float width = newOpts.outWidth;
		float height = newOpts.outHeight;

		int be = 1;// be=1表示不缩放

		if (width > height && width > viewWeight) {// 如果宽度大的话根据宽度固定大小缩放
			// 值为1表示单个像素映射存储的像素的原始图像，值为2样品的原始图像中每2*2（4种）的像素表示，等等。
			be = (int) (newOpts.outWidth / viewWeight);

		} else if (width < height && height > viewHeight) {

			be = (int) (newOpts.outHeight / viewHeight);

		}

		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为false哦
		isBm = new ByteArrayInputStream(baos.toByteArray());
		// A new stream over the same bytes is needed because the bounds pass has already consumed
		// the first one.
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	public Bitmap getImageByByte(byte[] data, float viewHeight, float viewWeight) {

		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// data must be non-null, since data.length is read for both decodes.
		BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

		newOpts.inJustDecodeBounds = false;
		float width = newOpts.outWidth;
		float height = newOpts.outHeight;
		int be = 1;// be=1表示不缩放

		if (width > height && width > viewWeight) {// 如果宽度大的话根据宽度固定大小缩放
			// 值为1表示单个像素映射存储的像素的原始图像，值为2样品的原始图像中每2*2（4种）的像素表示，等等。
			be = (int) (newOpts.outWidth / viewWeight);

		} else if (width < height && height > viewHeight) {

			be = (int) (newOpts.outHeight / viewHeight);

		}

		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
		return bitmap == null ? null : compressImage(bitmap);// 压缩好比例大小后再进行质量压缩

	}
}
