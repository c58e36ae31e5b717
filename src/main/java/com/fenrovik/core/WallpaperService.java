/*
 * Runs the live wallpaper. Each engine owns a GLSurfaceView that draws into the engine's own
 * surface, a renderer, and an AnimatedWallpaperManager created at the first surface size. The
 * system calls reach the manager in order: onCreate builds the view and renderer, onSurfaceChanged
 * creates or resizes the manager, onVisibilityChanged resumes or stops its threads, and onDestroy
 * tears it down. On the GL thread, the renderer asks the manager to draw each frame with the
 * elapsed time, and reloads the queue when the manager reports true. A static list of running
 * engines lets deleteWallpapers reach every manager.
 */
package com.fenrovik.core;

import android.app.WallpaperManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper: each engine draws the AnimatedWallpaperManager's queue on a GLSurfaceView
 * that renders into the engine's surface.
 */
public class WallpaperService extends android.service.wallpaper.WallpaperService {

	/**
	 * The engines' views keep their GL context, and so their textures, while paused.
	 */
	public static boolean OPENGL_CONTEXT_PRESERVED = true;

	/**
	 * Every access synchronizes on the list itself. Engines are added and removed from engine
	 * callbacks while deleteWallpapers iterates it.
	 */
	private static final List<WallpaperEngine> runningEngines = new ArrayList<WallpaperEngine>();

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * Frees the queue of every running engine whose preview mode is previewMode.
	 */
	public static void deleteWallpapers(boolean previewMode) {
		synchronized (runningEngines) {
			for (WallpaperEngine engine : runningEngines) {
				// manager stays null until the engine's first onSurfaceChanged, so such engines
				// are skipped.
				if (engine.isPreview() == previewMode && engine.manager != null) {
					engine.manager.deleteWallpapersOnRenderThread();
				}
			}
		}
	}

	class WallpaperEngine extends Engine {
		WallpaperGLSurfaceView glSurfaceView;
		WallpaperRenderer renderer;
		/**
		 * Written in onSurfaceChanged and read by the renderer on the GL thread, hence volatile.
		 */
		volatile AnimatedWallpaperManager manager;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			glSurfaceView = new WallpaperGLSurfaceView();
			// GLSurfaceView needs the client version set before setRenderer, and the render mode
			// after it.
			glSurfaceView.setEGLContextClientVersion(2);
			glSurfaceView.setPreserveEGLContextOnPause(OPENGL_CONTEXT_PRESERVED);
			renderer = new WallpaperRenderer();
			glSurfaceView.setRenderer(renderer);
			glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			synchronized (runningEngines) {
				runningEngines.add(this);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// A square surface counts as portrait; 800 × 800 gives PORTRAIT.
			AnimatedWallpaperManager.Orientation orientation = width > height ? AnimatedWallpaperManager.Orientation.LANDSCAPE : AnimatedWallpaperManager.Orientation.PORTRAIT;
			if (manager == null) {
				// The manager is created only once, from the first size. Later size or orientation
				// changes go through the setters without a reload.
				manager = new AnimatedWallpaperManager(glSurfaceView, getAssets(), width, height, orientation, isPreview());
				manager.init();
				manager.reloadAnimations();
			}
			else {
				manager.setSurfaceWidth(width);
				manager.setSurfaceHeight(height);
				manager.setOrientation(orientation);
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (manager == null) {
				return;
			}
			if (visible) {
				// Showing resumes the view, restarts the loaders and refills the queue. Hiding
				// stops the loaders before pausing the view.
				glSurfaceView.onResume();
				manager.resumeThreads();
				manager.reloadAnimations();
				// Restores continuous drawing, since the mode can have been left at when-dirty
				// while a last frame was held.
				glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
			else {
				manager.stopThreads();
				glSurfaceView.onPause();
			}
		}

		/**
		 * A tap starts the wallpaper at the head of the queue.
		 */
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// A tap starts the head of the queue and returns to continuous drawing, so a held last
			// frame gives way. Every command still reaches super.
			if (WallpaperManager.COMMAND_TAP.equals(action) && manager != null) {
				AnimatedWallpaper currentWp = manager.getCurrentWallpaper();
				if (currentWp != null) {
					currentWp.setStarted(true);
				}
				glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onDestroy() {
			// Removed from the list first, so deleteWallpapers no longer reaches this manager
			// while it is torn down.
			synchronized (runningEngines) {
				runningEngines.remove(this);
			}
			if (manager != null) {
				manager.onDestroy();
			}
			glSurfaceView.onDestroy();
			super.onDestroy();
		}

		/**
		 * Renders into the engine's surface instead of a window of its own.
		 */
		class WallpaperGLSurfaceView extends GLSurfaceView {

			WallpaperGLSurfaceView() {
				super(WallpaperService.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/**
			 * Ends the GL thread.
			 */
			public void onDestroy() {
				// In GLSurfaceView, onDetachedFromWindow is what stops the GL thread.
				super.onDetachedFromWindow();
			}
		}

		class WallpaperRenderer implements GLSurfaceView.Renderer {
			Frame frame;
			final float[] mMVPMatrix = new float[16];
			/**
			 * -1 marks that no frame has been drawn yet.
			 */
			private long lastFrameTime = -1;

			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				// Built here because Frame's constructor needs the current GL context. It is
				// rebuilt on every surface creation.
				frame = new Frame();
			}

			/**
			 * orthoM over -1..1 on every axis scales x and y by 2 / (1 - (-1)) = 1 and flips z,
			 * which the square at z = 0 does not notice.
			 */
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GLES20.glViewport(0, 0, width, height);
				// The frame's square spans the whole clip space, so the view fills the surface.
				Matrix.orthoM(mMVPMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
			}

			public void onDrawFrame(GL10 gl) {
				long now = SystemClock.uptimeMillis();
				// The first frame counts as 0 ms, so time spent before drawing starts is ignored.
				// Frames at 1000 and 1016 give 16.
				long msSinceLastFrame = lastFrameTime == -1 ? 0 : now - lastFrameTime;
				lastFrameTime = now;

				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				// Read once into a local, so a concurrent assignment cannot change it between the
				// null check and the calls.
				AnimatedWallpaperManager currentManager = manager;
				if (currentManager != null && currentManager.drawWallpaper(frame, mMVPMatrix, msSinceLastFrame)) {
					// The timer's observer stops looping only to let the current wallpaper end.
					if (currentManager.isTimer()) {
						currentManager.setAutoLoop(true);
					}
					// drawWallpaper returning true makes the manager refill its queue here, on the
					// GL thread.
					currentManager.reloadAnimations();
				}
			}
		}
	}
}
