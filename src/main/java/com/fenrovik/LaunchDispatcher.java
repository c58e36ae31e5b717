package com.fenrovik;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.fenrovik.ad.AppRater;
import com.fenrovik.core.WallpaperService;

import java.util.concurrent.ScheduledFuture;

/**
 * The launcher activity: counts the launch for the rate prompt and opens the live wallpaper
 * chooser on this app's wallpaper.
 */
public class LaunchDispatcher extends Activity {

	/**
	 * Work scheduled from the launcher. AnimatedWallpaperManager.onDestroy cancels it when set.
	 */
	public static ScheduledFuture<?> scheduleFuture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRater.app_launched(this);

		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, WallpaperService.class));
		startActivity(intent);
	}
}
