/*
 * Groups the int constants shared by the backup and upload code: bit flags for backup content
 * types, result codes for one finished item, and the type and state pairs that DataUpload passes
 * to IBackupCallBack.onUpload.
 */
package com.melrolia.backuptool.background;

public class StateType {
	/**
	 * Each type is a distinct power of two, so a selection is a bitwise OR; contacts plus SMS is
	 * 0x01 | 0x02 = 0x03.
	 */
	public interface BackupState {
		public static final int TYPE_CONTACT = 1;
		public static final int TYPE_SMS = 0x02;
		public static final int TYPE_MMS = 0x04;
		public static final int TYPE_CALENDAR = 0x08;
		public static final int TYPE_MESSAGE = 0x40;
		public static final int TYPE_APP = 0x10;
		public static final int TYPE_CALLLOG = 0x200;
		public static final int TYPE_MEMO = 0x400;
		public static final int TYPE_SETTING = 0x800;
		public static final int TYPE_VOICERECORD = 0x1000;
		public static final int TYPE_FMRADIO = 0x2000;
		public static final int TYPE_HOMESCREEN = 0x04000;
		public static final int TYPE_BOOKMARKS = 0x8000;
	}

	public interface BackupError {
		public static final int IOERROR = 1;
	}

	public interface OneEndBackupState {
		public static final int SUCCESS = 0;
		public static final int FAIL = -1;
		public static final int NO_CONTENT = -2;
	}

	/**
	 * UploadType names the step being reported and UploadState its phase, as in
	 * onUpload(CREATEFOLDER, START).
	 */
	public interface UploadType {
		public static final int REFRESH_LIST = 1;
		public static final int CREATEFOLDER = 2;
		public static final int UPLOADFILE = 3;
		public static final int UPLOADCANCEL = 4;
	}

	public interface UploadState {
		public static final int START = 0;
		public static final int SUCCESS = 1;
		public static final int FAIL = 2;
	}
}
