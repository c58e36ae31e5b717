/*
 * Robolectric tests for the launcher and the rate prompt that AppRater shows. launch() builds and
 * resumes a new LaunchDispatcher, runs the main looper, and returns the next activity the
 * application started, which is the live wallpaper chooser. AppRater's state is read back from the
 * "adsettings" preferences. The tests check launch counting, when the prompt appears, and what its
 * buttons do with and without a store handler or browser.
 */
package com.fenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.fenrovik.ad.AppRater;
import com.fenrovik.core.WallpaperService;
import com.fenrovik.moving.dots.live.wallpaper.lwp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the launcher as Android does and answers the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchDispatcherTest {
	/**
	 * The page the rate button opens first. Robolectric starts any intent by default, so this is
	 * what the first tests see.
	 */
	static final String STORE_PAGE = "market://details?id=com.fenrovik.moving.dots.live.wallpaper.lwp";
	static final String WEB_PAGE = "http://play.google.com/store/apps/details?id=com.fenrovik.moving.dots.live.wallpaper.lwp";

	Application app;
	SharedPreferences adSettings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The preferences where launch_count and dont_show_again are read back.
		adSettings = app.getSharedPreferences("adsettings", 0);
	}

	LaunchDispatcher launcher;

	Intent launch() {
		// setup() takes the activity through create, start and resume, so onCreate runs once per
		// call.
		launcher = Robolectric.buildActivity(LaunchDispatcher.class).setup().get();
		// Running the main looper lets posted work, such as showing the dialog, happen before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each launch sees its own
		// chooser intent.
		return shadowOf(app).getNextStartedActivity();
	}

	static AlertDialog latestDialog() {
		// Null until a dialog is shown in this test, or after reset.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		// Idling after the click runs whatever the button's handler posted.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachLaunchIsCountedAndOpensTheLiveWallpaperChooserOnTheService() {
		Intent chooser = launch();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
		assertEquals(new ComponentName(app, WallpaperService.class),
				chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// The count is stored as a long and grows by one per launch.
		assertEquals(1, adSettings.getLong("launch_count", 0));
		launch();
		assertEquals(2, adSettings.getLong("launch_count", 0));
	}

	@Test
	public void thePromptShowsAfterEnoughLaunchesComesBackAfterLaterAndEndsWithRate() {
		int launchesUntilPrompt = app.getResources().getInteger(R.integer.launches_until_prompt);
		// Runs launchesUntilPrompt - 1 times. With 5, four launches show nothing and the fifth
		// shows the prompt.
		for (int i = 1; i < launchesUntilPrompt; i++) {
			launch();
		}
		assertNull(latestDialog());
		launch();
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("If you enjoy Moving Dots Live Wallpaper, please take a moment to rate it. Thanks for your support!",
				shadowOf(dialog).getMessage().toString());
		assertEquals("Rate Moving Dots Live Wallpaper", shadowOf(dialog).getTitle().toString());
		// The neutral button closes the dialog without ending the prompts: the next launch shows a
		// new one.
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());

		launch();
		assertTrue(latestDialog().isShowing());
		assertTrue(latestDialog() != dialog);
		// The positive button sets dont_show_again and opens the store page.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(adSettings.getBoolean("dont_show_again", false));
		assertEquals(STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());

		ShadowAlertDialog.reset();
		launch();
		// launchesUntilPrompt - 1 + 1 + 1 launches came before rating. The expected
		// launchesUntilPrompt + 1 shows the launch after rating is not counted, and no dialog is
		// recorded after the reset.
		assertEquals(launchesUntilPrompt + 1, adSettings.getLong("launch_count", 0));
		assertNull(latestDialog());
	}

	@Test
	public void withoutTheStoreAppRateOpensTheWebPageAndWithoutABrowserItSaysSo() {
		launch();
		// With activity checks on, starting an intent that nothing resolves throws. Both the store
		// page and the web page are then unreachable, and the FA_linkErr toast is shown.
		shadowOf(app).checkActivities(true);
		// Opens the dialog directly, without reaching the launch count.
		AppRater.showRateDialog(launcher, adSettings.edit());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.FA_linkErr), ShadowToast.getTextOfLatestToast());

		Intent webPage = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PAGE));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web page intent now resolves. The store intent still fails, so the web page
		// opens with the FA_noPlayStoreErr toast.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(webPage, browser);
		AppRater.showRateDialog(launcher, adSettings.edit());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.FA_noPlayStoreErr), ShadowToast.getTextOfLatestToast());
		assertEquals(WEB_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
	}
}
