package com.fenrovik.core;

import android.opengl.GLES20;

import com.fenrovik.core.glwallpaperservice.GlesUtils;

import java.util.Observable;

/**
 * This class contains the animated wallpaper and all the associated metadata i.e. the textureHandle of the frames,
 * the state of the wallpaper (completed, error, etc.), the number of frame to be played, the time already played, etc.
 */
public class AnimatedWallpaper extends Observable {
    public final String TAG = "AnimatedWallpaper";

    //attributes
    /**
     * id of the wallpaper
     */
    private String id;
    /**
     * textureHandle of full loaded frames. Dimension of the array : number of frames
     */
    private int[] textureHandle;

    /**
     * delay between each frame
     */
    private long frameDelay;

    /**
     * number of frames to be played
     */
    private int frameNumber;
    /**
     * number of frames currently played
     */
    private int framePlayed=0;
    /**
     * time accumulated since the beginning of the animation
     */
    private long accumulatedTime =0;
    /**
     * the animated wallpaper has been fully loaded
     */
    private boolean loaded = false;
    /**
     * true when all the frames have been played
     */
    private boolean completed = false;
    /**
     * true when the play of the animation started
     */
    private boolean started = false;
    /**
     * true when an error occured
     */
    private boolean inError = false;
    /**
     * true when the first frame has been fully loaded
     */
    private boolean firstFrameLoaded = false;
    /**
     * true when the first frame has been fully played (and displayed)
     */
    private boolean firstFramePlayed = false;
    /**
     * Last frame played, -1 if none
     */
    private int lastFramePlayed = -1;

    private int pageWidth;
    private int pageHeight;
    private int positionInSequence;

    /**
     * true when the animated wallpaper is part of a set
     */
    private boolean set;
    /**
     * id of the set to which the animated wallpaper belongs
     */
    private String setId;
	
	/**
	 * The texture handles stay null until setTextureHandle is called. Every draw and delete method
	 * that reads them needs that call first.
	 */
	public AnimatedWallpaper(String id, long frameDelay, int frameNumber, int pageWidth, int pageHeight, int positionInSequence) {
		this.id = id;
		this.frameDelay = frameDelay;
		this.frameNumber = frameNumber;
        this.pageWidth = pageWidth;
        this.pageHeight= pageHeight;
        this.positionInSequence = positionInSequence;
	}

    public AnimatedWallpaper(String id, long frameDelay, int frameNumber, int pageWidth, int pageHeight, int positionInSequence, boolean set, String setId) {
        this(id, frameDelay, frameNumber, pageWidth, pageHeight, positionInSequence);
        this.set = set;
        this.setId = setId;
    }

    /**
     * Adds elapsedTime to the play time and draws the frame that is now due. Returns the index of
     * the last frame drawn, or -1 if none has been drawn. The speed scales the per-frame delay.
     * For example, frameDelay 40 with speedModifier 2.0 gives 20 ms per frame, so 130 ms of
     * accumulated time selects frame 6.
     */
    public int draw(Frame f, float[] mMVPMatrix, long elapsedTime, float speedModifier, AnimatedWallpaperManager.Orientation orientation) {
        accumulatedTime+=elapsedTime;
        int currentFrame = (int)(accumulatedTime/ (frameDelay/speedModifier));
        // make sure the last frame is drawn at least once before completing
        if (currentFrame >= frameNumber && lastFramePlayed != frameNumber -1) {
            currentFrame = frameNumber -1;
        }

        // After the last frame has been drawn, the next call lands in the else branch and
        // marks the animation completed. Completion is therefore reported one call after the
        // final frame.
        if (currentFrame < frameNumber) {
            lastFramePlayed = currentFrame;
            // applyRotation returns a new array, so the coordinates taken from Frame are not
            // changed in place.
            float[] textureCoords = Frame.getSquareTextureCoordinateData();
            if (orientation == AnimatedWallpaperManager.Orientation.LANDSCAPE) {
                textureCoords = applyRotation(textureCoords);
            }
            // textureHandle must hold at least frameNumber entries.
            f.draw(mMVPMatrix, textureHandle[currentFrame], textureCoords);

            if (!firstFramePlayed) {
                firstFramePlayed = true;
            }
        }
        else {
            completed = true;
        }

        return lastFramePlayed;
    }

    public static void drawSpecificTexture(Frame f, float[] mMVPMatrix, int textureHandle, AnimatedWallpaperManager.Orientation orientation) {
        float[] textureCoords = Frame.getSquareTextureCoordinateData();
        if (orientation == AnimatedWallpaperManager.Orientation.LANDSCAPE) {
            textureCoords = applyRotation(textureCoords);
        }
        f.draw(mMVPMatrix, textureHandle, textureCoords);

    }

