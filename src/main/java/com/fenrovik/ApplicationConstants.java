/*
 * Holds only constants and no logic: key strings and names for two preference files, launch
 * counter and threshold keys, labels used for wallpapers and frames, playback speed labels, a few
 * integer limits, and Play Store link prefixes and format patterns. Each field is a compile-time
 * constant, so Java inlines its value into every class that reads it, and a changed value needs
 * those classes recompiled.
 */
package com.fenrovik;

public class ApplicationConstants {

	// application preference file name and user preference keys
	public static final String APP_PREFERENCES_NAME                    = "settings";
	/**
	 * Key strings identify stored values, so changing a string leaves anything saved under the old
	 * one unreachable; every key string in this class is distinct.
	 */
	public static final String PREF_UI_GOOGLE_PLUS                     = "ui_google";
	public static final String PREF_UI_TWITTER                         = "ui_twitter";
	public static final String PREF_UI_FACEBOOK                        = "ui_facebook";
	public static final String PREF_UI_AUTO_ROTATION                   = "ui_auto_rotation";
	public static final String PREF_UI_EASYTAP                         = "ui_easytap";
	/**
	 * Each _TOP key is its plain key plus a "_top" suffix, for example "ui_twitter" and
	 * "ui_twitter_top", and the two keys at the end of this group follow the same pattern.
	 */
	public static final String PREF_UI_GOOGLE_PLUS_TOP                 = "ui_google_top";
	public static final String PREF_UI_TWITTER_TOP                     = "ui_twitter_top";
	public static final String PREF_UI_FACEBOOK_TOP                    = "ui_facebook_top";
	public static final String PREF_UI_TIMER                           = "ui_timer";
	public static final String PREF_UI_TIMER_INTERVAL                  = "ui_timer_interval";
	public static final String PREF_UI_TAP_COUNTER                     = "ui_tap_counter";
	public static final String PREF_UI_RANDOM                          = "ui_random";
	public static final String PREF_UI_TRANSITION                      = "ui_transition";
	public static final String PREF_UI_PLAYBACK_SPEED                  = "ui_playback_speed";
	public static final String PREF_UI_MORE_APPS                       = "ui_more_apps";
	public static final String PREF_UI_WATCH_A_VIDEO                   = "ui_watch_a_video";
	public static final String PREF_UI_MORE_APPS_TOP                   = "ui_more_apps_top";
	public static final String PREF_UI_WATCH_A_VIDEO_TOP               = "ui_watch_a_video_top";
	
	public static final String PREF_TAP_CURRENT_COUNTER                = "tap_current_counter";
	public static final String PREF_TAP_GLOBAL_COUNTER                 = "tap_global_counter";
	public static final String PREF_TAP_CURRENT_COUNTER_CREATION_DATE  = "tap_current_counter_creation_date";
	
	public static final String PREF_LAST_WALLPAPER_PLAYED              = "last_wallpaper_played";
	/**
	 * Integer default named after the key above; it is the only key here given a default.
	 */
	public static final int PREF_LAST_WALLPAPER_PLAYED_DEFAULT         = 0;
	public static final String PREF_LAUNCHER_JUST_LAUNCHED             = "launcher_just_launched";
	
	// launch counters and thresholds
	public static final String SETTINGS_LAUNCH_COUNT                     = "settings_launch_count";
	/**
	 * The count keys and the threshold keys below pair up for settings and the tap counter,
	 * differing only in "count" versus "threshold".
	 */
	public static final String TAPCOUNTER_LAUNCH_COUNT                   = "tapcounter_launch_count";

	public static final String SETTINGS_LAUNCH_THRESHOLD                 = "settings_launch_threshold";
	public static final String TAPCOUNTER_LAUNCH_THRESHOLD               = "tapcounter_launch_threshold";
	
