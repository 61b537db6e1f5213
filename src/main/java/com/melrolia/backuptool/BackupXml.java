/*
 * Holds string names for parts of a backup XML document, such as the root, system and component
 * nodes and per-module names like contacts or sms. It also holds the backup file name. The fields
 * are static but not final, so any class can reassign them.
 */
package com.melrolia.backuptool;

public class BackupXml {




	public static String ROOT="root";
	public static String BACKUPAP="apname";
	public static String BACKUPDATE="backupdate";
	public static String DEVICETYPE="devicetype";

	public static String SYSTEM="system";
	public static String COMPONENT_LIST="component_list";
	public static String COMPONENT="component";

	public static String NAME="name";
	public static String ID="id";
	public static String FOLDER="folder";
	public static String COUNT="count";

	public static String CONTACTS="contacts";
	public static String SMS="sms";
	public static String MMS="mms";
	public static String APP="app";
	public static String PICTURE="picture";
	public static String CALENDAR="calendar";
	public static String MUSIC="music";
	public static String NOTEBOOK="notebook";
	/**
	 * A file name rather than a node name, unlike the other constants.
	 */
	public static String BACKXMLNAME = "backup.xml";	
	
	public static String CALLLOG="calllog"; 
	public static String SETTING = "setting";
}