    public void drawFirstFrame(Frame f, float[] mMVPMatrix, AnimatedWallpaperManager.Orientation orientation) {
        float[] textureCoords = Frame.getSquareTextureCoordinateData();
        if (orientation == AnimatedWallpaperManager.Orientation.LANDSCAPE) {
            textureCoords = applyRotation(textureCoords);
        }

        f.draw(mMVPMatrix, textureHandle[0], textureCoords);

    }

    public void drawLastFrame(Frame f, float[] mMVPMatrix, AnimatedWallpaperManager.Orientation orientation) {
        float[] textureCoords = Frame.getSquareTextureCoordinateData();
        if (orientation == AnimatedWallpaperManager.Orientation.LANDSCAPE) {
            textureCoords = applyRotation(textureCoords);
        }

        // Needs frameNumber of at least 1.
        f.draw(mMVPMatrix, textureHandle[frameNumber-1], textureCoords);
    }

    public void deleteTextures() {
        // Deletes the first frameNumber handles, so the array must be at least that long.
        GLES20.glDeleteTextures(frameNumber, textureHandle, 0);
        GlesUtils.checkGlError("glDeleteTextures");
    }

    public void deleteTexturesExcept(int idx) {
        // An index past the end keeps nothing and deletes every texture. idx must not be negative.
        if (idx >= textureHandle.length) {
            deleteTextures();
            return;
        }
        // For example, with five handles and idx 2, the handles at 0, 1, 3 and 4 are deleted and
        // the one at 2 stays alive.
        int[] ids = new int[textureHandle.length-1];
        int j = 0;
        for (int i= 0; i<textureHandle.length; i++) {
            if (i!=idx) {
                ids[j] =textureHandle[i];
                j++;
            }
        }
        GLES20.glDeleteTextures(ids.length, ids, 0);
        GlesUtils.checkGlError("glDeleteTextures");
    }

    /**
     * Shifts the texture coordinates by one corner to rotate the texture
     */
    private static float[] applyRotation(float[] originalCoords) {
        // Needs at least 8 values, the x,y pairs of four corners. Values beyond the eighth are
        // copied unchanged. Each corner takes the coordinates of the next corner, and the last
        // corner takes those of the first.
        float[] res = new float[originalCoords.length];
        System.arraycopy(originalCoords, 0, res, 0, originalCoords.length);
        res[0] = originalCoords[2];
        res[1] = originalCoords[3];
        res[2] = originalCoords[4];
        res[3] = originalCoords[5];
        res[4] = originalCoords[6];
        res[5] = originalCoords[7];
        res[6] = originalCoords[0];
        res[7] = originalCoords[1];
        return res;
    }

    /**
     * Reset the state of the animated wallpaper except frames loading of course
     */
    public void reinitStateToReplay(){
        // lastFramePlayed, the loaded and first-frame flags and the textures are kept, so a replay
        // does not reload anything.
        framePlayed=0;
        accumulatedTime=0;
        completed=false;
        started=false;
        inError = false;
    }

    //Getters & Setters

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int[] getTextureHandle() {
		return textureHandle;
	}

	public void setTextureHandle(int[] textureHandle) {
		this.textureHandle = textureHandle;
	}

	public long getFrameDelay() {
		return frameDelay;
	}

	public void setFrameDelay(long frameDelay) {
		this.frameDelay = frameDelay;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}


	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getFramePlayed() {
		return framePlayed;
	}

	public void setFramePlayed(int framePlayed) {
		this.framePlayed = framePlayed;
	}

	public long getAccumulatedTime() {
		return accumulatedTime;
	}

	public void setAccumulatedTime(long accumulatedTime) {
		this.accumulatedTime = accumulatedTime;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

    public boolean isFirstFrameLoaded() {
        return firstFrameLoaded;
    }

    public void setFirstFrameLoaded(boolean firstFrameLoaded) {
        this.firstFrameLoaded = firstFrameLoaded;
    }

    public boolean isFirstFramePlayed() {
        return firstFramePlayed;
    }

    public void setFirstFramePlayed(boolean firstFramePlayed) {
        this.firstFramePlayed = firstFramePlayed;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean isInError) {
        this.inError = isInError;
    }

    public int getPositionInSequence() {
        return positionInSequence;
    }

    public void setPositionInSequence(int positionInSequence) {
        this.positionInSequence = positionInSequence;
    }

    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }
}
