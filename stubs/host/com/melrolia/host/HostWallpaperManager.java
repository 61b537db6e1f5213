/*
 * Stands in for the phone's wallpaper service under Robolectric: WallpaperManager.getBitmap() answers
 * with the wallpaper last set (Robolectric's shadow keeps it), and install() gives the phone a plain
 * wallpaper as every phone has one. Registered for every test in robolectric.properties.
 */
package com.melrolia.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.IOException;

@Implements(WallpaperManager.class)
public class HostWallpaperManager extends ShadowWallpaperManager {

	@Implementation
	protected Bitmap getBitmap() {
		return getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	static void install() {
		Bitmap wallpaper = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		wallpaper.eraseColor(Color.rgb(40, 90, 160));
		try {
			WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(wallpaper);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
