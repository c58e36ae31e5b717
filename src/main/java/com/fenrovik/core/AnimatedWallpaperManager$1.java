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
 * frames from the zip and hands each to AnimatedWallpaperManager$1$1, which gets it uploaded as a
 * texture on the GL thread. Loaders run one at a time, in the order they were started.
 */
class AnimatedWallpaperManager$1 implements Runnable {
    private static final Random randomGenerator = new Random();
    final AnimatedWallpaperManager this$0;

    AnimatedWallpaperManager$1(AnimatedWallpaperManager manager) {
        this.this$0 = manager;
    }

    public void run() {
        Thread previousLoader;
        synchronized (this.this$0.loaderThreadLock) {
            previousLoader = this.this$0.lastLoaderThread;
            this.this$0.lastLoaderThread = Thread.currentThread();
        }
        if (previousLoader != null) {
            try {
                previousLoader.join();
            } catch (InterruptedException e) {
                return;
            }
        }

        AnimatedWallpaper wp;
        synchronized (this.this$0.loaderThreadLock) {
            synchronized (this.this$0.wallpaperList) {
                // The queue may have changed since this loader was started.
                if (this.this$0.isThreadsStopped() || !this.this$0.canLoadNextWallpaper()) {
                    return;
                }
                HashMap<String, Object> description = this.this$0.getWallpaperToBeLoaded();
                // A random pick starts a single wallpaper or a set; a set's later parts follow in order.
                if (this.this$0.random && (description.get("set") == null
                        || (Integer) description.get("position") == this.this$0.getFirstWpInSetPosition((Integer) description.get("position")))) {
                    int pick = this.this$0.randomDrawSet.get(randomGenerator.nextInt(this.this$0.randomDrawSet.size()));
                    description = this.this$0.wallpaperDescription.get(pick);
                }
                int position = (Integer) description.get("position");
                this.this$0.setLastWallpaperLoaded(position);
                int frameNumber = (Integer) description.get("frame_number");
                String setId = (String) description.get("set");
                wp = new AnimatedWallpaper((String) description.get("file"), (Integer) description.get("frame_delay"), frameNumber,
                        (Integer) description.get("image_width"), (Integer) description.get("image_height"), position, setId != null, setId);
                wp.setTextureHandle(new int[frameNumber]);
                this.this$0.wallpaperList.addLast(wp);
            }
        }

        long startingTime = SystemClock.uptimeMillis();
        Object threadSurfaceSync = new Object();
        InputStream inputStream = null;
        ZipInputStream zipStream = null;
        try {
            inputStream = this.this$0.assetManager.open(wp.getId());
            zipStream = new ZipInputStream(inputStream);
            int currentFrame = 0;
            while (zipStream.getNextEntry() != null) {
                if (this.this$0.isThreadsStopped() || wp.isInError()) {
                    this.this$0.cancelLoad(wp, zipStream, inputStream);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(zipStream);
                if (bitmap == null) {
                    throw new IOException("frame " + currentFrame + " of " + wp.getId() + " could not be decoded");
                }
                synchronized (threadSurfaceSync) {
                    new AnimatedWallpaperManager$1$1(this, threadSurfaceSync, wp, bitmap, currentFrame + 1, currentFrame, zipStream, inputStream, startingTime).run();
                    // Without a surface nothing was queued, and nothing will wake this thread.
                    if (!this.this$0.isThreadsStopped()) {
                        threadSurfaceSync.wait();
                    }
                }
                currentFrame++;
            }
            if (this.this$0.isThreadsStopped() || wp.isInError()) {
                this.this$0.cancelLoad(wp, zipStream, inputStream);
            }
        } catch (IOException | InterruptedException e) {
            Log.e("AnimatedWallpaperManager", "Error while loading " + wp.getId(), e);
            this.this$0.cancelLoad(wp, zipStream, inputStream);
        }
    }
}
