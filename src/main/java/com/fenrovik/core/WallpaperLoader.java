/*
 * Appends the next wallpaper to the manager's queue and loads its frames as GL textures, one
 * loader thread per wallpaper. Each run first waits for the loader started before it, then picks a
 * description under the manager's locks and appends a new AnimatedWallpaper. It then reads the zip
 * asset entry by entry, decoding each entry into a bitmap. FrameHandOff queues each bitmap on the
 * surface's GL thread, where FrameTextureUpload turns it into a texture. The loader waits on a
 * per-load monitor until that upload wakes it, and it calls the manager's cancelLoad on stop,
 * error or failed input.
 */
package com.fenrovik.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import com.fenrovik.core.glwallpaperservice.GlesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.ZipInputStream;

/**
 * Loads the next wallpaper of the description into the tail of the manager's queue: decodes its
 * frames from the zip and hands each to FrameHandOff, which gets it uploaded as a
 * texture on the GL thread. Loaders run one at a time, in the order they were started.
 */
class WallpaperLoader implements Runnable {
    /**
     * Shared by every loader, so all random picks draw from one sequence.
     */
    private static final Random randomGenerator = new Random();
    /**
     * Holds the state the loaders share: the queue, locks, flags, descriptions, asset manager and
     * surface reference.
     */
    final AnimatedWallpaperManager manager;

    WallpaperLoader(AnimatedWallpaperManager manager) {
        this.manager = manager;
    }

