/*
 * Stand-in for the providers of the two vendor launchers (authorities
 * "com.melrolia.launcher.feeluxhome.settings" and "com.melrolia.foxlauncher.settings"):
 * favorites, applications and whitelist, and the call on extra_method ("reload_launcher"),
 * which a stand-in launcher has nothing to reload for.
 */
package com.melrolia.host.providers;

import android.os.Bundle;

public class LauncherProvider extends SqliteProvider {
	private static final String ITEM_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
			+ " intent TEXT, container INTEGER, screen INTEGER, _group INTEGER, _index INTEGER,"
			+ " isFixed INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER,"
			+ " itemType INTEGER, appWidgetId INTEGER DEFAULT -1, isShortcut INTEGER,"
			+ " iconType INTEGER, iconPackage TEXT, iconResource TEXT, icon BLOB, uri TEXT,"
			+ " displayMode INTEGER, frequency INTEGER, addtofoldertime INTEGER, password TEXT";

	public LauncherProvider() {
		table("favorites", "favorites");
		table("applications", "applications");
		table("whitelist", "whitelist");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE favorites (" + ITEM_COLUMNS + ")",
			"CREATE TABLE applications (" + ITEM_COLUMNS + ")",
			"CREATE TABLE whitelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, white_name TEXT,"
					+ " white_intent TEXT)"
		};
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return new Bundle();
	}
}
