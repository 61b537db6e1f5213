/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"): raw contacts
 * and their data rows (name, phone, email), one contact per raw contact with _id, lookup and
 * display_name, and the vCards of Contacts.CONTENT_VCARD_URI/<lookup> and
 * CONTENT_MULTI_VCARD_URI/<lookup>:<lookup>..., written from the stored rows in vCard 2.1 (the
 * platform's default) or, after setVCardVersion("3.0"), 3.0.
 */
package com.melrolia.host.providers;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ContactsProvider extends SqliteProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";
	private static final String CRLF = "\r\n";
	private String mVCardVersion = "2.1";

	public ContactsProvider() {
		table("contacts", "contacts");
		table("raw_contacts", "raw_contacts");
		table("data", "data");
	}

	public void setVCardVersion(String version) {
		mVCardVersion = version;
	}

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
					+ " display_name TEXT)",
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
					+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)",
			"CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN"
					+ " INSERT INTO contacts (_id, lookup) VALUES (new._id, '0r' || new._id);"
					+ " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
			"CREATE TRIGGER name_added AFTER INSERT ON data WHEN new.mimetype = '" + NAME + "' BEGIN"
					+ " UPDATE contacts SET display_name = COALESCE(new.data1,"
					+ " TRIM(COALESCE(new.data2, '') || ' ' || COALESCE(new.data3, '')))"
					+ " WHERE _id = (SELECT contact_id FROM raw_contacts"
					+ " WHERE _id = new.raw_contact_id); END",
			"CREATE TRIGGER contact_deleted AFTER DELETE ON contacts BEGIN"
					+ " DELETE FROM raw_contacts WHERE contact_id = old._id; END",
			"CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
					+ " DELETE FROM data WHERE raw_contact_id = old._id;"
					+ " DELETE FROM contacts WHERE _id = old.contact_id; END"
		};
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 3 || !"contacts".equals(segments.get(0))
				|| !(segments.get(1).equals("as_vcard") || segments.get(1).equals("as_multi_vcard"))) {
			throw new FileNotFoundException(uri.toString());
		}
		StringBuilder cards = new StringBuilder();
		for (String lookup : segments.get(2).split(":")) {
			cards.append(vCard(lookup));
		}
		try {
			File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(cards.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	private String vCard(String lookup) throws FileNotFoundException {
		Cursor contact = mDb.query("contacts", new String[] { "_id" }, "lookup = ?",
				new String[] { lookup }, null, null, null);
		String id;
		try {
			if (!contact.moveToFirst()) {
				throw new FileNotFoundException("No contact " + lookup);
			}
			id = contact.getString(0);
		} finally {
			contact.close();
		}
		String name = property("N", "", ";;;;", false) + property("FN", "", "", false);
		StringBuilder rest = new StringBuilder();
		Cursor data = mDb.rawQuery("SELECT mimetype, data1, data2, data3 FROM data"
				+ " WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)"
				+ " ORDER BY _id", new String[] { id });
		try {
			while (data.moveToNext()) {
				String mimetype = data.getString(0);
				String value = data.getString(1);
				String type = data.getString(2);
				if (NAME.equals(mimetype)) {
					String given = type;
					String family = data.getString(3);
					// As the platform's name splitter does, a bare display name gives the
					// family name (its last word) and the given name (the rest).
					if (given == null && family == null && value != null) {
						int space = value.trim().lastIndexOf(' ');
						given = space < 0 ? value.trim() : value.trim().substring(0, space).trim();
						family = space < 0 ? null : value.trim().substring(space + 1);
					}
					if (value == null) {
						value = ((given == null ? "" : given) + " "
								+ (family == null ? "" : family)).trim();
					}
					String structured = escape(family) + ";" + escape(given) + ";;;";
					name = property("N", "", structured, false)
							+ property("FN", "", value, true);
				} else if (PHONE.equals(mimetype)) {
					rest.append(property("TEL", phoneType(type), value, true));
				} else if (EMAIL.equals(mimetype)) {
					rest.append(property("EMAIL", emailType(type), value, true));
				}
			}
		} finally {
			data.close();
		}
		return "BEGIN:VCARD" + CRLF + "VERSION:" + mVCardVersion + CRLF + name + rest
				+ "END:VCARD" + CRLF;
	}

	private static String phoneType(String type) {
		if ("1".equals(type)) {
			return "HOME";
		} else if ("2".equals(type)) {
			return "CELL";
		} else if ("3".equals(type)) {
			return "WORK";
		} else if ("4".equals(type)) {
			return "WORK,FAX";
		} else if ("5".equals(type)) {
			return "HOME,FAX";
		} else if ("6".equals(type)) {
			return "PAGER";
		}
		return "VOICE";
	}

	private static String emailType(String type) {
		if ("1".equals(type)) {
			return "HOME";
		} else if ("2".equals(type)) {
			return "WORK";
		} else if ("4".equals(type)) {
			return "CELL";
		}
		return "";
	}

	/**
	 * One content line. Types are given comma-separated; 2.1 writes them as bare parameters and
	 * non-ASCII text as quoted-printable UTF-8, 3.0 as TYPE= and as plain text.
	 */
	private String property(String name, String types, String value, boolean escapeValue) {
		String text = value == null ? "" : (escapeValue ? escape(value) : value);
		StringBuilder line = new StringBuilder(name);
		boolean v21 = "2.1".equals(mVCardVersion);
		if (types.length() > 0) {
			line.append(v21 ? ";" + types.replace(',', ';') : ";TYPE=" + types);
		}
		if (v21 && !isAscii(text)) {
			line.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(quotedPrintable(text));
		} else {
			line.append(':').append(text);
		}
		return line.append(CRLF).toString();
	}

	private String escape(String value) {
		if (value == null) {
			return "";
		}
		String escaped = value.replace("\\", "\\\\").replace(";", "\\;");
		if (!"2.1".equals(mVCardVersion)) {
			escaped = escaped.replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
		}
		return escaped;
	}

	private static boolean isAscii(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c > 0x7e) {
				return false;
			}
		}
		return true;
	}

	private static String quotedPrintable(String text) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f && c != '=') {
				encoded.append((char) c);
			} else {
				encoded.append(String.format("=%02X", c));
			}
		}
		return encoded.toString();
	}
}
