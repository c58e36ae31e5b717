/*
 * Drives WallpaperService engines through the calls the system and the GL thread would make, and
 * checks what the AnimatedWallpaperManager queues and draws. start() creates an engine, gives it a
 * surface, makes it visible, runs the renderer's surface callbacks on the test thread, swaps in a
 * RecordingFrame and settles. queue() writes the queue as positions, each marked "?" while still
 * loading. draw() advances the shadow clock before drawing one frame, so frame timing is exact.
 * Each test writes its setup into the "settings" preferences, and tearDown destroys every engine
 * and clears the timer singleton.
 */
package com.fenrovik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start of the live wallpaper under Robolectric: does the system's part (service, engine,
 * surface, visibility, the GL thread's renderer callbacks) and plays the shipped wallpapers.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
	/**
	 * 480 × 800 is portrait; passing them swapped gives landscape.
	 */
	static final int WIDTH = 480, HEIGHT = 800;

	SharedPreferences settings;
	/**
	 * tearDown destroys each engine here. Tests that destroy one themselves remove it so it is not
	 * destroyed twice.
	 */
	final List<WallpaperService.WallpaperEngine> engines = new ArrayList<WallpaperService.WallpaperEngine>();

	/** Records the texture and coordinates of each draw. */
	static class RecordingFrame extends Frame {
		/**
		 * Texture handles in draw order. lastCoords keeps the array passed to the last draw.
		 */
		final List<Integer> textures = new ArrayList<Integer>();
		float[] lastCoords;

		@Override
		public void draw(float[] mvpMatrix, int textureHandle, float[] textureCoords) {
			super.draw(mvpMatrix, textureHandle, textureCoords);
			textures.add(textureHandle);
			lastCoords = textureCoords;
		}
	}

	@Before
	public void setUp() {
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	}

	@After
	public void tearDown() throws Exception {
		for (WallpaperService.WallpaperEngine engine : engines) {
			// Stops each engine's manager and GL thread so they cannot run into the next test.
			engine.onDestroy();
		}
		// The timer is a process-wide singleton holding the first context it was given.
		Field timer = AnimatedWallpaperManager.WallpaperTimer.class.getDeclaredField("mWallpaperTimer");
		timer.setAccessible(true);
		// The timer is reset before the field is cleared, so the next test creates a new one with
		// its own context.
		if (timer.get(null) != null) {
			((AnimatedWallpaperManager.WallpaperTimer) timer.get(null)).resetTimer();
			timer.set(null, null);
		}
	}

	/** Does what Android does when it shows the wallpaper: engine, surface, visible, GL surface. */
	WallpaperService.WallpaperEngine start(boolean preview, int width, int height) throws Exception {
		WallpaperService.WallpaperEngine engine = create(preview);
		// The width and height decide the orientation: width > height is landscape.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		// Called on the test thread with null GL and config; these builds a real Frame and set the
		// viewport and matrix.
		engine.renderer.onSurfaceCreated(null, null);
		engine.renderer.onSurfaceChanged(null, width, height);
		// Swapped in after onSurfaceCreated, which would otherwise replace it.
		engine.renderer.frame = new RecordingFrame();
		settle(engine);
		return engine;
	}

	WallpaperService.WallpaperEngine create(boolean preview) throws Exception {
		WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
		WallpaperService.WallpaperEngine engine = (WallpaperService.WallpaperEngine) service.onCreateEngine();
		// Must come before onSurfaceChanged, the first call here that reads isPreview.
		attach(engine, preview);
		engines.add(engine);
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/** The system's attachment, which Engine.isPreview() reads. */
	static void attach(WallpaperService.WallpaperEngine engine, boolean preview) throws Exception {
		Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		// allocateInstance creates the wrapper without running a constructor. Only mIsPreview is
		// set on it before the engine's mIWallpaperEngine is pointed at it.
		Object wrapper = unsafe.allocateInstance(wrapperClass);
		Field isPreview = wrapperClass.getDeclaredField("mIsPreview");
		isPreview.setAccessible(true);
		isPreview.setBoolean(wrapper, preview);
		Field engineWrapper = android.service.wallpaper.WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
		engineWrapper.setAccessible(true);
		engineWrapper.set(engine, wrapper);
	}

	/** Waits until the GL thread has run what is queued and the loaders are done. */
	static void settle(WallpaperService.WallpaperEngine engine) throws Exception {
		// A second pass catches GL events and loaders started while the first pass ran.
		for (int i = 0; i < 2; i++) {
			runOnGlThread(engine);
			AnimatedWallpaperManager manager = engine.manager;
			// Copied because the manager can change its list while the test is joining threads.
			for (Thread loader : new ArrayList<Thread>(manager.getLaunchedThreads())) {
				loader.join();
			}
			// Each loader joins the one before it, so joining the last waits for the whole chain.
			if (manager.lastLoaderThread != null) {
				manager.lastLoaderThread.join();
			}
		}
	}

	static void runOnGlThread(WallpaperService.WallpaperEngine engine) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// GL events run in order, so when the latch opens, everything queued earlier has run.
		engine.glSurfaceView.queueEvent(done::countDown);
		done.await();
	}

	/** Lets ms pass, draws one frame and gives the texture drawn, or -1. */
	static int draw(WallpaperService.WallpaperEngine engine, long ms) {
		// The renderer takes the elapsed time from uptimeMillis, which this advances.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		RecordingFrame frame = (RecordingFrame) engine.renderer.frame;
		int draws = frame.textures.size();
		engine.renderer.onDrawFrame(null);
		// -1 when the renderer drew nothing, for example with an empty queue.
		return frame.textures.size() > draws ? frame.textures.get(frame.textures.size() - 1) : -1;
	}

	/** Plays the head to its end: its last frame is drawn, then the next frame completes it. */
	static void playToTheEnd(WallpaperService.WallpaperEngine engine) {
		// The 0 ms draw sets the time base, and the 1000 ms draw goes past the delays of the
		// wallpapers used here.
		draw(engine, 0);
		draw(engine, 1000);
		draw(engine, 0);
	}

	static String queue(WallpaperService.WallpaperEngine engine) {
		StringBuilder positions = new StringBuilder();
		synchronized (engine.manager.wallpaperList) {
			for (AnimatedWallpaper wp : engine.manager.wallpaperList) {
				// "0 1 2?" means position 2 is queued but still loading.
				positions.append(wp.getPositionInSequence()).append(wp.isLoaded() ? "" : "?").append(' ');
			}
		}
		return positions.toString().trim();
	}

	/** Waits up to five seconds for the queue that a thread of the program is making. */
	static void awaitQueue(WallpaperService.WallpaperEngine engine, String expected) throws InterruptedException {
		// 500 tries × 10 ms gives up after five seconds.
		for (int i = 0; i < 500 && !queue(engine).equals(expected); i++) {
			Thread.sleep(10);
		}
		assertEquals(expected, queue(engine));
	}

	/** A setting that frees the queue on the GL thread: the queue loads again when shown. */
	static void assertFreedThenLoadedAgainWhenShown(WallpaperService.WallpaperEngine engine, String expected) throws Exception {
		// deleteWallpapersOnRenderThread queues its work on the GL thread, so the queue is empty
		// only after a GL round.
		runOnGlThread(engine);
		assertEquals("", queue(engine));
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		settle(engine);
		assertEquals(expected, queue(engine));
	}

	static void tap(WallpaperService.WallpaperEngine engine) {
		engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);
	}

	@Test
	public void playsTheFirstWallpaperHoldsItsLastFrameUntilATapThenResumesThere() throws Exception {
		WallpaperService.WallpaperEngine engine = start(false, WIDTH, HEIGHT);
		assertEquals("0 1 2", queue(engine));
		int[] textures = engine.manager.getCurrentWallpaper().getTextureHandle().clone();
		assertEquals(4, textures.length);
		// Four distinct positive handles, one texture per frame.
		assertEquals(4, IntStream.of(textures).filter(t -> t > 0).distinct().count());

		int[] drawn = new int[4];
		drawn[0] = draw(engine, 0);
		for (int i = 1; i < 4; i++) {
			// At the default speed, each frame lasts 100 ms. 0 ms draws t0, +99 ms still t0, +1 ms
			// (100) gives the next one.
			assertEquals("frame " + (i - 1) + " still due", drawn[i - 1], draw(engine, 99));
			drawn[i] = draw(engine, 1);
		}
		assertArrayEquals(textures, drawn);
		// 100 ms past the last frame ends the wallpaper. Once the loaders settle, the head is gone
		// and position 3 is loaded.
		draw(engine, 100);
		settle(engine);
		assertEquals("1 2 3", queue(engine));

		// The finished wallpaper's last frame stays on screen, and drawing drops to when-dirty
		// until a tap.
		assertEquals(textures[3], draw(engine, 100));
		assertEquals(textures[3], draw(engine, 500));
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, engine.glSurfaceView.getRenderMode());

		int next = engine.manager.getCurrentWallpaper().getTextureHandle()[0];
		tap(engine);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, engine.glSurfaceView.getRenderMode());
		assertEquals(next, draw(engine, 10));
		// The tap starts position 1, which is stored as last_wallpaper_played.
		assertEquals(1, settings.getInt("last_wallpaper_played", -1));

		engine.onDestroy();
		engines.remove(engine);
		assertTrue(engine.manager.isThreadsStopped());
		settings.edit().putInt("ui_playback_speed", 2).commit();
		// After onDestroy, the old manager no longer follows setting changes, so its speedModifier
		// stays 1.
		assertEquals(1f, engine.manager.speedModifier, 0f);
		// A new engine resumes after last_wallpaper_played = 1 and queues 2, 3 and 4.
		assertEquals("2 3 4", queue(start(false, WIDTH, HEIGHT)));
	}

	@Test
	public void autoRotationResumesOnTheLastPlayedWallpaperAndLoopsIt() throws Exception {
		// With auto-rotation on, only the last-played wallpaper is queued and then looped.
		settings.edit().putInt("last_wallpaper_played", 1).putBoolean("ui_auto_rotation", true).commit();
		WallpaperService.WallpaperEngine engine = start(false, WIDTH, HEIGHT);
		assertEquals("1", queue(engine));
		int first = draw(engine, 0);
		playToTheEnd(engine);
		settle(engine);
		assertEquals("1", queue(engine));
		// After the end, the same wallpaper starts over at its first texture.
		assertEquals(first, draw(engine, 0));

		settings.edit().putBoolean("ui_auto_rotation", false).commit();
		// Turning auto-rotation off frees the queue. Shown again, it continues after 1 with 2, 3
		// and 4.
		assertFreedThenLoadedAgainWhenShown(engine, "2 3 4");
	}

	@Test
	public void setPartsLoadInOrderAndTheSetQueriesAnswerFromTheQueue() throws Exception {
		// Starting after 0 queues 1, 2 and 3, where 3 is the first part of set embedded0 and its
		// part 4 is not yet queued.
		settings.edit().putInt("last_wallpaper_played", 0).commit();
		WallpaperService.WallpaperEngine engine = start(false, WIDTH, HEIGHT);
		AnimatedWallpaperManager manager = engine.manager;
		assertEquals("1 2 3", queue(engine));
		assertEquals("embedded0", manager.getLastWallpaperLoaded().getSetId());
		assertTrue(manager.isLoading("embedded0"));
		assertFalse(manager.isFullyLoaded("embedded0"));
		assertFalse(manager.hasBeenFullyLoaded("embedded0"));
		assertFalse(manager.contains1FullyLoadedSet());
		// The partly queued set counts as one unit beside 1 and 2, giving 3. The full set alone
		// below gives 1.
		assertEquals(3, manager.countWallpaperUnit());

		engine.onDestroy();
		engines.remove(engine);
		// A last-played second part, 4, restarts its set at the first part, 3.
		settings.edit().putInt("last_wallpaper_played", 4).putBoolean("ui_auto_rotation", true).commit();
		engine = start(false, WIDTH, HEIGHT);
		manager = engine.manager;
		assertEquals("3 4", queue(engine));
		assertTrue(manager.isFullyLoaded("embedded0"));
		assertTrue(manager.hasBeenFullyLoaded("embedded0"));
		assertTrue(manager.contains1FullyLoadedSet());
		assertFalse(manager.isLoading("embedded0"));
		assertEquals(1, manager.countWallpaperUnit());

		int[] second = manager.wallpaperList.get(1).getTextureHandle().clone();
		playToTheEnd(engine);
		settle(engine);
		// When 3 ends, 4 plays and 3 is queued again behind it, so the set loops.
		assertEquals("4 3", queue(engine));
		assertEquals(second[0], draw(engine, 0));
		playToTheEnd(engine);
		assertEquals("3 4", queue(engine));
	}

	@Test
	public void randomLoadsFollowNoFixedOrderButASetStartsAtItsFirstPart() throws Exception {
		settings.edit().putBoolean("ui_random", true).commit();
		Set<String> queues = new HashSet<String>();
		for (int i = 0; i < 8; i++) {
			WallpaperService.WallpaperEngine engine = start(false, WIDTH, HEIGHT);
			String queue = queue(engine);
			// Removing " 3 4 " leaves only single positions 0 to 2, plus an optional trailing 3
			// whose second part is not yet queued. So 4 never appears without 3 before it.
			assertTrue(queue, (" " + queue + " ").replace(" 3 4 ", " ").matches("( [0-2])* (3 )?"));
			queues.add(queue);
			engine.onDestroy();
			engines.remove(engine);
		}
		// Eight starts must produce at least two different queues.
		assertTrue(queues.toString(), queues.size() > 1);
	}

	@Test
	public void playbackSpeedTransitionAndEasyTapApplyWhileItRuns() throws Exception {
		WallpaperService.WallpaperEngine engine = start(false, WIDTH, HEIGHT);
		int[] textures = engine.manager.getCurrentWallpaper().getTextureHandle().clone();
		draw(engine, 0);

		// Speed 0 makes a frame last 200 ms (199 holds, +1 advances). Speed 2 makes it 50 ms.
		settings.edit().putInt("ui_playback_speed", 0).commit();
		assertEquals(textures[0], draw(engine, 199));
		assertEquals(textures[1], draw(engine, 1));
		settings.edit().putInt("ui_playback_speed", 2).commit();
		// The assertions show the speed change restarting the wallpaper at its first frame, which
		// now lasts 50 ms.
		assertEquals(textures[0], draw(engine, 49));
		assertEquals(textures[1], draw(engine, 1));

		settings.edit().putBoolean("ui_transition", true).commit();
		int next = engine.manager.wallpaperList.get(1).getTextureHandle()[0];
		playToTheEnd(engine);
		// With transition on, the next wallpaper's first frame follows at once, with no held frame
		// and no tap.
		assertEquals(next, draw(engine, 0));
		settle(engine);

		settings.edit().putBoolean("ui_easytap", true).commit();
		// With easy tap on, the queue is freed. When it loads again it wraps from position 4 back
		// to 0.
		assertFreedThenLoadedAgainWhenShown(engine, "4 0 1");
	}

	@Test
	public void theTimerAdvancesEverySecondAndTheNextWallpaperTakesOverAndLoops() throws Exception {
		// The interval is stored as a string; "1" advances every second.
		settings.edit().putBoolean("ui_timer", true).putString("ui_timer_interval", "1").commit();
		WallpaperService.WallpaperEngine engine = start(false, WIDTH, HEIGHT);
		assertEquals("0", queue(engine));
		// After one interval, wallpaper_on_timed_loop becomes 1 and a manager thread queues
		// position 1 behind 0.
		waitForTimedLoop(1);
		awaitQueue(engine, "0 1");

		int next = engine.manager.wallpaperList.get(1).getTextureHandle()[0];
		playToTheEnd(engine);
		// When 0 ends, 1 takes over and then loops to its own first frame.
		assertEquals(next, draw(engine, 0));
		playToTheEnd(engine);
		assertEquals(next, draw(engine, 0));
		waitForTimedLoop(2);

		settings.edit().putBoolean("ui_timer", false).commit();
		// 1.5 s is longer than the interval. The value staying at 2 shows the timer stopped.
		Thread.sleep(1500);
		assertEquals(2, settings.getInt("wallpaper_on_timed_loop", -1));
	}

	void waitForTimedLoop(int position) throws InterruptedException {
		// 50 tries × 100 ms gives up after five seconds.
		for (int i = 0; i < 50 && settings.getInt("wallpaper_on_timed_loop", 0) != position; i++) {
			Thread.sleep(100);
		}
		assertEquals(position, settings.getInt("wallpaper_on_timed_loop", 0));
	}

	@Test
	public void previewIgnoresRandomAndTimerFreesTheHomeScreenWhenLoopingAndRecordsWhatPlayed() throws Exception {
		// The home engine starts with auto-rotation and random both on.
		settings.edit().putInt("last_wallpaper_played", 1).putBoolean("ui_auto_rotation", true).putBoolean("ui_random", true).commit();
		WallpaperService.WallpaperEngine home = start(false, WIDTH, HEIGHT);
		assertNotEquals("", queue(home));
		WallpaperService.WallpaperEngine preview = start(true, WIDTH, HEIGHT);
		// Starting the preview frees the home engine's queue on its GL thread.
		runOnGlThread(home);
		assertEquals("", queue(home));
		// The preview ignores random and loops the last-played position, 1.
		assertFalse(preview.manager.isRandom());
		assertEquals("1", queue(preview));

		home.onDestroy();
		engines.remove(home);
		tap(preview);
		draw(preview, 0);
		// A tap and a draw in the preview set wallpaper_played_in_pm.
		assertTrue(settings.getBoolean("wallpaper_played_in_pm", false));
		settings.edit().putBoolean("ui_timer", true).commit();
		// Turning the timer on from the preview records its position 1, though the preview's own
		// manager does not run the timer.
		assertEquals(1, settings.getInt("wallpaper_on_timed_loop", -1));
		assertFalse(preview.manager.isTimer());
	}

	@Test
	public void previewTurningAutoRotationOnRestartsTheLastPlayedSetAtItsFirstPart() throws Exception {
		settings.edit().putInt("last_wallpaper_played", 4).commit();
		WallpaperService.WallpaperEngine preview = start(true, WIDTH, HEIGHT);
		settings.edit().putBoolean("ui_auto_rotation", true).commit();
		// The preview restarts the last-played set at its first part, 3, when auto-rotation turns
		// on.
		assertFreedThenLoadedAgainWhenShown(preview, "3 4");
	}

	@Test
	public void hidingCancelsAHalfLoadedWallpaperAndShowingLoadsAgain() throws Exception {
		final WallpaperService.WallpaperEngine engine = create(false);
		final CountDownLatch release = new CountDownLatch(1);
		// The latch blocks the GL thread, so the first frame's upload waits and the queue stays
		// "0?".
		engine.glSurfaceView.queueEvent(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		awaitQueue(engine, "0?");
		// The GL thread uploads the first frame once the loaders are told to stop.
		new Thread(() -> {
			// The upload is released only after the stop, so the loader finds the threads stopped
			// and cancels.
			while (!engine.manager.isThreadsStopped()) {
				Thread.yield();
			}
			release.countDown();
		}).start();
		engine.onVisibilityChanged(false);
		settle(engine);
		assertEquals("", queue(engine));
		// -1 records that nothing was loaded after the cancel.
		assertEquals(-1, engine.manager.getLastWallpaperLoadedValue());

		engine.onVisibilityChanged(true);
		settle(engine);
		// Shown again, loading starts over from position 0.
		assertEquals("0 1 2", queue(engine));
	}

	@Test
	public void landscapeDrawsWithTheTurnedCoordinates() throws Exception {
		// 800 × 480 is landscape.
		WallpaperService.WallpaperEngine engine = start(false, HEIGHT, WIDTH);
		RecordingFrame frame = (RecordingFrame) engine.renderer.frame;
		float[] c = Frame.getSquareTextureCoordinateData();
		draw(engine, 0);
		// Each corner takes the next corner's pair. {0,0, 0,1, 1,1, 1,0} becomes {0,1, 1,1, 1,0,
		// 0,0}, a quarter turn of the image.
		assertArrayEquals(new float[] {c[2], c[3], c[4], c[5], c[6], c[7], c[0], c[1]}, frame.lastCoords, 0f);

		// Back to portrait through the setters, without a reload; the next draw uses the plain
		// coordinates.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		draw(engine, 0);
		assertArrayEquals(c, frame.lastCoords, 0f);
	}
}
