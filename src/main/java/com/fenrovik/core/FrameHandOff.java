package com.fenrovik.core;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Passes one decoded frame to the surface's GL thread, where FrameTextureUpload turns
 * it into a texture.
 */
class FrameHandOff implements Runnable {
    final WallpaperLoader loaderTask;
    private final Object threadSurfaceSync;
    private final AnimatedWallpaper wp;
    private final Bitmap bitmap;
    private final int frameIdx;
    private final int currentFrame;
    private final ZipInputStream zipStream;
    private final InputStream inputStream;
    private final long startingTime;

    FrameHandOff(WallpaperLoader loaderTask, Object threadSurfaceSync, AnimatedWallpaper wp, Bitmap bitmap, int frameIdx, int currentFrame, ZipInputStream zipStream, InputStream inputStream, long startingTime) {
        this.loaderTask = loaderTask;
        this.threadSurfaceSync = threadSurfaceSync;
        this.wp = wp;
        this.bitmap = bitmap;
        this.frameIdx = frameIdx;
        this.currentFrame = currentFrame;
        this.zipStream = zipStream;
        this.inputStream = inputStream;
        this.startingTime = startingTime;
    }

    public void run() {
        GLSurfaceView surface = this.loaderTask.manager.surfaceRef.get();
        if (surface != null) {
            surface.queueEvent(new FrameTextureUpload(this, this.threadSurfaceSync, this.wp, this.bitmap, this.frameIdx, this.currentFrame, this.zipStream, this.inputStream, this.startingTime));
            return;
        }
        // If the surface has been collected, nothing is queued and stopThreads is raised for every
        // loader of the manager.
        this.loaderTask.manager.stopThreads = true;
    }
}
