/*
 * Stand-in for the phone's settings provider (authority "settings": content://settings/system,
 * /secure and /global). Each table holds name/value pairs; inserting a name that is there
 * already replaces its value, as the platform does.
 */
package com.melrolia.host.providers;

public class SettingsProvider extends SqliteProvider {

	public SettingsProvider() {
		table("system", "system");
		table("secure", "secure");
		table("global", "global");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
			"CREATE TABLE secure (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
			"CREATE TABLE global (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)"
		};
	}
}
