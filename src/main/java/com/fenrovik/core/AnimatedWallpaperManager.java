/*
 * Keeps a queue of animated wallpapers, built from descriptions parsed out of an XML asset, and
 * decides which wallpaper loads next, which one is drawn and when a finished one is dropped or
 * replayed. loadNextWallpaper starts a background loader thread per request, drawWallpaper
 * consumes the head of wallpaperList on the GL thread, and preference changes retune the play
 * modes (autoLoop, random, timer) and flush the queue through events queued on the render thread.
 * wallpaperList doubles as the monitor for every queue access, and loaderThreadLock is held around
 * render-thread deletions. A process-wide WallpaperTimer notifies an observer that advances a
 * persisted timed-loop index and asks for the next load. The constructor only stores references,
 * so init must run before anything reads descriptions or positions.
 */
package com.fenrovik.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.TypedValue;

import com.fenrovik.ApplicationConstants;
import com.fenrovik.LaunchDispatcher;
import com.fenrovik.core.glwallpaperservice.GlesUtils;
import com.fenrovik.moving.dots.live.wallpaper.lwp.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Centralizes all data and processing for embedded animated wallpaper management 
 * (wallpaper list, loading,...)
 *
 */
public class AnimatedWallpaperManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final String TAG = "AnimatedWallpaperManager";
	
	/**
	 * Becomes true only when the XML description parsed without any exception.
	 */
	private boolean initialized = false;
	
	// Context
	private int lastFramePlayedTextureHandle;
	/**
	 * -1 means none; otherwise the first-frame texture of a cancelled load, kept so
	 * drawSavedFirstFrame can show it and freed by drawWallpaper after the next successful draw.
	 */
	private int currentLoadingWallpaperFirstFrameTextureHandle;
	Context mContext;
	final AssetManager assetManager;
	SharedPreferences prefs;
	/**
	 * Mirrors "ui_transition"; when true, drawWallpaper plays a new head at once instead of
	 * holding the previous wallpaper's last frame.
	 */
	private boolean displayNextWallpaper1stFrame;
	/**
	 * Multiplier passed to each draw call; 1 for speed setting 1, resource floats for settings 0
	 * and 2, unchanged for any other value.
	 */
	float speedModifier = 1.0f;
	
	// Animation settings
	boolean random = false;
	/**
	 * When true, a completed wallpaper is replayed instead of being removed from the queue;
	 * non-preview timer mode forces it on at init.
	 */
	boolean autoLoop;
	boolean timer = false;
	
	/**
	 * Created only outside preview mode, so it stays null in preview and onDestroy checks it
	 * before deregistering.
	 */
	private AnimatedWallpaperManagerObserver managerObserver;
	/**
	 * The observer holds the manager only weakly, so registration on the process-wide timer does
	 * not keep the manager alive.
	 */
	private WeakReference<AnimatedWallpaperManager> thisRef;
	
	boolean previewMode;
	
	// Screen
	int surfaceWidth, surfaceHeight;
	public enum Orientation {PORTRAIT, LANDSCAPE};
	Orientation mOrientation;
	
	// Animations
	List<HashMap<String, Object>> wallpaperDescription = new ArrayList<HashMap<String, Object>>();
	/**
	 * Head is the wallpaper being shown, the tail the one most recently queued; the list is also
	 * the lock for all queue access.
	 */
	LinkedList<AnimatedWallpaper> wallpaperList = new LinkedList<AnimatedWallpaper>();
	/**
	 * Static, so the last parsed description count is shared by every instance;
	 * getWallpaperToBeLoaded and the observer use it as a modulus, so it must be non-zero before
	 * they run.
	 */
	static int wallpaperNumber = 0;
	/**
	 * One entry per playable unit: each standalone position and only the first position of each
	 * set.
	 */
	List<Integer> randomDrawSet;
	/**
	 * Description position of the last queued wallpaper; the next load is (value + 1) modulo
	 * wallpaperNumber, and negative values start from position 0.
	 */
	int lastWallpaperLoaded = -1;
	/**
	 * Mirrors the persisted "last_wallpaper_played"; -1 means nothing played yet.
	 */
	private int lastWallpaperPlayed = -1;
	WeakReference<GLSurfaceView> surfaceRef;
	
	// Threads
	List<Thread> launchedThreads = new ArrayList<Thread>();
	Thread lastLoaderThread;
	
	// Thread synchronization
	boolean stopThreads = false;
	/**
	 * Set by onDestroy so cancelLoad stops queueing GL work on a surface that is going away.
	 */
	private boolean destroyingManager = false;
	/**
	 * Taken by the render-thread deletion runnables and exposed to others through
	 * getLoaderThreadLock.
	 */
	Object loaderThreadLock = new Object();
	
	/**
	 * Only stores state; init must be called next to read preferences and parse the descriptions.
	 */
	public AnimatedWallpaperManager(GLSurfaceView surface, AssetManager assetManager, int surfaceWidth, int surfaceHeight, Orientation orientation, boolean previewMode) {
		this.currentLoadingWallpaperFirstFrameTextureHandle = this.lastFramePlayedTextureHandle = -1;
		this.assetManager = assetManager;
		this.surfaceWidth = surfaceWidth;
		this.surfaceHeight = surfaceHeight;
		this.surfaceRef = new WeakReference<GLSurfaceView>(surface);
		this.mContext = surface.getContext().getApplicationContext();
		this.mOrientation = orientation;
		this.previewMode = previewMode;
		// The same "settings" file is opened by WallpaperTimer and the observer, so all of them
		// read and write the same keys.
		this.prefs = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	/**
	 * Registers for preference changes, loads every mode from preferences, then parses the XML;
	 * the parse must come before initLastWallpaperLoaded because that method indexes
	 * wallpaperDescription.
	 */
	public void init() {
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		autoLoop = prefs.getBoolean("ui_auto_rotation", this.mContext.getResources().getBoolean(R.bool.ui_auto_rotation_default));
		boolean easyTap = prefs.getBoolean("ui_easytap", this.mContext.getResources().getBoolean(R.bool.ui_easytap_default));
		
		updateSpeedModifier();

		// Random order is never enabled in preview mode; the field keeps its false default.
		if (!previewMode) {
			random = prefs.getBoolean("ui_random", this.mContext.getResources().getBoolean(R.bool.ui_random_default));
		}

		this.displayNextWallpaper1stFrame = prefs.getBoolean("ui_transition", this.mContext.getResources().getBoolean(R.bool.ui_transition_default));
		
		if (!previewMode) {
			timer = prefs.getBoolean("ui_timer", this.mContext.getResources().getBoolean(R.bool.ui_timer_default));
			thisRef = new WeakReference<AnimatedWallpaperManager>(this);
			managerObserver = new AnimatedWallpaperManagerObserver(mContext.getApplicationContext(), thisRef);
			// Outside preview, the timer forces looping and starts the process-wide timer with
			// this manager's observer attached.
			if (timer) {
				autoLoop = true;
				WallpaperTimer.getInstance(mContext).launchTimer();
				WallpaperTimer.getInstance(mContext).addObserver(managerObserver);
			}
		} else {
			// In preview, an enabled timer only disables looping; no timer is started.
			if (prefs.getBoolean("ui_timer", this.mContext.getResources().getBoolean(R.bool.ui_timer_default))) {
				this.autoLoop = false;
			}
		}

		loadXmlConfig();
		initLastWallpaperLoaded();
		
		// Called only in preview when looping or easy tap is on.
		if (previewMode && (autoLoop || easyTap)) {
			WallpaperService.deleteWallpapers(false);
		}
		
	}
	
	/**
	 * Reads the embedded wallpaper config xml file.
	 */
    private void loadXmlConfig() {
        InputStream configStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            configStream = assetManager.open("wallpapers_description.xml");
            xpp.setInput(configStream, null);
            
            // Accumulators for the current wallpaper element; position and setId are running
            // counters that are never reset, while the other fields reset at each wallpaper start
            // tag.
            String file = null;
            int frameDelay = 0, imageWidth = 0, imageHeight = 0, frameNumber = 0, position = 0, setId = 0;
            
            boolean inASet = false;

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().compareTo("set") == 0) {
                    	inASet = true;
                    }
                    else if (xpp.getName().compareTo("wallpaper") == 0) {
                    	// Resetting here means a wallpaper missing a child element records null or
                    	// 0 rather than its predecessor's value.
                    	file = null;
                    	frameDelay = 0;
                    	imageWidth = 0;
                    	imageHeight = 0;
                    	frameNumber = 0;
                    }
                    else if (xpp.getName().compareTo("file") == 0) {
                    	// nextText returns the element's text content and leaves the parser on the
                    	// end tag.
                    	file = xpp.nextText();
                    }
                    else if (xpp.getName().compareTo("frame_delay") == 0) {
                    	frameDelay = Integer.parseInt(xpp.nextText());
                    }
                    else if (xpp.getName().compareTo("image_width") == 0) {
                    	imageWidth = Integer.parseInt(xpp.nextText());
                    }
                    else if (xpp.getName().compareTo("image_height") == 0) {
                    	imageHeight = Integer.parseInt(xpp.nextText());
                    }
                    else if (xpp.getName().compareTo("frame_number") == 0) {
                    	frameNumber = Integer.parseInt(xpp.nextText());
                    }
                }
                else if(eventType == XmlPullParser.END_TAG) {
                    // Each closed set bumps setId, so sets are named embedded0, embedded1 and so
                    // on in document order; wallpapers outside any set get no "set" key.
                    if (xpp.getName().compareTo("set") == 0) {
                    	inASet = false;
                    	setId++;
                    }
                    else if (xpp.getName().compareTo("wallpaper") == 0) {
                    	HashMap<String, Object> wallpaperProps = new HashMap<String, Object>();
                    	// Positions run 0, 1, 2 in parse order, matching the list index, which
                    	// every wallpaperDescription.get(position) call relies on.
                    	wallpaperProps.put("position", position);
                    	wallpaperProps.put("file", file);
                    	wallpaperProps.put("frame_delay", frameDelay);
                    	wallpaperProps.put("image_width", imageWidth);
                    	wallpaperProps.put("image_height", imageHeight);
                    	wallpaperProps.put("frame_number", frameNumber);
                    	if(inASet) {
                    		wallpaperProps.put("set", "embedded" + setId);
                    	}
                    	wallpaperDescription.add(wallpaperProps);
                    	position++;
                    }
                }

                eventType = xpp.next();
            }
            
            // Remove set key when the set holds a single wallpaper
            for (HashMap<String, Object>hm: wallpaperDescription) {
            	if (hm.get("set") != null) {
            		if (countWpInSet((String)hm.get("set")) == 1) {
            			hm.remove("set");
            		}
            	}
            }
            
            wallpaperNumber = wallpaperDescription.size();
            initialized = true;
        } catch (Exception e) {
            Log.e(TAG, "Error while loading embedded wallpapers, check xml structure", e);
        } finally {
            try {
                if (configStream != null) {
                    configStream.close();
                }
            } catch (IOException e) {
            }
        }
        // Runs even after a failed parse, over whatever descriptions were collected.
        setRandomDrawSet();
    }
    
    /**
     * Picks lastWallpaperLoaded so the first load lands on the right position. With standalone
     * position 4 last played and auto rotation on, the value becomes 3 and the next load replays
     * 4; with rotation off it stays 4 and 5 loads next. With nothing played (-1) and rotation on,
     * -2 is stored and getWallpaperToBeLoaded clamps it to 0.
     */
    public void initLastWallpaperLoaded() {
    	if (!timer) {
    		this.lastWallpaperPlayed = prefs.getInt("last_wallpaper_played", -1);
            boolean autoRotation = prefs.getBoolean("ui_auto_rotation", this.mContext.getResources().getBoolean(R.bool.ui_auto_rotation_default));
            
            // A played set part restarts its set from the first part, one before it.
            if (this.lastWallpaperPlayed != -1 && wallpaperDescription.get(lastWallpaperPlayed).get("set") != null) {
            	this.lastWallpaperLoaded = getFirstWpInSetPosition(lastWallpaperPlayed) - 1;
            }
            else {
	            int marginLastAnimPlayed = 0; 
	            if (autoRotation) {
	            	marginLastAnimPlayed--;
	            }
	            this.lastWallpaperLoaded = lastWallpaperPlayed + marginLastAnimPlayed;
            }
    	}
    	else {
    		// The timed loop keeps its own persisted index, defaulting to 0, and loads that unit
    		// next; a set again starts from its first part.
    		int wallpaperOnTimedLoop = prefs.getInt("wallpaper_on_timed_loop", 0);
    		if (wallpaperOnTimedLoop >= 0 && wallpaperDescription.get(wallpaperOnTimedLoop).get("set") != null) {
            	this.lastWallpaperLoaded = getFirstWpInSetPosition(wallpaperOnTimedLoop) - 1;
    		}
    		else {
    			this.lastWallpaperLoaded = wallpaperOnTimedLoop - 1;
    		}
    	}
    	
    	// Clears the flag that setLastWallpaperPlayed raises in preview mode.
    	if (!previewMode) {
    		prefs.edit().putBoolean("wallpaper_played_in_pm", false).commit();
    	}
    }
	
	/**
	 * Loads the next wallpaper in list
	 */
	public void loadNextWallpaper() {
		// Refused requests start no thread.
		if (!canLoadNextWallpaper()) {
			return;
		}
		// Each accepted request gets its own thread, tracked in launchedThreads until stopThreads
		// clears that list.
		Thread animationLoaderThread = new Thread(new WallpaperLoader(this));

		animationLoaderThread.start();
		launchedThreads.add(animationLoaderThread);
	}

	/**
	 * The limits on queueing one more wallpaper, on the queue as it is now. The loader checks them
	 * again when its turn comes, since loaders started together counted none of each other.
	 */
	boolean canLoadNextWallpaper() {
		boolean easyTap = prefs.getBoolean("ui_easytap", this.mContext.getResources().getBoolean(R.bool.ui_easytap_default));
		// A full queue refuses, unless easy tap, looping or timer is on and the tail belongs to a
		// set, so a set may grow past the cap to hold all its parts.
		synchronized (wallpaperList) {
			if (wallpaperList.size() >= ApplicationConstants.MAX_PRELOADED_WALLPAPER
					&& ((!easyTap && !autoLoop && !timer) || this.getLastWallpaperLoaded().getSetId() == null)) {
				return false;
			}
		}
		synchronized (wallpaperList) {
			// While looping, a standalone head or a fully loaded set at the head replays by
			// itself, so nothing more is queued.
			if (autoLoop && (wallpaperList.size() >= 1
					&& (!wallpaperList.getFirst().isSet() || this.isFullyLoaded(wallpaperList.getFirst().getSetId())))) {
				return false;
			}
		}
		// Timer mode without looping stops once more than one unit, a standalone wallpaper or a
		// whole set, is queued.
		if (!autoLoop && timer && this.countWallpaperUnit() > 1) {
			return false;
		}
		return true;
	}

	/**
	 * For an unfinished load, steps lastWallpaperLoaded back by one so the same position is tried
	 * again, closes the streams and drops the wallpaper. For a finished one, only removes
	 * lastLoaderThread from launchedThreads.
	 */
	final void cancelLoad(AnimatedWallpaper wp, ZipInputStream zipStream, InputStream inputStream) {
		if(!wp.isLoaded()) {
			setLastWallpaperLoaded(lastWallpaperLoaded - 1);

			try {
				if (zipStream != null) {
					zipStream.close();
					// The raw stream is closed only alongside a non-null zip stream.
					inputStream.close();
				}
			} catch (IOException e) {
			}
			
			GLSurfaceView surface = surfaceRef.get();
			if (surface != null && !destroyingManager) {
				// GL textures may only be deleted on the render thread, so the deletion is queued
				// there.
				surface.queueEvent(new Runnable() {
					public void run() {
						synchronized (wallpaperList) {
							if(WallpaperService.OPENGL_CONTEXT_PRESERVED) {
								// With a preserved context, texture 0, the first frame, is kept
								// for drawSavedFirstFrame and deletion starts at index 1 for
								// length - 1 handles.
								currentLoadingWallpaperFirstFrameTextureHandle = wp.getTextureHandle()[0];
								GLES20.glDeleteTextures(wp.getTextureHandle().length - 1, wp.getTextureHandle(), 1);
								GlesUtils.checkGlError("glDeleteTextures");
							}
							else {
								GLES20.glDeleteTextures(wp.getTextureHandle().length, wp.getTextureHandle(), 0);
								GlesUtils.checkGlError("glDeleteTextures");
							}
							wallpaperList.remove(wp);
						}
					}
				});
			}
			// Removing it here as well takes it off the queue at once, before the queued event
			// runs; the later remove then finds nothing.
			synchronized (wallpaperList) {
				wallpaperList.remove(wp);
			}
		}
		else {
			launchedThreads.remove(lastLoaderThread);
		}
	}
	
	/**
	 * Displays current loaded animation
	 */
	public boolean drawWallpaper(Frame frame, float[] mMVPMatrix, long elapsedTime) {
		// Returns true only on the frame where the head finished, either removed or reset for
		// replay.
		boolean result = false;

		synchronized (wallpaperList) {
			if (wallpaperList.size() != 0) {
				AnimatedWallpaper currentWp = wallpaperList.getFirst();

				int idxFramePlayed = 0;
				
				// Nothing is drawn until the head has at least its first frame.
				if(currentWp.isLoaded() || currentWp.isFirstFrameLoaded()) {
					
					// The head plays if it has started, transitions are on, no saved last frame
					// exists or looping is on; otherwise the previous wallpaper's saved last frame
					// stays on screen and continuous rendering is switched off.
					if (currentWp.isStarted() || isDisplayNextWallpaper1stFrame() || this.lastFramePlayedTextureHandle == -1 || isAutoLoop()) {
						// The saved last frame is freed as soon as the new head takes over the
						// screen.
						if (this.lastFramePlayedTextureHandle != -1) {
							GLES20.glDeleteTextures(1, new int[]{this.lastFramePlayedTextureHandle}, 0);
							GlesUtils.checkGlError("glDeleteTextures");
							this.lastFramePlayedTextureHandle = -1;
						}

						// draw returns the index of the frame it drew, which becomes the texture
						// kept if the wallpaper completes now.
						idxFramePlayed = currentWp.draw(frame, mMVPMatrix, elapsedTime, speedModifier, mOrientation);
						
					}
					else {
						drawLastWallpaperLastFrame(frame, mMVPMatrix);
						if(surfaceRef.get().getRenderMode() != GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
							surfaceRef.get().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
						}
					}
					
					if(currentLoadingWallpaperFirstFrameTextureHandle != -1) {
						GLES20.glDeleteTextures(1, new int[]{currentLoadingWallpaperFirstFrameTextureHandle}, 0);
						GlesUtils.checkGlError("glDeleteTextures");
						currentLoadingWallpaperFirstFrameTextureHandle = -1;
					}

					// Runs on every frame of a started head, so the persisted position tracks what
					// is on screen.
					if(currentWp.isStarted()) {
						setLastWallpaperPlayed(currentWp.getPositionInSequence());
					}
					
					if(currentWp.isCompleted()) {
						// Without looping, only the frame just shown survives as
						// lastFramePlayedTextureHandle and the head leaves the queue.
						if(!autoLoop) {
							lastFramePlayedTextureHandle = currentWp.getTextureHandle()[idxFramePlayed];
							currentWp.deleteTexturesExcept(idxFramePlayed);
							wallpaperList.removeFirst();
						}
						else {
							// While looping, a set part moves to the tail so the next part plays
							// next, e.g. [5,6,7] becomes [6,7,5]; a standalone head stays first
							// and replays.
							currentWp.reinitStateToReplay();
							if (currentWp.isSet()) {
								wallpaperList.addLast(wallpaperList.removeFirst());
							}
						}
						result = true;
					}
					else {
						result = currentWp.isCompleted();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns whether the head's first frame was drawn; false on an empty queue or when the frame
	 * is not ready.
	 */
	public boolean drawNextWallpaperFirstFrame(Frame frame, float[] mMVPMatrix) {
		synchronized (wallpaperList) {
			boolean result = false;
			if(wallpaperList != null) {
				if ( wallpaperList.size() != 0) {
					if(isNextWallpaperFirstFrameLoaded()) {
						wallpaperList.getFirst().drawFirstFrame(frame, mMVPMatrix, mOrientation);
						result = true;
					}
				}
			}
			return result;
		}
	}
	
	public void drawLastWallpaperLastFrame(Frame frame, float[] mMVPMatrix) {
		AnimatedWallpaper.drawSpecificTexture(frame, mMVPMatrix, this.lastFramePlayedTextureHandle, this.mOrientation);
	}

	/**
	 * Reads the head without the queue lock and needs a non-empty queue, since LinkedList.getFirst
	 * throws NoSuchElementException on empty.
	 */
	public void drawWallpaperLastFrame(Frame frame, float[] mMVPMatrix) {
		wallpaperList.getFirst().drawLastFrame(frame, mMVPMatrix, mOrientation);
	}
	
	/**
	 * Same precondition as above, but for the tail.
	 */
	public void drawLastWallpaperLastFrameInLoopMode(Frame frame, float[] mMVPMatrix) {
		wallpaperList.getLast().drawLastFrame(frame, mMVPMatrix, mOrientation);
	}
	
	public void drawSavedFirstFrame(Frame frame, float[] mMVPMatrix) {
		AnimatedWallpaper.drawSpecificTexture(frame, mMVPMatrix, this.currentLoadingWallpaperFirstFrameTextureHandle, this.mOrientation);
	}

	/**
	 * Reacts to settings changes under the queue lock; the nested synchronized blocks on the same
	 * list re-enter the lock already held. The main effects are new mode flags and flushing the
	 * queued wallpapers on the render thread.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		synchronized (wallpaperList) {
			if(key.compareTo("ui_auto_rotation") == 0) {
				boolean prefAutoRotation = sharedPreferences.getBoolean("ui_auto_rotation", mContext.getResources().getBoolean(R.bool.ui_auto_rotation_default));
				// Turning rotation on clears random; turning it off re-runs this method for
				// "ui_random", which outside preview re-reads it and flushes the queue.
				if(prefAutoRotation) {
					random = false;
				}
				else {
					onSharedPreferenceChanged(sharedPreferences, "ui_random");
				}
				// Looping follows rotation unless the timer is on: on without timer gives true,
				// off with timer true, off without timer false, and on with timer leaves it
				// unchanged.
				if (prefAutoRotation && !timer) {
					autoLoop = true;
				}
				else if (!prefAutoRotation && timer) {
					autoLoop = true;
				}
				else if (!prefAutoRotation && !timer) {
					autoLoop = false;
				}
				
				// Preview with looping flushes the queue and repositions loading at the last
				// played wallpaper.
				if (previewMode && (autoLoop)) {
					
					deleteWallpapersOnRenderThread();
					
					// In preview, lastWallpaperLoaded becomes the last played position, defaulting
					// to 0, or one before its set's first part, so the set loads from its start.
					if(this.lastWallpaperPlayed != -1 && wallpaperDescription.get(lastWallpaperPlayed).get("set") != null) {
						this.setLastWallpaperLoaded(getFirstWpInSetPosition(lastWallpaperPlayed) - 1);
					}
					else {
						setLastWallpaperLoaded(sharedPreferences.getInt("last_wallpaper_played", 0));
					}
				}
				if (!previewMode && (autoLoop)) {
					deleteWallpapersOnRenderThread();
				}
				else if (!autoLoop) {
					synchronized (wallpaperList) {
						if (wallpaperList.size() != 0 && wallpaperList.getFirst().isSet()) {
							deleteWallpapersOnRenderThread();
						}
					}
				}
			}
			else if (key.compareTo("ui_playback_speed") == 0) {
				// The head restarts from its beginning so it plays at the new speed.
				updateSpeedModifier();
				synchronized (wallpaperList) {
					if(wallpaperList != null && wallpaperList.size() > 0) {
						wallpaperList.getFirst().reinitStateToReplay();
					}
				}
			}
			else if (key.compareTo("ui_transition") == 0) {
				this.displayNextWallpaper1stFrame = sharedPreferences.getBoolean("ui_transition", this.mContext.getResources().getBoolean(R.bool.ui_transition_default));
			}
			else if (key.compareTo("ui_easytap") == 0) {
				boolean easyTap = sharedPreferences.getBoolean("ui_easytap", this.mContext.getResources().getBoolean(R.bool.ui_easytap_default));
				// Enabling easy tap flushes the queue; disabling it changes nothing here.
				if(easyTap) {
					deleteWallpapersOnRenderThread();
				}
			}
			else if (key.compareTo("ui_random") == 0) {
				// Random order is ignored in preview mode.
				if (!previewMode) {
					random = sharedPreferences.getBoolean("ui_random", this.mContext.getResources().getBoolean(R.bool.ui_random_default));
					deleteWallpapersOnRenderThread();
				}
			}
			else if (key.compareTo("ui_timer") == 0) { 
				timer = sharedPreferences.getBoolean("ui_timer", this.mContext.getResources().getBoolean(R.bool.ui_timer_default));
				
				// Preview seeds the timed-loop index from the last played wallpaper (0 if none, a
				// set's first part for a set part) and then clears timer, so no timer ever runs in
				// preview.
				if (previewMode) {
					if (timer) {
						if (this.lastWallpaperPlayed < 0) {
							sharedPreferences.edit().putInt("wallpaper_on_timed_loop", 0).commit();
						}
						else if (wallpaperDescription.get(lastWallpaperPlayed).get("set") == null) {
							sharedPreferences.edit().putInt("wallpaper_on_timed_loop", lastWallpaperPlayed).commit();
						}
						else {
							sharedPreferences.edit().putInt("wallpaper_on_timed_loop", getFirstWpInSetPosition(lastWallpaperPlayed)).commit();
						}
						autoLoop = false;
						synchronized (wallpaperList) {
							if(wallpaperList.size() != 0 && wallpaperList.getFirst().isSet()) {
								deleteWallpapersOnRenderThread();
							}
						}
					}
					else {
						boolean prefAutoRotation = sharedPreferences.getBoolean("ui_auto_rotation", mContext.getResources().getBoolean(R.bool.ui_auto_rotation_default));
						if (prefAutoRotation) {
							autoLoop = true;
						}
					}
					// With only one unit in the descriptions there is nothing to advance to, so
					// looping is forced.
					if (countPreloadedWallpaperUnit() == 1) {
						autoLoop = true;
					}

					timer = false;
				}
				else {
					// Outside preview, enabling the timer registers the observer, flushes, forces
					// looping and restarts the timer; disabling it deregisters, cancels the timer
					// and stops looping unless rotation is on.
					if (timer) {
						WallpaperTimer.getInstance(mContext).addObserver(managerObserver);
						deleteWallpapersOnRenderThread();
					}
					else {
						WallpaperTimer.getInstance(mContext).deleteObserver(managerObserver);
					}

					if (timer) {
						autoLoop = true;
					}
					else {
						WallpaperTimer.getInstance(mContext).resetTimer();
						boolean prefAutoRotation = prefs.getBoolean("ui_auto_rotation", this.mContext.getResources().getBoolean(R.bool.ui_auto_rotation_default));
						if (!prefAutoRotation) {
							autoLoop = false;
						}
					}
					if (countPreloadedWallpaperUnit() == 1) {
						autoLoop = true;
					}
					if (timer) {
						WallpaperTimer.getInstance(mContext).launchTimer();
					}

				}
			}
			else if (key.compareTo("ui_timer_interval") == 0) {
				// launchTimer cancels the running schedule before starting one with the new
				// interval.
				WallpaperTimer.getInstance(mContext).launchTimer();
			}
		}
	}

	/**
	 * Example: standalone 0 and 1 plus a set at 2..4 give [0, 1, 2].
	 */
	private void setRandomDrawSet() {
		randomDrawSet = new ArrayList<Integer>();
		for (HashMap<String, Object> hm: wallpaperDescription) {
			if(hm.get("set") == null) {
				randomDrawSet.add((Integer)hm.get("position"));
			}
			else {
				if((Integer)hm.get("position") == getFirstWpInSetPosition((Integer)hm.get("position"))) {
					randomDrawSet.add((Integer)hm.get("position"));
				}
			}

		}
	}

	/**
	 * Maps setting 0 to the slow resource percentage, 1 to normal speed and 2 to the fast one.
	 */
	private void updateSpeedModifier() {
		int speedValue = prefs.getInt("ui_playback_speed", mContext.getResources().getInteger(R.integer.ui_playback_speed_default));

		// Retrieve animation speed
		TypedValue typedValue = new TypedValue();

		switch (speedValue) {
		case 0:
			mContext.getResources().getValue(R.dimen.PLAYBACK_PROGRESS_SLOW_PERCENTAGE, typedValue, true);
			speedModifier = typedValue.getFloat();
			break;
		case 1:
			speedModifier = 1;
			break;
		case 2:
			mContext.getResources().getValue(R.dimen.PLAYBACK_PROGRESS_FAST_PERCENTAGE, typedValue, true);
			speedModifier = typedValue.getFloat();
			break;
		default:
			break;
		}
	}


	
	/**
	 * Does nothing once the surface has been collected; otherwise clears the whole queue on the
	 * render thread, holding loaderThreadLock and then the queue lock, and flushes GL.
	 */
	public void deleteWallpapersOnRenderThread() {
		
		GLSurfaceView surface = surfaceRef.get();
		if (surface != null) {
			surface.queueEvent(new Runnable() {
				public void run() {
					synchronized (loaderThreadLock) {
						deleteWallpapers(0);
						GLES20.glFlush();
						GlesUtils.checkGlError("glFlush");
					}
				}
			});
		}
	}

	/**
	 * Same as above but keeps the first offset entries.
	 */
	public void deleteWallpapersOnRenderThread(final int offset) {

		GLSurfaceView surface = surfaceRef.get();
		if (surface != null) {
			surface.queueEvent(new Runnable() {
				public void run() {
					synchronized (loaderThreadLock) {
						deleteWallpapers(offset);
						GLES20.glFlush();
						GlesUtils.checkGlError("glFlush");
					}
				}
			});
		}
	}

	/**
	 * Collects the entries first and removes them afterwards so indexes stay valid during the
	 * scan; offset 1 on a three-item queue removes items 1 and 2 and keeps the head.
	 */
	public void deleteWallpapers(int offset) {
		synchronized(wallpaperList) {
			int animationListSize = wallpaperList.size();
			List<AnimatedWallpaper> wpToRemove = new ArrayList<AnimatedWallpaper>();
			for(int i = offset; i < animationListSize; i++) {
				AnimatedWallpaper wp = wallpaperList.get(i);
				wpToRemove.add(wp);
			}
			for (AnimatedWallpaper wp: wpToRemove) {
				wp.deleteTextures();
				wallpaperList.remove(wp);
			}	
		}
	}

	public void deleteWallpaperAt(int position) {
		synchronized(wallpaperList) {
			// Positions at or past the end are ignored; a negative one makes LinkedList.remove
			// throw.
			if(position < wallpaperList.size()) {
				AnimatedWallpaper wp = wallpaperList.remove(position);
				wp.deleteTextures();
			}
		}
	}

	/**
	 * Removes every queued part of the given set, wherever it sits in the queue.
	 */
	public void deleteWallpapers(String setId) {
		synchronized (wallpaperList) {
			int animationListSize = wallpaperList.size();
			List<AnimatedWallpaper> wpToRemove = new ArrayList<AnimatedWallpaper>();
			for(int i = 0; i < animationListSize; i++) {
				AnimatedWallpaper wp = wallpaperList.get(i);
				if(wp.isSet() && wp.getSetId().compareTo(setId) == 0) {
					wpToRemove.add(wp);
				}
			}
			for (AnimatedWallpaper wp: wpToRemove) {
				wp.deleteTextures();
				wallpaperList.remove(wp);
			}	
		}
	}
	
	public void logLoadedWallpapers() {
		synchronized (wallpaperList) {
			Log.d(TAG, "List order");
			for (AnimatedWallpaper wp: wallpaperList) {
				Log.d(TAG, wp.getId() + "");
			}
		}
	}
	
	/**
	 * Sets the flag read through isThreadsStopped and forgets the thread references without
	 * interrupting the threads.
	 */
	public void stopThreads() {
		stopThreads = true;
		launchedThreads.clear();
	}

	public void resumeThreads() {
		synchronized (wallpaperList) {
			stopThreads = false;
		}
	}
	
	/**
	 * Without the timer, loading resumes after the current tail and tops the queue up to
	 * PRELOADED_WALLPAPER, plus one more when easy tap or rotation is on. With the timer, only one
	 * load is requested.
	 */
	public void reloadAnimations() {
		synchronized (wallpaperList) {
			logLoadedWallpapers();
			
			if (!timer) {
				if(wallpaperList.size() != 0) {
					// Taking the tail's position makes the next load follow what is already
					// queued, not the stored counter.
					lastWallpaperLoaded = wallpaperList.getLast().getPositionInSequence();
				}
				int preloadedAnims = wallpaperList.size();
				// The bound uses the size before loading; each call still passes through
				// canLoadNextWallpaper and may be refused.
				for(int i = 0; i < ApplicationConstants.PRELOADED_WALLPAPER - preloadedAnims; i++) {
					loadNextWallpaper();
				}

				// This local reads the rotation preference and shadows the field.
				boolean autoLoop = prefs.getBoolean("ui_auto_rotation", this.mContext.getResources().getBoolean(R.bool.ui_auto_rotation_default));
				boolean easyTap = prefs.getBoolean("ui_easytap", this.mContext.getResources().getBoolean(R.bool.ui_easytap_default));
				if(preloadedAnims >= ApplicationConstants.PRELOADED_WALLPAPER && (easyTap || autoLoop)) {
					loadNextWallpaper();
				}
			}
			else {
				int wallpaperOnTimedLoop = prefs.getInt("wallpaper_on_timed_loop", 0);
				// An empty queue whose timed-loop unit is a set turns looping on before loading.
				if (wallpaperList.size() == 0 && !autoLoop && wallpaperDescription.get(wallpaperOnTimedLoop).get("set") != null) {
					autoLoop = true;
				}
				loadNextWallpaper();
			}
		}
	}
	
	/**
	 * Stops listening to preferences and the timer, marks the manager as destroyed so cancelLoad
	 * skips GL work, and cancels LaunchDispatcher.scheduleFuture when one exists.
	 */
	public void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (managerObserver != null) {
			WallpaperTimer.getInstance(this.mContext).deleteObserver(managerObserver);
		}
		this.destroyingManager = true;
		this.stopThreads  = true;
		if (LaunchDispatcher.scheduleFuture != null) {
			LaunchDispatcher.scheduleFuture.cancel(true);
		}
	}
	
	/**
	 * Throws on an empty queue, since getFirst has no element to return.
	 */
	public long getCurrentWallpaperFrameDelay() {
		synchronized (wallpaperList) {
			return wallpaperList.getFirst().getFrameDelay(); 
		}
	}
	
	public boolean isNextWallpaperFirstFrameLoaded() {
		boolean result = false;
		synchronized (wallpaperList) {
			if (wallpaperList.size() != 0) {
				AnimatedWallpaper wp = wallpaperList.getFirst();
				if(wp != null && (wp.isFirstFrameLoaded())) { 
					result = true;
				}
			}	
			return result;
		}
	}
	
	/**
	 * A standalone wallpaper counts once, and a set counts once however many of its parts are
	 * queued; [A, S1a, S1b, B] gives 3.
	 */
	public int countWallpaperUnit() {
		int wpUnit = 0;
		TreeSet<String> browsedSets = new TreeSet<String>();
		synchronized (wallpaperList) {
			for (AnimatedWallpaper aw : wallpaperList) {
				if (!aw.isSet() || aw.isSet() && !browsedSets.contains(aw.getSetId())) {
					wpUnit++;
				}
				if (aw.isSet()) {
					browsedSets.add(aw.getSetId());
				}
			}
		}
		return wpUnit;
	}
	
	/**
	 * Same count over the descriptions, i.e. the number of playable units.
	 */
	public int countPreloadedWallpaperUnit() {
		int wpUnit = 0;
		TreeSet<String> browsedSets = new TreeSet<String>();
		for (HashMap<String, Object> aw : wallpaperDescription) {
			if ((aw.get("set") == null) || ((aw.get("set") != null) && !browsedSets.contains(aw.get("set")))) {
				wpUnit++;
			}
			if (aw.get("set") != null) {
				browsedSets.add((String)aw.get("set"));
			}
		}
		return wpUnit;
	}
	
	public AnimatedWallpaper getCurrentWallpaper() {
		synchronized (wallpaperList) {
			if (wallpaperList.size() == 0) {
				return null;
			}
			else {
				return wallpaperList.getFirst();
			}
		}
	}
	
	/**
	 * Returns the tail wallpaper object or null, unlike getLastWallpaperLoadedValue which returns
	 * a description position.
	 */
	public AnimatedWallpaper getLastWallpaperLoaded() {
		synchronized (wallpaperList) {
			if (wallpaperList.size() == 0) {
				return null;
			}
			else {
				return wallpaperList.getLast();
			}
		}
	}

	public int getLastWallpaperLoadedValue() {
		return this.lastWallpaperLoaded;
	}
	
	/**
	 * Example with 6 descriptions: 5 wraps to 0, 2 gives 3, and -2 gives -1, which is clamped to
	 * 0.
	 */
	public HashMap<String, Object> getWallpaperToBeLoaded(){
		int animationToPlay = (lastWallpaperLoaded + 1) % wallpaperNumber;
		if (animationToPlay < 0) {
			animationToPlay = 0;
		}
		return wallpaperDescription.get(animationToPlay);
	}
	
	/**
	 * True when the queue holds at least as many loaded parts of the set as the descriptions list;
	 * an id with no members is always fully loaded.
	 */
	public boolean isFullyLoaded(String setId) {
		int setWpNb = 0;

		for (HashMap<String, Object> map: wallpaperDescription) {
			String curSetId = (String)map.get("set");
			if(curSetId != null && curSetId.compareTo(setId) == 0) {
				setWpNb++;
			}
		}
		synchronized (wallpaperList) {
			int loadedWpInSet = 0;
			for (AnimatedWallpaper wp : wallpaperList) {
				if (wp.isSet() && wp.getSetId().compareTo(setId) == 0 && wp.isLoaded()) {
					loadedWpInSet++;
				}
			}
			return loadedWpInSet >= setWpNb;
		}
	}
	
	/**
	 * Iterates without the queue lock; true if any queued set part belongs to a set that is fully
	 * loaded.
	 */
	public boolean contains1FullyLoadedSet() {
		boolean fullyLoadedSetFound = false;
		String lastSetCheckedId = "";
		for (AnimatedWallpaper wp: wallpaperList) {
			if (wp.isSet() && isFullyLoaded(wp.getSetId()) && wp.getSetId().compareTo(lastSetCheckedId) != 0) {
				lastSetCheckedId = wp.getSetId();
				fullyLoadedSetFound = true;
			}
		}
		return fullyLoadedSetFound;
	}
	
	/**
	 * True only when the set's last described part is queued and loaded; an unknown id leaves -1,
	 * which no queued position matches.
	 */
	public boolean hasBeenFullyLoaded(String setId) {
		boolean res = false;
		int lastWpInSetPosition = -1;
		for (HashMap<String, Object> hm: wallpaperDescription) {
			String curWpSetId = (String)hm.get("set");
			if (curWpSetId != null && curWpSetId.compareTo(setId) == 0) {
				lastWpInSetPosition = (Integer)hm.get("position");
			}
		}
		synchronized (wallpaperList) {
			for (AnimatedWallpaper wp: wallpaperList) {
				if (wp.isSet() && wp.getSetId().compareTo(setId) == 0 && wp.getPositionInSequence() == lastWpInSetPosition && wp.isLoaded()) {
					res = true;
					break;
				}
			}
		return res;
		}
	}
	
	/**
	 * Returns false when the set's parts appear out of order, e.g. rotated as [6,7,5], or start
	 * after the first part. Otherwise returns true when the set is queued and the tail is not its
	 * last part; with parts 5 and 6 of a 5..7 set queued it is true, and once 7 is the tail it is
	 * false.
	 */
	public boolean isLoading(String setId) {
		boolean loading = false;
		boolean containsSetWp = false;
		boolean firstWpInSetMet = false;
		int lastPosInSetMet = -1;

			synchronized (wallpaperList) {
				for (AnimatedWallpaper wp : wallpaperList) {
					if (wp.isSet() && wp.getSetId().compareTo(setId) == 0) {
						containsSetWp = true;
						if (firstWpInSetMet || wp.getPositionInSequence() == getFirstWpInSetPosition(wp.getPositionInSequence())) {
							firstWpInSetMet = true;
							if (wp.getPositionInSequence() >= lastPosInSetMet) {
								lastPosInSetMet = wp.getPositionInSequence();
							}
							else {
								return loading;
							}
						} else {
							return loading;
						}
					}
				}
			
			if (containsSetWp) {
				if(this.getLastWallpaperLoaded() != null && this.getLastWallpaperLoaded().getPositionInSequence() != getLastWpInSetPosition(this.getLastWallpaperLoaded().getPositionInSequence())) {
					loading = true;
				}
			}
		}
		return loading;
	}
	
	/**
	 * Expects a position inside a set; returns the first described position sharing that set id.
	 */
	public int getFirstWpInSetPosition(int position) {
		String curWpSetId = (String)wallpaperDescription.get(position).get("set");
		int firstWpInSetPosition = -1;
		for (HashMap<String, Object> hm: wallpaperDescription) {
			String setId = (String)hm.get("set");
			if (setId != null && setId.compareTo(curWpSetId) == 0) {
				firstWpInSetPosition = (Integer)hm.get("position");
				break;
			}
		}
		return firstWpInSetPosition;
	}

	/**
	 * Returns the last described position of the set, or -1 for a standalone wallpaper.
	 */
	public int getLastWpInSetPosition(int position) {
		String curWpSetId = (String)wallpaperDescription.get(position).get("set");
		int lastWpInSetPosition = -1;
		for (HashMap<String, Object> hm: wallpaperDescription) {
			String setId = (String)hm.get("set");
			if (setId != null && curWpSetId != null && setId.compareTo(curWpSetId) == 0) {
				lastWpInSetPosition = (Integer)hm.get("position");
			}
		}
		return lastWpInSetPosition;
	}
	
	public int countWpInSet(String setId) {
		int count = 0;
		for (HashMap<String, Object> hm: wallpaperDescription) {
			if (hm.get("set") != null && ((String)hm.get("set")).compareTo(setId) == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The lock is released on return, so callers iterating the live list must synchronize on it
	 * themselves.
	 */
	public LinkedList<AnimatedWallpaper> getWallpaperList() {
		synchronized (wallpaperList) {
			return wallpaperList;
		}
	}

	public List<HashMap<String, Object>> getWallpapersDescription() {
		return wallpaperDescription;
	}

	public List<Thread> getLaunchedThreads() {
		return launchedThreads;
	}
	
	/**
	 * Timer callback that advances the persisted timed-loop index by one unit and requests the
	 * next load. If the head already is that unit, it turns looping on and points
	 * lastWallpaperLoaded at the unit's end; otherwise it turns looping off so the head finishes
	 * and is dropped.
	 */
	static class AnimatedWallpaperManagerObserver implements Observer {
		
		private Context mContext;
		private WeakReference<AnimatedWallpaperManager> managerRef;
		
		public AnimatedWallpaperManagerObserver(Context context, WeakReference<AnimatedWallpaperManager> managerRef) {
			this.mContext = context;
			this.managerRef = managerRef;
		}
		
		public void update(Observable observable, Object data) {

			AnimatedWallpaperManager manager = managerRef.get();
			if (manager == null) {
				// Once the manager has been collected, the observer deregisters itself.
				WallpaperTimer.getInstance(mContext).deleteObserver(this);
			}
			else {
				Log.d("Observer", "Timer update");
				manager.logLoadedWallpapers();
				SharedPreferences prefs = this.mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
				int wallpaperOnTimedLoop = prefs.getInt("wallpaper_on_timed_loop", 0);
				String setId = (String) manager.getWallpapersDescription().get(wallpaperOnTimedLoop).get("set");
				if (setId == null) {
					wallpaperOnTimedLoop = (wallpaperOnTimedLoop +1) % AnimatedWallpaperManager.wallpaperNumber; 
				}
				else {
					// A set is skipped as a whole; with 6 descriptions and a set at 3..5, index 3
					// becomes (5 + 1) % 6 = 0.
					wallpaperOnTimedLoop = (manager.getLastWpInSetPosition(wallpaperOnTimedLoop) + 1) % AnimatedWallpaperManager.wallpaperNumber;
				}
				prefs.edit().putInt("wallpaper_on_timed_loop", wallpaperOnTimedLoop).commit();
				
				boolean loopFound = false;
				AnimatedWallpaper curWp = null;
				if (manager.getWallpaperList().size() > 0) {
					curWp = manager.getWallpaperList().getFirst();
					loopFound = true;
				}
				HashMap<String, Object> wpTLoop = manager.getWallpapersDescription().get(wallpaperOnTimedLoop);

				if ((loopFound && curWp.isSet() && wpTLoop.get("set") != null && curWp.getSetId().compareTo((String)wpTLoop.get("set")) == 0)
						|| (loopFound && !curWp.isSet() && wpTLoop.get("set") == null && curWp.getPositionInSequence() == (Integer)wpTLoop.get("position")))
				{
					manager.setAutoLoop(true);
					if (curWp.isSet()) {
						manager.setLastWallpaperLoaded(manager.getLastWpInSetPosition(curWp.getPositionInSequence()));
					}
					else {
						manager.setLastWallpaperLoaded(curWp.getPositionInSequence());
					}
				}
				else {
					manager.setAutoLoop(false);
				}

				manager.loadNextWallpaper();

			}
		}
	}
	
	/**
	 * Process-wide Observable that notifies its observers on a java.util.Timer thread at the
	 * interval set in preferences, so observer updates run off both the UI and GL threads.
	 */
	static class WallpaperTimer extends Observable {

		private static final String TAG = "WallpaperTimer";
		private static WallpaperTimer mWallpaperTimer;

		private Timer mTimer;
		private TimerTask mTask;
		private long timerInterval; 
		
		private Context mContext;
		private SharedPreferences prefs;
		
		private WallpaperTimer(Context context) {
			this.mContext = context;
			this.prefs = this.mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}
		
		/**
		 * Only the context from the first call is kept; later contexts are ignored.
		 */
		public synchronized static WallpaperTimer getInstance(Context context) {
			if (mWallpaperTimer == null) {
				mWallpaperTimer = new WallpaperTimer(context);
			}
			return mWallpaperTimer;
		}

		/**
		 * The preference holds seconds as a string, so "30" fires first after 30000 ms and then
		 * every 30000 ms; a non-numeric value makes Long.valueOf throw NumberFormatException.
		 */
		public void launchTimer() {
			long prefTimerInterval = Long.valueOf(prefs.getString("ui_timer_interval",
					String.valueOf(mContext.getResources().getInteger(R.integer.ui_timer_interval_default))));	
			this.resetTimer();
			this.mTimer = new Timer();
			this.mTask = new TimerTask() {
				@Override
				public void run() {
					// java.util.Observable skips notifyObservers unless setChanged was called
					// first.
					setChanged();
					notifyObservers();
				}
			};
			this.timerInterval = prefTimerInterval;
			this.mTimer.schedule(mTask, timerInterval * 1000, timerInterval * 1000);
		}

		/**
		 * Cancelling twice is harmless, because mTimer is nulled after the first cancel.
		 */
		public void resetTimer() {
			if (this.mTimer != null) {
				if (mTask != null) {
					mTask.cancel();
				}
				this.mTimer.cancel();
				this.mTimer = null;
			}
		}
	}

	/**
	 * True when a second queued wallpaper already has its first frame.
	 */
	public boolean isNextWallpaperLoadedAndFirstFrameAfterToo() {
		synchronized (wallpaperList) {
			boolean result = false;
			if (wallpaperList.size() >= 2) {
				if (wallpaperList.get(1).isFirstFrameLoaded()) {
					result = true;
				}
			}
			return result;
		}
	}

	public void setAutoLoop(boolean autoLoop) {
		this.autoLoop = autoLoop;
	}
	
	public boolean isAutoLoop() {
		return this.autoLoop;
	}	

	public void setLastWallpaperLoaded(int lastWallpaperLoaded) {
		this.lastWallpaperLoaded = lastWallpaperLoaded;
	}
	
	/**
	 * commit writes synchronously, and drawWallpaper calls this on every frame of a started head.
	 */
	public void setLastWallpaperPlayed(int lastWallpaperPlayed) {
		this.lastWallpaperPlayed = lastWallpaperPlayed;
		this.prefs.edit().putInt("last_wallpaper_played", lastWallpaperPlayed).commit();
		if (previewMode) {
			prefs.edit().putBoolean("wallpaper_played_in_pm", true).commit();
		}
	}

	public Object getLoaderThreadLock() {
		return loaderThreadLock;
	}

	public boolean isThreadsStopped() {
		return stopThreads;
	}
	
	public Orientation getOrientation() {
		return mOrientation;
	}

	public void setOrientation(Orientation mOrientation) {
		this.mOrientation = mOrientation;
	}

	public int getAnimationNumber() {
		return wallpaperNumber;
	}

	public boolean isDisplayNextWallpaper1stFrame() {
		return displayNextWallpaper1stFrame;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	public boolean isRandom() {
		return random;
	}

	public boolean isTimer() {
		return timer;
	}

	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	public void setSurfaceWidth(int surfaceWidth) {
		this.surfaceWidth = surfaceWidth;
	}

	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	public void setSurfaceHeight(int surfaceHeight) {
		this.surfaceHeight = surfaceHeight;
	}
	
}
