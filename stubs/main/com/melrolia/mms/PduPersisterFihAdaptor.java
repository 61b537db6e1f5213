/*
 * Stand-in for the vendor's MMS persister (com.melrolia.mms.PduPersisterFihAdaptor in the
 * phone's platform mms library), which API 35 lacks: getDefault(Context) and persist(...) hand
 * the work to the framework's com.google.android.mms.pdu.PduPersister.
 */
package com.melrolia.mms;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduPersister;

import java.io.InputStream;
import java.util.HashMap;

public class PduPersisterFihAdaptor {
	private final PduPersister mPersister;

	private PduPersisterFihAdaptor(Context context) {
		mPersister = PduPersister.getPduPersister(context);
	}

	public static PduPersisterFihAdaptor getDefault(Context context) {
		return new PduPersisterFihAdaptor(context);
	}

	public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
			HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
		return mPersister.persist(pdu, uri, createThreadId, groupMmsEnabled, preOpenedFiles);
	}
}
