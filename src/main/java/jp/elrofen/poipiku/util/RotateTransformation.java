/*
 * Glide keys its caches by transformation, so equals, hashCode and updateDiskCacheKey all derive
 * from ID plus degrees. Instances with equal degrees therefore share cache entries.
 */
package jp.elrofen.poipiku.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A Glide transformation that turns the bitmap clockwise by the given degrees.
 */
public class RotateTransformation extends BitmapTransformation {
	private static final String ID = "jp.elrofen.poipiku.util.RotateTransformation";
	private final int degrees;

	public RotateTransformation(int degrees) {
		this.degrees = degrees;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// Any multiple of 360, including 0 and -360, returns the input bitmap without copying it.
		if (degrees % 360 == 0) {
			return toTransform;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A 90-degree turn swaps the sides, so 400x300 becomes 300x400; the true argument filters
		// the result.
		return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RotateTransformation && ((RotateTransformation) o).degrees == degrees;
	}

	@Override
	public int hashCode() {
		return ID.hashCode() + degrees;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		messageDigest.update(ID.getBytes(CHARSET));
		// degrees is written as four big-endian bytes after the ID.
		messageDigest.update(ByteBuffer.allocate(4).putInt(degrees).array());
	}
}
