package com.fenrovik.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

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
    private static final Random randomGenerator = new Random();
    final AnimatedWallpaperManager manager;

    WallpaperLoader(AnimatedWallpaperManager manager) {
        this.manager = manager;
    }

    public void run() {
        Thread previousLoader;
        synchronized (this.manager.loaderThreadLock) {
            previousLoader = this.manager.lastLoaderThread;
            this.manager.lastLoaderThread = Thread.currentThread();
        }
        if (previousLoader != null) {
            try {
                previousLoader.join();
            } catch (InterruptedException e) {
                return;
            }
        }

        AnimatedWallpaper wp;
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
                    int pick = this.manager.randomDrawSet.get(randomGenerator.nextInt(this.manager.randomDrawSet.size()));
                    description = this.manager.wallpaperDescription.get(pick);
                }
                int position = (Integer) description.get("position");
                this.manager.setLastWallpaperLoaded(position);
                int frameNumber = (Integer) description.get("frame_number");
                String setId = (String) description.get("set");
                wp = new AnimatedWallpaper((String) description.get("file"), (Integer) description.get("frame_delay"), frameNumber,
                        (Integer) description.get("image_width"), (Integer) description.get("image_height"), position, setId != null, setId);
                wp.setTextureHandle(new int[frameNumber]);
                this.manager.wallpaperList.addLast(wp);
            }
        }

        long startingTime = SystemClock.uptimeMillis();
        Object threadSurfaceSync = new Object();
        InputStream inputStream = null;
        ZipInputStream zipStream = null;
        try {
            inputStream = this.manager.assetManager.open(wp.getId());
            zipStream = new ZipInputStream(inputStream);
            int currentFrame = 0;
            while (zipStream.getNextEntry() != null) {
                if (this.manager.isThreadsStopped() || wp.isInError()) {
                    this.manager.cancelLoad(wp, zipStream, inputStream);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(zipStream);
                if (bitmap == null) {
                    throw new IOException("frame " + currentFrame + " of " + wp.getId() + " could not be decoded");
                }
                synchronized (threadSurfaceSync) {
                    new FrameHandOff(this, threadSurfaceSync, wp, bitmap, currentFrame + 1, currentFrame, zipStream, inputStream, startingTime).run();
                    // Without a surface nothing was queued, and nothing will wake this thread.
                    if (!this.manager.isThreadsStopped()) {
                        threadSurfaceSync.wait();
                    }
                }
                currentFrame++;
            }
            if (this.manager.isThreadsStopped() || wp.isInError()) {
                this.manager.cancelLoad(wp, zipStream, inputStream);
            }
        } catch (IOException | InterruptedException e) {
            Log.e("AnimatedWallpaperManager", "Error while loading " + wp.getId(), e);
            this.manager.cancelLoad(wp, zipStream, inputStream);
        }
    }
}
