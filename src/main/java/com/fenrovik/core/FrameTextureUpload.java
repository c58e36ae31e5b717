package com.fenrovik.core;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.fenrovik.core.glwallpaperservice.GlesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

// Uploads one decoded frame as a texture on the GL thread, then wakes up the loader thread
class FrameTextureUpload implements Runnable {
    final FrameHandOff parent;
    private final Object threadSurfaceSync;
    private final AnimatedWallpaper wp;
    private final Bitmap bitmap;
    private final int frameIdx;
    private final int currentFrame;
    private final ZipInputStream zipStream;
    private final InputStream inputStream;
    private final long startingTime;

    FrameTextureUpload(FrameHandOff parent, Object threadSurfaceSync, AnimatedWallpaper wp, Bitmap bitmap, int frameIdx, int currentFrame, ZipInputStream zipStream, InputStream inputStream, long startingTime) {
        this.parent = parent;
        this.threadSurfaceSync = threadSurfaceSync;
        this.wp = wp;
        this.bitmap = bitmap;
        this.frameIdx = frameIdx;
        this.currentFrame = currentFrame;
        this.zipStream = zipStream;
        this.inputStream = inputStream;
        this.startingTime = startingTime;
    }

    /**
     * Runs on the GL thread. The loader waits on threadSurfaceSync, so every path, including the
     * early error return, must notify it.
     */
    public void run() {
        synchronized (this.threadSurfaceSync) {
            try {
                if (this.wp.isInError()) {
                    this.threadSurfaceSync.notifyAll();
                    return;
                }
                // frameIdx counts from one, so slot frameIdx - 1 gets the texture. Slot 0 is the
                // first frame.
                GlesUtils.loadTexture(this.bitmap, this.wp.getTextureHandle(), this.frameIdx - 1);
                if (this.frameIdx - 1 == 0) {
                    this.wp.setFirstFrameLoaded(true);
                }
                // A one-frame wallpaper is loaded with its first frame.
                if (this.currentFrame == this.wp.getFrameNumber() - 1) {
                    try {
                        this.zipStream.close();
                        this.inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.wp.setLoaded(true);
                    long endTime = SystemClock.uptimeMillis();
                    Log.d("AnimatedWallpaperManager", this.wp.getId() + " load next animation duration : " + (endTime - this.startingTime));
                }
            } catch (RuntimeException e) {
                // Any upload failure marks the wallpaper in error, frees the bitmap and closes the
                // streams. Later uploads for it then skip straight to notifying.
                this.wp.setInError(true);
                if (!this.bitmap.isRecycled()) {
                    this.bitmap.recycle();
                }
                try {
                    if (this.zipStream != null) {
                        this.zipStream.close();
                        this.inputStream.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } finally {
                // Also wakes the loader on success and after a failure.
                this.threadSurfaceSync.notifyAll();
            }
        }
    }
}
