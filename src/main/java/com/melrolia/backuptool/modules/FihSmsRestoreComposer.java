/*
 * Restores text messages from a backup file of vMessage-style records into the phone's SMS
 * provider. init reads the Sms/sms.vmsg file under mParentFolderPath into a list of
 * SmsRestoreEntry objects and records a start time. Each later call to implementComposeOneEntity
 * turns the entry at mIndex into ContentValues and queues an insert for the inbox or sent table.
 * The queue is applied as one batch at fixed intervals and after the last entry. onStart may first
 * delete existing messages, using the time captured in init as its cutoff, and bodies are decoded
 * as quoted-printable before insertion.
 */
package com.melrolia.backuptool.modules;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony;
import android.provider.Telephony.Sms;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FihSmsRestoreComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/SmsRestoreComposer";
	private static final String BEGIN_VMSG = "BEGIN:VMSG";
	private static final String VERSION = "VERSION:";
	private static final String FROMTEL = "TEL:";
	private static final String END_VMSG = "END:VMSG";
	private static final String BEGIN_VCARD = "BEGIN:VCARD";
	private static final String END_VCARD = "END:VCARD";
	private static final String BEGIN_VBODY = "BEGIN:VBODY";
	private static final String END_VBODY = "END:VBODY";

	private static final String XBOX = "X-BOX:";
	private static final String XREAD = "X-READ:";
	private static final String XSEEN = "X-SEEN:";
	private static final String XSERVICE_CENTER = "X-SERVICE_CENTER:";
	private static final String XSIMID = "X-SIMID:";
	private static final String XLOCKED = "X-LOCKED:";
	private static final String SUBJECT = "Subject";
	private static final String DATE = "Date:";

	private static final byte ESCAPE_CHAR = '=';
	private static final String ESCAPE_STR = "=";
	private static final String REPLACED_STR = "==";
	private static final String VMESSAGE_END_OF_COLON = ":";
	private static final String VMESSAGE_END_OF_LINE = "\r\n";
	/**
	 * Indexed by box type minus one: 0 for inbox and 1 for sent, matching the mboxType values
	 * chosen in implementComposeOneEntity.
	 */
	private static final Uri[] SMSURIARRAY = {
			Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.Sent.CONTENT_URI };

	/**
	 * Entries parsed from the backup file by init; while it is null, getCount reports zero and
	 * isAfterLast reports the end.
	 */
	private ArrayList<SmsRestoreEntry> mVmessageList;
	/**
	 * Inserts queued since the last batch was applied; applyQueuedInserts empties it and onEnd
	 * sets it to null.
	 */
	private ArrayList<ContentProviderOperation> mOperationList;
	/**
	 * Position of the next entry to restore; implementComposeOneEntity advances it before it
	 * checks isAfterLast.
	 */
	private int mIndex;
	/**
	 * Time taken at the start of init, used by deleteAllPhoneSms as its date cutoff.
	 */
	private long mTime;

	public FihSmsRestoreComposer(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_SMS;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mVmessageList != null) {
			count = mVmessageList.size();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	@Override
	public boolean init() {
		boolean result = false;

		MyLogger.logD(CLASS_TAG, "begin init:" + System.currentTimeMillis());
		mOperationList = new ArrayList<ContentProviderOperation>();
		try {
			mTime = System.currentTimeMillis();
			// getSmsRestoreEntry catches its own parsing and I/O errors and returns the entries
			// read so far, so a broken file usually yields a short or empty list here rather than
			// reaching the catch below.
			mVmessageList = getSmsRestoreEntry();
			result = true;
		} catch (Exception e) {
			MyLogger.logD(CLASS_TAG, "init failed");
		}
		MyLogger.logD(CLASS_TAG, "end init:" + System.currentTimeMillis());
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:"
				+ mVmessageList.size());
		return result;
	}

	@Override
	public boolean isAfterLast() {
		boolean result = true;
		if (mVmessageList != null) {
			if (mIndex >= mVmessageList.size()) {
				result = true;
			} else {
				result = false;
			}
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
		return result;
	}

	@Override
	public boolean implementComposeOneEntity() {

		boolean result = false;

		// mIndex is advanced before the entry is processed, so the isAfterLast checks below
		// already tell whether any entries remain.
		SmsRestoreEntry vMsgFileEntry = mVmessageList.get(mIndex++);
		if (null != vMsgFileEntry) {
			ContentValues values = parseVmessage(vMsgFileEntry);

			if (values == null) {
				MyLogger.logD(CLASS_TAG, "parseVmessage():values=null");
				// apply what is still queued when the last entry is skipped
				if (isAfterLast()) {
					applyQueuedInserts();
				}
			} else {
				MyLogger.logD(CLASS_TAG,
						"begin restore:" + System.currentTimeMillis());
				int mboxType;
				// Any box value other than INBOX, including unrecognised ones, is restored into
				// the sent table.
				if (vMsgFileEntry.getBoxType().equals("INBOX")) {
					mboxType = 1;
				} else {
					mboxType = 2;
				}
				MyLogger.logD(CLASS_TAG, "mboxType:" + mboxType);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(SMSURIARRAY[mboxType - 1]);
				builder.withValues(values);
				mOperationList.add(builder.build());
				// apply the collected inserts every 50 entries and after the last one
				if ((mIndex % Constants.NUMBER_IMPORT_SMS_EACH == 0) || isAfterLast()) {
					result = applyQueuedInserts();
					MyLogger.logD(CLASS_TAG,
							"end restore:" + System.currentTimeMillis());
				} else {
					result = true;
				}
			}

		} else {
			if (mReporter != null)
				mReporter.onErr(new IOException());
		}
		return result;
	}

	/**
	 * Builds the provider row for one entry, or returns null when the body cannot be decoded, so
	 * that the caller skips the entry.
	 */
	private ContentValues parseVmessage(SmsRestoreEntry vMsgFileEntry) {

		boolean mInd;
		String decodeBody;
		int index;
		ContentValues values = new ContentValues();
		values.put(Sms.ADDRESS, vMsgFileEntry.getSmsAddress());
		decodeBody = vMsgFileEntry.getBody();
		MyLogger.logD(CLASS_TAG, "decodeBody1 =" + decodeBody);
		// Only one trailing '=' is cut off: since the body ends with '=', lastIndexOf finds that
		// final character.
		mInd = decodeBody.endsWith(ESCAPE_STR);
		MyLogger.logD(CLASS_TAG, "parseVmessage mInd = " + mInd);
		if (mInd == true) {
			decodeBody = decodeBody.substring(0,
					decodeBody.lastIndexOf(ESCAPE_STR));
			MyLogger.logD(CLASS_TAG, "decodeBody = " + decodeBody);
		}
		// getBytes and the later new String both use the platform default charset, so bytes
		// produced by =XX escapes are read back in that charset.
		decodeBody = decodeQuotedPrintable(decodeBody.getBytes());
		MyLogger.logD(CLASS_TAG, "decodeBody2 = " + decodeBody);
		if (null != decodeBody) {
			// For each END:VBODY found past position 0, the character just before it is deleted;
			// e.g. "hi\nEND:VBODY" becomes "hiEND:VBODY". The search resumes after that marker,
			// and a match at position 0 or no match ends the loop.
			index = decodeBody.indexOf(END_VBODY);
			if (index > 0) {
				StringBuffer sb = new StringBuffer(decodeBody);
				while (index > 0) {
					sb.deleteCharAt(index - 1);
					index = sb.indexOf(END_VBODY,
							index + END_VBODY.length());

					if (index <= 0) {
						break;
					}
				}
				decodeBody = sb.toString();
			}
			values.put(Sms.BODY, decodeBody);
			MyLogger.logD(CLASS_TAG, "readorunread :" + vMsgFileEntry.getReadByte());
			// Only the exact value UNREAD stores 0; READ, a missing X-READ line (the getter then
			// returns READ) or any other value stores 1.
			if (vMsgFileEntry.getReadByte().equals("UNREAD")) {
				values.put(Sms.READ, 0);
			} else {
				values.put(Sms.READ, 1);
			}
			values.put(Sms.SEEN, vMsgFileEntry.getSeen());
			values.put(Sms.SERVICE_CENTER, vMsgFileEntry.getServiceCenter());
			if (vMsgFileEntry.getLocked().equals("LOCKED")) {
				values.put(Sms.LOCKED, "1");
			} else {
				values.put(Sms.LOCKED, "0");
			}
			// Epoch milliseconds as text, parsed from the Date line; it stays null if the record
			// had none.
			values.put(Sms.DATE, vMsgFileEntry.getTimeStamp());
			if (vMsgFileEntry.getBoxType().equals("INBOX")) {
				values.put(Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
			} else {
				values.put(Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
			}
		} else {
			values = null;
		}

		return values;
	}

	/**
	 * Decodes quoted-printable text: '=' plus two hex digits becomes one byte, and '=' followed by
	 * CRLF, CR or LF is a soft line break that is dropped. Returns null for a null array, a
	 * non-hex escape or an escape cut off at the end.
	 */
	private String decodeQuotedPrintable(byte[] bytes) {

		if (bytes != null) {
			int i = 0;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int len = bytes.length;
			// ignore trailing '=', '\r' and '\n'
			for (int l = len - 1; l > 0; l--) {
				if (bytes[l] == ESCAPE_CHAR || '\r' == (char) bytes[l]
						|| '\n' == (char) bytes[l]) {
					MyLogger.logD(CLASS_TAG,
							"decodeQuotedPrintable:end with'\r','\n'or'=' ");
				} else {
					len = l + 1;
					break;
				}
			}
			try {
				for (int index = 0; index < len;) {
					int ch = bytes[index];

					// An '=' among the last two bytes has no room for two hex digits and is
					// written as a literal byte.
					if (ch == ESCAPE_CHAR && index + 2 < len) {
						if (index + 2 < len
								&& '\r' == (char) bytes[index + 1]
								&& '\n' == (char) bytes[index + 2]) {
							// Together with the index++ below, this skips the '=' and the CRLF,
							// three bytes in all.
							index += 2;

						} else if (index + 1 < len
								&& '\r' == (char) bytes[index + 1]) {
							index += 1;
						} else if (index + 1 < len
								&& '\n' == (char) bytes[index + 1]) {
							index += 1;
						} else {
							// Example: "=41" gives u = 4 and i = 1, so (4 << 4) + 1 = 65 is
							// written as one byte.
							int u = Character.digit((char) bytes[++index], 16);
							i = Character.digit((char) bytes[++index], 16);
							if (u == -1 || i == -1) {
								return null;
							}
							buffer.write((char) ((u << 4) + i));
						}
					} else {
						// ch is a sign-extended byte, but ByteArrayOutputStream.write keeps only
						// its low eight bits, so bytes above 127 pass through unchanged.
						buffer.write(ch);
					}
					index++;
				}
			} catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
				String ssssBody = new String(buffer.toByteArray());
				MyLogger.logD(CLASS_TAG,
						"ArrayIndexOutOfBoundsException ssssBody =" + ssssBody);
				return null;
			}
			String body = new String(buffer.toByteArray());
			if (buffer != null) {
				try {
					buffer.flush();
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return body;
		}
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Existing messages are deleted only when checkedCommand from the base class returns true.
		if (super.checkedCommand()) {
			deleteAllPhoneSms();
		}
		MyLogger.logD(CLASS_TAG, "onStart()");
	}

	/**
	 * Applies the queued inserts, if any, and returns false only when that batch failed. A failed
	 * batch is logged. The finally block clears the queue either way, so those inserts are dropped
	 * rather than retried.
	 */
	private boolean applyQueuedInserts() {
		if (mOperationList.size() > 0) {
			try {
				// The "sms" authority sends the whole queued list to the SMS provider in one
				// applyBatch call.
				mContext.getContentResolver().applyBatch(
						"sms",
						mOperationList);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				mOperationList.clear();
			}
		}
		return true;
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		// After this, getCount returns 0, and with mOperationList null no further inserts can be
		// queued until init runs again.
		if (mVmessageList != null) {
			mVmessageList.clear();
		}
		if (mOperationList != null) {
			mOperationList = null;
		}
		MyLogger.logD(CLASS_TAG, "onEnd()");

		return true;
	}

	/**
	 * Parses the backup file line by line into entries. Header lines count only outside a body. A
	 * line starting with Subject opens the body, following lines are appended, and an END:VBODY
	 * line closes it and adds the entry. Any exception, such as a missing file, an unparsable Date
	 * line or a header before the first BEGIN:VMSG, stops parsing and returns the entries
	 * completed so far.
	 */
	public ArrayList<SmsRestoreEntry> getSmsRestoreEntry() {
		ArrayList<SmsRestoreEntry> list = new ArrayList<SmsRestoreEntry>();
		SmsRestoreEntry vMessageEntry = null;
		InputStream isc = null;
			// kk is the hour field counted 1 to 24, so midnight appears as 24 in the file.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy/MM/dd kk:mm:ss");
			boolean appendbody = false;
			StringBuffer body = new StringBuffer();
			try {
				File file=new File(mParentFolderPath
						+ File.separator + "Sms"
						+ File.separator+"sms"+".vmsg");
				isc = new FileInputStream(file);

				InputStreamReader sReader = new InputStreamReader(isc);
				BufferedReader reader = new BufferedReader(sReader);

				String line = null;

				while ((line = reader.readLine()) != null) {
					// Cancelling discards everything parsed so far, so init then reports zero
					// entries.
					if(isCancel()){
						list.clear();
					    break;
					}
					// A new entry begins at BEGIN:VMSG and the header setters below write into it.
					// Prefixes not checked here, such as VERSION or the vCard lines, are ignored.
					if (line.startsWith(BEGIN_VMSG) && !appendbody) {
						vMessageEntry = new SmsRestoreEntry();
						MyLogger.logD(CLASS_TAG, "startsWith(BEGIN_VMSG)");
					}
					if (line.startsWith(FROMTEL) && !appendbody) {
						vMessageEntry.setSmsAddress(line.substring(FROMTEL
								.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(TEL)");
					}
					if (line.startsWith(XBOX) && !appendbody) {
						vMessageEntry
								.setBoxType(line.substring(XBOX.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(XBOX)");
					}
					if (line.startsWith(XREAD) && !appendbody) {
						vMessageEntry.setReadByte(line.substring(XREAD
								.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(XREAD)");
					}
					if (line.startsWith(XSEEN) && !appendbody) {
						vMessageEntry
								.setSeen(line.substring(XSEEN.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(XSEEN)");
					}
					if (line.startsWith(XSERVICE_CENTER) && !appendbody) {
						vMessageEntry.setServiceCenter(line
								.substring(XSERVICE_CENTER.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(XSERVICE_CENTER)");
					}
					if (line.startsWith(XSIMID) && !appendbody) {
						vMessageEntry.setSimCardid(line.substring(XSIMID
								.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(XSIMID)");
					}
					if (line.startsWith(XLOCKED) && !appendbody) {
						vMessageEntry.setLocked(line.substring(XLOCKED
								.length()));
						MyLogger.logD(CLASS_TAG, "startsWith(XLOCKED)");
					}
					// Converts the text after "Date:" to epoch milliseconds in the device's
					// default time zone.
					if (line.startsWith(DATE) && !appendbody) {
						Date date = formatter.parse(line.substring(DATE
								.length()));
						long mTimeStamp = date.getTime();
						vMessageEntry.setTimeStamp(String.valueOf(mTimeStamp));
						MyLogger.logD(CLASS_TAG, "startsWith(DATE)");
					}
					// The prefix has no colon, so any line starting with Subject opens a body; its
					// text after the first ':' becomes the start of the body.
					if (line.startsWith(SUBJECT) && !appendbody) {
						String bodySlash = line.substring(line
								.indexOf(VMESSAGE_END_OF_COLON) + 1);
						body.append(bodySlash);
						appendbody = true;
						MyLogger.logD(CLASS_TAG,
								"startsWith(SUBJECT) bodySlash=" + bodySlash);
					} else if (line.startsWith(END_VBODY)) {
						appendbody = false;
						vMessageEntry.setBody(body.toString());
						list.add(vMessageEntry);
						body.setLength(0);
						MyLogger.logD(CLASS_TAG, "startsWith(END_VBODY)");
					} else if (appendbody) {
						// drop the soft line break before joining the next line
						if (body.toString().endsWith(ESCAPE_STR)) {
							body.delete(body.lastIndexOf(ESCAPE_STR),
									body.length());
						}
						body.append(line);
						MyLogger.logD(CLASS_TAG, "appendbody=true,tmpbody="
								+ body.toString());
					}
				}
				isc.close();
			} catch (Exception e) {
				MyLogger.logE(CLASS_TAG, "init failed");
			} finally {
				if (isc != null) {
					try {
						isc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		return list;
	}

	/**
	 * Removes existing messages before the restore: first every row whose type is not 1, the inbox
	 * type, then every remaining row dated before mTime. Together this leaves only inbox messages
	 * dated at or after init. Returns true whenever a context is present; the summed row count is
	 * not returned.
	 */
	private boolean deleteAllPhoneSms() {
		boolean ret = false;
		int result = 0;

		if (null != mContext) {
			MyLogger.logD(CLASS_TAG,
					"begin delete:" + System.currentTimeMillis());
			result = mContext.getContentResolver()
					.delete(Uri.parse("content://sms/"), "type <> ?",
							new String[] { "1" });
			result += mContext
					.getContentResolver()
					.delete(Uri.parse("content://sms/"), "date < ?",
							new String[] { Long.toString(mTime) });
			ret = true;
			MyLogger.logD(CLASS_TAG, "end delete:" + System.currentTimeMillis());
		}
		return ret;
	}

	/**
	 * Raw string values from one vMessage record as read from the file; parseVmessage maps them to
	 * provider columns.
	 */
	class SmsRestoreEntry {
		private String mSmsAddress;
		private String mBody;
		private String mReadByte;
		private String mSeen;
		private String mBoxType;
		private String mSimCardid;
		private String mLocked;
		private String mServiceCenter;
		private String mTimeStamp;

		public String getServiceCenter() {
			return mServiceCenter;
		}

		public void setServiceCenter(String mServiceCenter) {
			this.mServiceCenter = mServiceCenter;
		}

		public String getTimeStamp() {
			return mTimeStamp;
		}

		public void setTimeStamp(String timeStamp) {
			this.mTimeStamp = timeStamp;
		}

		/**
		 * Defaults to READ when the record had no X-READ line.
		 */
		public String getReadByte() {
			if (this.mReadByte == null) {
				return "READ";
			}
			return mReadByte;
		}

		public void setReadByte(String readByte) {
			this.mReadByte = readByte;
		}

		/**
		 * Defaults to "1" when the record had no X-SEEN line.
		 */
		public String getSeen() {
			if (this.mSeen == null) {
				return "1";
			}
			return mSeen;
		}

		public void setSeen(String seen) {
			this.mSeen = seen;
		}

		public String getBoxType() {
			return mBoxType;
		}

		public void setBoxType(String boxType) {
			this.mBoxType = boxType;
		}

		public String getSimCardid() {
			return mSimCardid;
		}

		public void setSimCardid(String simCardid) {
			this.mSimCardid = simCardid;
		}

		public String getLocked() {
			return mLocked;
		}

		public void setLocked(String locked) {
			this.mLocked = locked;
		}

		public String getSmsAddress() {
			return mSmsAddress;
		}

		public void setSmsAddress(String smsAddress) {
			this.mSmsAddress = smsAddress;
		}

		public String getBody() {
			return mBody;
		}

		public void setBody(String body) {
			this.mBody = body;
		}

	}
}