    public void run() {
        Thread previousLoader;
        // Reading and replacing lastLoaderThread under one lock gives each loader a distinct
        // predecessor, so loaders started together form a chain. Each joins the one before it.
        synchronized (this.manager.loaderThreadLock) {
            previousLoader = this.manager.lastLoaderThread;
            this.manager.lastLoaderThread = Thread.currentThread();
        }
        if (previousLoader != null) {
            try {
                previousLoader.join();
            } catch (InterruptedException e) {
                // An interrupted loader adds nothing to the queue.
                return;
            }
        }

        AnimatedWallpaper wp;
        // The lock order here is loaderThreadLock, then wallpaperList.
        synchronized (this.manager.loaderThreadLock) {
            synchronized (this.manager.wallpaperList) {
                // The queue may have changed since this loader was started.
                if (this.manager.isThreadsStopped() || !this.manager.canLoadNextWallpaper()) {
                    return;
                }
                HashMap<String, Object> description = this.manager.getWallpaperToBeLoaded();
                // A random pick starts a single wallpaper or a set; a set's later parts follow in order.
                if (this.manager.random && (description.get("set") == null
                        || (Integer) description.get("position") == this.manager.getFirstWpInSetPosition((Integer) description.get("position")))) {
                    // randomDrawSet holds indices into wallpaperDescription. nextInt throws
                    // IllegalArgumentException when that list is empty. For a set at positions 4,
                    // 5 and 6, position 4 is replaced by a random pick, but 5 and 6 are kept.
                    int pick = this.manager.randomDrawSet.get(randomGenerator.nextInt(this.manager.randomDrawSet.size()));
                    description = this.manager.wallpaperDescription.get(pick);
                }
                int position = (Integer) description.get("position");
                // The position is recorded before the append, inside the same locks.
                this.manager.setLastWallpaperLoaded(position);
                int frameNumber = (Integer) description.get("frame_number");
                String setId = (String) description.get("set");
                wp = new AnimatedWallpaper((String) description.get("file"), (Integer) description.get("frame_delay"), frameNumber,
                        (Integer) description.get("image_width"), (Integer) description.get("image_height"), position, setId != null, setId);
                // There is one texture slot per frame. Each upload fills slot frameIdx - 1.
                wp.setTextureHandle(new int[frameNumber]);
                // The wallpaper is queued before any frame is decoded, with its loaded flag not
                // yet set.
                this.manager.wallpaperList.addLast(wp);
            }
        }

        // Used only for the load duration logged after the last frame.
        long startingTime = SystemClock.uptimeMillis();
        // A monitor private to this load and shared with each frame's upload.
        Object threadSurfaceSync = new Object();
        InputStream inputStream = null;
        ZipInputStream zipStream = null;
        try {
            inputStream = this.manager.assetManager.open(wp.getId());
            zipStream = new ZipInputStream(inputStream);
            int currentFrame = 0;
            // Each zip entry is one frame, taken in entry order.
            while (zipStream.getNextEntry() != null) {
                // Checked before each decode. The GL upload sets the error flag when a texture
                // fails.
                if (this.manager.isThreadsStopped() || wp.isInError()) {
                    this.manager.cancelLoad(wp, zipStream, inputStream);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(zipStream);
                if (bitmap == null) {
                    throw new IOException("frame " + currentFrame + " of " + wp.getId() + " could not be decoded");
                }
                // The hand-off runs while this monitor is held. The upload synchronizes on the
                // same object, so its notifyAll cannot fire before wait has released the lock.
                synchronized (threadSurfaceSync) {
                    new FrameHandOff(this, threadSurfaceSync, wp, bitmap, currentFrame + 1, currentFrame, zipStream, inputStream, startingTime).run();
                    // Without a surface nothing was queued, and nothing will wake this thread.
                    if (!this.manager.isThreadsStopped()) {
                        // Woken by the upload's finally block, whether the upload succeeded or
                        // failed.
                        threadSurfaceSync.wait();
                    }
                }
                currentFrame++;
            }
            // Catches an error raised by the upload of the last frame.
            if (this.manager.isThreadsStopped() || wp.isInError()) {
                this.manager.cancelLoad(wp, zipStream, inputStream);
            }
        } catch (IOException | InterruptedException e) {
            Log.e("AnimatedWallpaperManager", "Error while loading " + wp.getId(), e);
            this.manager.cancelLoad(wp, zipStream, inputStream);
        }
    }

    /**
     * Passes one decoded frame to the surface's GL thread, where FrameTextureUpload turns
     * it into a texture.
     */
    static class FrameHandOff implements Runnable {
        final WallpaperLoader loaderTask;
        private final Object threadSurfaceSync;
        private final AnimatedWallpaper wp;
        private final Bitmap bitmap;
        /**
         * Always currentFrame + 1. For the third entry, currentFrame is 2, frameIdx is 3, and the
         * texture goes in slot 2.
         */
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

        /**
         * Runs on the loader thread.
         */
        public void run() {
            GLSurfaceView surface = this.loaderTask.manager.surfaceRef.get();
            if (surface != null) {
                // The upload runs later on the GL thread, and the loader waits for it.
                surface.queueEvent(new FrameTextureUpload(this, this.threadSurfaceSync, this.wp, this.bitmap, this.frameIdx, this.currentFrame, this.zipStream, this.inputStream, this.startingTime));
                return;
            }
            // With no surface, no upload is queued, and this flag tells the loader not to wait.
            this.loaderTask.manager.stopThreads = true;
        }
    }

    // Uploads one decoded frame as a texture on the GL thread, then wakes up the loader thread
    static class FrameTextureUpload implements Runnable {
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
         * Runs on the GL thread.
         */
        public void run() {
            synchronized (this.threadSurfaceSync) {
                try {
                    // A wallpaper already in error only wakes the loader, which then cancels the
                    // load.
                    if (this.wp.isInError()) {
                        this.threadSurfaceSync.notifyAll();
                        return;
                    }
                    // Recycles the bitmap on success. Throws RuntimeException on a GL error, which
                    // is handled by the catch below.
                    GlesUtils.loadTexture(this.bitmap, this.wp.getTextureHandle(), this.frameIdx - 1);
                    if (this.frameIdx - 1 == 0) {
                        // Set as soon as slot 0 holds a texture, before the other frames arrive.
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
                    // The loader sees this flag at its next check and cancels the load.
                    this.wp.setInError(true);
                    // The failure may have come before loadTexture recycled the bitmap.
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
                    // Every path wakes the loader, so it never stays blocked on this monitor.
                    this.threadSurfaceSync.notifyAll();
                }
            }
        }
    }
}
