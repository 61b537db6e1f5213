/*
 * Stand-in for android.app.wallpaper.WallpaperDescription, a platform class of API 36 that
 * android-all 15 lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in its fields and
 * methods, so without it WallpaperManager cannot be loaded at all under sdk=35. Nothing here
 * calls it; it only has to exist.
 */
package android.app.wallpaper;

public final class WallpaperDescription {

	private WallpaperDescription() {
	}
}
