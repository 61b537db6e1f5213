package com.melrolia.backuptool.modules;

import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads Mms/mms_backup.xml into its records, in file order. Never returns null: a text that does
 * not parse gives the records read before the fault.
 */
public class MmsXmlParser {
	private static final String CLASS_TAG = "BackupRestore/MmsXmlParser";

	public static ArrayList<MmsXmlInfo> parse(String xml) {
		ArrayList<MmsXmlInfo> list = new ArrayList<MmsXmlInfo>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& MmsXmlInfo.MmsXml.RECORD.equals(parser.getName())) {
					MmsXmlInfo info = new MmsXmlInfo();
					info.setID(parser.getAttributeValue(null, MmsXmlInfo.MmsXml.ID));
					info.setMsgBox(parser.getAttributeValue(null, MmsXmlInfo.MmsXml.MSGBOX));
					info.setIsRead(parser.getAttributeValue(null, MmsXmlInfo.MmsXml.ISREAD));
					info.setLocked(parser.getAttributeValue(null, MmsXmlInfo.MmsXml.ISLOCKED));
					list.add(info);
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			MyLogger.logE(CLASS_TAG, "parse failed: " + e.getMessage());
		} catch (IOException e) {
			MyLogger.logE(CLASS_TAG, "parse failed: " + e.getMessage());
		}
		MyLogger.logD(CLASS_TAG, "parse():" + list.size() + " records");
		return list;
	}
}