	// constants for wallpapers series
	public static final String EMBEDDED_SET_PFX                          = "embedded";
	/**
	 * String.equals is case-sensitive, so "normal" would not match PLAYBACK_PROGRESS_NORMAL.
	 */
	public static final String PLAYBACK_PROGRESS_NORMAL                  = "Normal";
	public static final String PLAYBACK_PROGRESS_FAST                    = "Fast";
	public static final String PLAYBACK_PROGRESS_SLOW                    = "Slow";
	public static final int CHECK_SERVICE_INTERVAL                       = 5000;
	
	// ad preference file name and wallpaper playback state keys
	public static final String AD_PREFERENCES_NAME                     = "adsettings";
	/**
	 * These keys are grouped under the ad preference file name rather than the application one.
	 */
	public static final String PREF_WALLPAPER_ON_TIMED_LOOP            = "wallpaper_on_timed_loop";
	public static final String PREF_WALLPAPER_ABOUT_TO_PLAY_IN_HS      = "wallpaper_about_to_play_in_hs";
	public static final String PREF_WALLPAPER_ABOUT_TO_PLAY_IN_PM      = "wallpaper_about_to_play_in_pm";
	/**
	 * The stored string ends in "_pm" and does not match the constant's name.
	 */
	public static final String PREF_WALLPAPER_PLAYED_IN_PREVIEW_MODE   = "wallpaper_played_in_pm";
	
	// generic constants
	public static final String SET                                     = "set";
	public static final String WALLPAPER                               = "wallpaper";
	public static final String WALLPAPERS_DESCRIPTION                  = "wallpapers_description.xml";
	public static final String POSITION                                = "position";
	public static final String IMAGE_HEIGHT                            = "image_height";
	public static final String IMAGE_WIDTH                             = "image_width";
	public static final String FRAME_NUMBER                            = "frame_number";
	public static final String FRAME_DELAY                             = "frame_delay";
	public static final String FILE                                    = "file";
	/**
	 * Both limits are 3 but are separate constants, so changing one leaves the other as it is.
	 */
	public static final int MAX_PRELOADED_WALLPAPER                    = 3;
	public static final int PRELOADED_WALLPAPER                        = 3;
	
	// Web and Google Play Store linking
	public static final String WEB_LINKING_USER_AGENT                  = "Android";
	
	/**
	 * These prefixes end in "=", ":" or "/" and have no placeholder, so an id or query can only be
	 * appended to them.
	 */
	public static final String ANDROID_LINKING_FORMAT                 = "market://details?id=";
	public static final String PLAYSTORE_SEARCH_RESULT_LINKING_FORMAT = "market://search?q=";
	public static final String PLAYSTORE_PRODUCT_LIST_LINKING_FORMAT   = "market://search?q=pub:";
	public static final String PLAYSTORE_COLLECTION_LINKING_FORMAT     = "market://apps/collection/";
	
	/**
	 * WEB_LINKING_FORMAT is a plain prefix, and WEB_LINKING_HOST repeats the host inside it, so
	 * editing the host in one does not update the other.
	 */
	public static final String WEB_LINKING_FORMAT                      = "http://play.google.com/store/apps/details?id=";
	public static final String WEB_LINKING_HOST                        = "play.google.com";
	/**
	 * These three are String.format patterns with one %s; formatting the search pattern with
	 * "clock" places it between "q=" and "&c=apps".
	 */
	public static final String WEB_SEARCH_RESULT_LINKING_FORMAT        = "http://play.google.com/store/search?q=%s&c=apps";
	public static final String WEB_PRODUCT_LIST_LINKING_FORMAT         = "http://play.google.com/store/search?q=pub:%s";
	public static final String WEB_COLLECTION_LINKING_FORMAT           = "http://play.google.com/store/apps/collection/%s";
	/**
	 * A complete link with nothing to append or substitute.
	 */
	public static final String DOWNLOAD_MORE_APPS_LINK                 = "https://play.google.com/store/apps/developer?id=SampleStudio";
	
}
