/*
 * Stand-in for the vendor notepad's provider (authority "com.melrolia.notepad",
 * content://com.melrolia.notepad/notes) that the memo restore composers fill.
 */
package com.melrolia.host.providers;

public class NotepadProvider extends SqliteProvider {

	public NotepadProvider() {
		table("notes", "notes");
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, note TEXT,"
					+ " created INTEGER, modified INTEGER)"
		};
	}
}
