/*
 * Draws one textured square that covers the whole clip space, using an OpenGL ES 2.0 program. The
 * constructor fills direct, native-order buffers with the four corners and the index list, then
 * compiles and links both shaders, so it needs a current GL context. Each draw copies the caller's
 * texture coordinates into one reused buffer, binds the texture to unit 0, sets the matrix and
 * issues one indexed draw. Callers can therefore pass different coordinates per call, such as
 * turned ones, without building a new frame.
 */
package com.fenrovik.core;

import android.opengl.GLES20;

import com.fenrovik.core.glwallpaperservice.GlesUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The textured full-screen square every frame of a wallpaper is drawn on. Create it on the GL
 * thread, since it builds its shader program there.
 */
public class Frame {

	/**
	 * The names uMVPMatrix, vPosition and aTexCoordinate must match the lookups in draw, which
	 * look up the locations by string on every call.
	 */
	private final String vertexShaderCode =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec2 aTexCoordinate;" +
			"varying vec2 vTexCoordinate;" +
			"void main() {" +
			"  vTexCoordinate = aTexCoordinate;" +
			"  gl_Position = uMVPMatrix * vPosition;" +
			"}";

	private final String fragmentShaderCode =
			"precision mediump float;" +
			"uniform sampler2D uTexture;" +
			"varying vec2 vTexCoordinate;" +
			"void main() {" +
			"  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
			"}";

	/**
	 * Corners in order: top left, bottom left, bottom right, top right.
	 */
	private static final float[] squareCoords = {
			-1.0f,  1.0f, 0.0f,
			-1.0f, -1.0f, 0.0f,
			 1.0f, -1.0f, 0.0f,
			 1.0f,  1.0f, 0.0f };
	/**
	 * Two triangles, (0,1,2) and (0,2,3), share the top-left to bottom-right diagonal, so four
	 * vertices cover the square instead of six.
	 */
	private static final short[] drawOrder = { 0, 1, 2, 0, 2, 3 };

	private final FloatBuffer vertexBuffer;
	private final ShortBuffer drawListBuffer;
	private final FloatBuffer textureBuffer;
	private final int mProgram;

	public Frame() {
		// Four bytes per float gives 12 × 4 = 48 bytes. Rewinding to position 0 after put lets GL
		// read from the first corner.
		vertexBuffer = ByteBuffer.allocateDirect(squareCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(squareCoords).position(0);
		drawListBuffer = ByteBuffer.allocateDirect(drawOrder.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		drawListBuffer.put(drawOrder).position(0);
		// Sized from a fresh coordinate array: 8 floats, 32 bytes. It stays empty until draw fills
		// it, so draw's textureCoords may hold at most 8 floats.
		textureBuffer = ByteBuffer.allocateDirect(getSquareTextureCoordinateData().length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
		GLES20.glLinkProgram(mProgram);
		// checkGlError throws a RuntimeException when the GL error flag is set, which aborts
		// construction.
		GlesUtils.checkGlError("glLinkProgram");
	}

	private static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		GlesUtils.checkGlError("glCompileShader");
		return shader;
	}

	/**
	 * A new array each call: the texture coordinates of the four corners, x,y pairs in the order
	 * of the square's vertices.
	 */
	public static float[] getSquareTextureCoordinateData() {
		return new float[] {
				0.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f,
				1.0f, 0.0f };
	}

	/**
	 * mvpMatrix takes 16 floats. textureCoords holds x,y pairs in the vertex order of
	 * squareCoords.
	 */
	public void draw(float[] mvpMatrix, int textureHandle, float[] textureCoords) {
		GLES20.glUseProgram(mProgram);

		int positionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// The stride of 3 floats × 4 bytes = 12 bytes steps from one corner to the next.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);

		// Each call overwrites the previous call's coordinates. The rewind makes GL read this
		// call's eight values.
		textureBuffer.put(textureCoords).position(0);
		int texCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
		GLES20.glEnableVertexAttribArray(texCoordinateHandle);
		GLES20.glVertexAttribPointer(texCoordinateHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
		// The sampler reads unit 0, the unit just made active and bound.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);

		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GlesUtils.checkGlError("glUniformMatrix4fv");

		// Six indices draw both triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		// The attribute arrays are left disabled between draws.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordinateHandle);
	}
}
