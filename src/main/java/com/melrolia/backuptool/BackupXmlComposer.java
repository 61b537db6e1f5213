package com.melrolia.backuptool;

import android.util.Xml;

import com.melrolia.backuptool.BackupXmlInfo.BackupXml;
import com.melrolia.backuptool.utils.Constants.ModulePath;
import com.melrolia.backuptool.utils.MyLogger;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes the backup.xml of a zip backup: the application name, date, device and system, then one
 * component with its count per module that holds data. BackupXmlParser reads it back.
 */
public class BackupXmlComposer {
    private static final String CLASS_TAG = "BackupRestore/BackupXmlComposer";

    public BackupXmlComposer() {
    }

    public String composeXml(BackupXmlInfo info) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, BackupXml.ROOT);
        addText(serializer, BackupXml.BACKUPAP, info.getBackupAPName());
        addText(serializer, BackupXml.BACKUPDATE, info.getBackupDateString());
        addText(serializer, BackupXml.DEVICETYPE, info.getDevicetype());
        addText(serializer, BackupXml.SYSTEM, info.getSystem());

        serializer.startTag(null, BackupXml.COMPONENT_LIST);
        addComponent(serializer, BackupXml.CONTACTS, ModulePath.FOLDER_CONTACT,
                info.getContactNum());
        addComponent(serializer, BackupXml.SMS, ModulePath.FOLDER_SMS, info.getSmsNum());
        addComponent(serializer, BackupXml.MMS, ModulePath.FOLDER_MMS, info.getMmsNum());
        addComponent(serializer, BackupXml.CALENDAR, ModulePath.FOLDER_CALENDAR,
                info.getCalendarNum());
        addComponent(serializer, BackupXml.APP, ModulePath.FOLDER_APP, info.getAppNum());
        addComponent(serializer, BackupXml.CALLLOG, ModulePath.FOLDER_CALLLOG,
                info.getCallLogNum());
        addComponent(serializer, BackupXml.SETTING, ModulePath.FOLDER_SETTINGS,
                info.getSettingsNum());
        addComponent(serializer, BackupXml.VOICERECORD, ModulePath.FOLDER_VOICERECORD,
                info.getVoiceRecordNum());
        addComponent(serializer, BackupXml.FMRADIO, ModulePath.FOLDER_FMRADIO,
                info.getmFmRadioNum());
        addComponent(serializer, BackupXml.HOMESCREEN, ModulePath.FOLDER_HOMESCREEN,
                info.getHomeScreenNum());
        addComponent(serializer, BackupXml.BOOKMARKS, ModulePath.FOLDER_BOOKMARKS,
                info.getBookMarksNum());
        addComponent(serializer, BackupXml.NOTE, ModulePath.FOLDER_NOTE, info.getNoteNum());
        addComponent(serializer, BackupXml.MEMO, ModulePath.FOLDER_MEMO, info.getMemoNum());
        addComponent(serializer, BackupXml.EMAIL, ModulePath.FOLDER_EMAIL, info.getEmailNum());
        serializer.endTag(null, BackupXml.COMPONENT_LIST);

        serializer.endTag(null, BackupXml.ROOT);
        serializer.endDocument();
        MyLogger.logD(CLASS_TAG, "composeXml: total " + info.getTotalNum());
        return writer.toString();
    }

    private void addText(XmlSerializer serializer, String tag, String text) throws IOException {
        serializer.startTag(null, tag);
        serializer.text(text == null ? "" : text);
        serializer.endTag(null, tag);
    }

    // A module without data gets no component.
    private void addComponent(XmlSerializer serializer, String id, String folder, int count)
            throws IOException {
        if (count <= 0) {
            return;
        }
        serializer.startTag(null, BackupXml.COMPONENT);
        serializer.attribute(null, BackupXml.ID, id);
        serializer.attribute(null, BackupXml.NAME, id);
        serializer.attribute(null, BackupXml.FOLDER, folder);
        addText(serializer, BackupXml.COUNT, Integer.toString(count));
        serializer.endTag(null, BackupXml.COMPONENT);
    }
}
