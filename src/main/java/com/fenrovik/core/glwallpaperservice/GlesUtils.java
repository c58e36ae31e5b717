package com.fenrovik.core.glwallpaperservice;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * OpenGL ES 2.0 helpers shared by the wallpaper drawing and loading code. Call them on the GL thread.
 */
public class GlesUtils {
	private static final String TAG = "GlesUtils";

	/**
	 * Creates the texture at textureHandle[offset], uploads the bitmap into it and recycles the
	 * bitmap.
	 */
	public static void loadTexture(Bitmap bitmap, int[] textureHandle, int offset) {
		GLES20.glGenTextures(1, textureHandle, offset);
		checkGlError("glGenTextures");

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[offset]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		checkGlError("glTexParameteri");

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		checkGlError("texImage2D");

		bitmap.recycle();
	}

	/**
	 * Throws a RuntimeException naming op when the last GL call reported an error.
	 */
	public static void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}
}
