package com.melrolia.backuptool.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The email accounts that the email app announces (EmailReceive stores them), kept by EmailProvider
 * so the email composers can back them up and restore them with their passwords.
 */
public class Email {
	public static final String AUTHORITY = "com.melrolia.backuptool.email";

	public static final class EmailColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/email");
		public static final String EMAIL_ADDRESS = "emailAddress";
		public static final String PASSWORD = "password";
		public static final String ACCOUNT_TYPE = "accountType";
		public static final String[] Projection = {
				_ID, EMAIL_ADDRESS, PASSWORD, ACCOUNT_TYPE
		};
	}
}
