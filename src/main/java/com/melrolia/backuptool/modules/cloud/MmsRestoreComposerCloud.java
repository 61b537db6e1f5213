/*
 * Restores MMS messages from a backup zip into the phone's message store. init lists the
 * Mms/mmsN.pdu entries and parses Mms/mms_backup.xml into records. Each implementComposeOneEntity
 * call then reads one PDU, takes its mailbox and flags from the matching record, and queues it.
 * Full batches go to a MmsRestoreThread, which parses and persists each PDU and then updates its
 * sub_id, locked and read columns. mPduList and mLock hand batches between the two threads: the
 * composer and onEnd wait while mPduList is non-null, and the worker sets it to null and notifies
 * when its batch is done.
 */
package com.melrolia.backuptool.modules.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.MmsXmlInfo;
import com.melrolia.backuptool.modules.MmsXmlParser;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;
import com.melrolia.mms.PduPersisterFihAdaptor;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;

public class MmsRestoreComposerCloud extends Composer {

	private static final String CLASS_TAG = "BackupRestore/MmsRestoreComposer";

	private ZipFile mZipFile = null;
	private ArrayList<String> mFileNameList = null;
	/**
	 * Position in mFileNameList of the next entry to compose; isAfterLast compares it with the
	 * list size.
	 */
	private int mIndex = 0;
	/**
	 * Stays null when init finds no PDU entries, because the XML is only parsed when at least one
	 * entry exists.
	 */
	private ArrayList<MmsXmlInfo> mRecordList = null;
	private Object mLock = new Object();
	/**
	 * Batch currently owned by the worker thread; null means no batch is in flight.
	 */
	private ArrayList<MmsRestoreContent> mPduList = null;
	/**
	 * Batch the composer is filling; it is handed to mPduList when full or at the last entry.
	 */
	private ArrayList<MmsRestoreContent> mTmpPduList = null;
	private long mTime;//time of the start of restore.

	/**
	 * One queued message: the target box URI, the raw PDU bytes, and the column values written
	 * after persisting.
	 */
	private class MmsRestoreContent{
        public Uri msgUri;
        byte[] pduMid;
        String mSimId;
        String mIsLocked;
        String mRead;
	}

	public MmsRestoreComposerCloud(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MMS;
	}

	@Override
	public int getCount() {

		int result = 0;
		// Returns 0 before init and after onEnd clears the list.
		if (mFileNameList != null) {
			result = mFileNameList.size();
		}
		
		MyLogger.logD(CLASS_TAG, "getCount():" + result);
		return result;
	}

	@Override
	public boolean init() {
		boolean result = false;
		mTmpPduList = new ArrayList<MmsRestoreContent>();
		try {
			mFileNameList = (ArrayList<String>) BackupZip.GetFileList(
					mZipFileName, true, true, "Mms/mms[0-9]+\\.pdu");
			mZipFile = BackupZip.getZipFileFromFileName(mZipFileName);
			if(mFileNameList.size()>0){
				String mmsXmlPath = "Mms" + File.separator + "mms_backup.xml";
				String sb = BackupZip.readFile(mZipFile, mmsXmlPath);
				// A missing XML gives an empty record list, so every message defaults to the inbox
				// with no locked or read flags.
				if(sb != null){
					mRecordList = MmsXmlParser.parse(sb.toString());	
				}else{
					mRecordList = new ArrayList<MmsXmlInfo>();
				}
				
			}

			// deleteAllPhoneMms uses mTime as its date cutoff.
			mTime = System.currentTimeMillis();//get time when restore is started.
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

		MyLogger.logD(CLASS_TAG, "init():" + result);
		return result;
	}

	@Override
	public boolean isAfterLast() {
		// With no file list, iteration counts as finished.
		boolean result = true;
		if (mFileNameList != null) {
			if (mIndex >= mFileNameList.size()) {
				result = true;
			} else {
				result = false;
			}
		}
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
		return result;
	}
	/**
	 * Processes the batch in mPduList once, in order, then releases it so the next batch can
	 * start.
	 */
	private class MmsRestoreThread extends Thread{
        public void run(){
        	for(int j=0;mPduList != null && j<mPduList.size();j++){
        		try {
        		MmsRestoreContent content = mPduList.get(j);
        	    byte[] pduByteArray = mPduList.get(j).pduMid;
        	    Uri msgUri = mPduList.get(j).msgUri;
        	    String simId = content.mSimId;
        	    String isLocked = content.mIsLocked;
        	    String isRead = content.mRead;
				if(pduByteArray != null){
					PduPersister p = PduPersister.getPduPersister(mContext);
	                GenericPdu pdu = null;
	                SendReq sendConf = null;
	                NotificationInd indConf = null;
	                MyLogger.logD(CLASS_TAG,"Mms: MmsRestoreThread parse begin");
	                // The reference comparison holds because getMsgBoxUri returns the shared
	                // Telephony constant itself. An inbox PDU is first parsed as a RetrieveConf,
	                // and if that throws or yields null, the finally block parses it again as a
	                // NotificationInd.
	                if(msgUri == Telephony.Mms.Inbox.CONTENT_URI){
	                	try{
	                    	 // On MTK builds, parse(boolean) is called by reflection with true;
	                    	 // elsewhere the plain parse() is used.
	                    	 if(Utils.isMTK()){
	                    		 pdu = (RetrieveConf)Utils.invokeMethod(
	          								new PduParser(pduByteArray, true), "parse",new Class[]{boolean.class},new Object[]{true});
	                    	 }else{
	                    		 pdu = (RetrieveConf)new PduParser(pduByteArray, true).parse();
	                    	 }
	                	}catch(Exception e){
	                		// not a retrieved message; parsed again as a notification below
	                	}finally{
	                        if (pdu == null) {
	                        	if(Utils.isMTK()){
	                        		indConf = (NotificationInd)Utils.invokeMethod(
		          								new PduParser(pduByteArray, true), "parse",new Class[]{boolean.class},new Object[]{true});
	                        	}else{
	                        		indConf = (NotificationInd) new PduParser(pduByteArray, true).parse();
	                        	}
	                            
	                        }
	                	}
	                }else{
	                	if(Utils.isMTK()){
	                		sendConf = (SendReq)Utils.invokeMethod(
		          							new PduParser(pduByteArray, true), "parse",new Class[]{boolean.class},new Object[]{true});
	                	}else{
	                		sendConf = (SendReq) new PduParser(pduByteArray, true).parse();
	                	}
	                }
	                MyLogger.logD(CLASS_TAG,"Mms: MmsRestoreThread parse finish");
	                try {
	                    Uri u;
	                    // For the inbox, the RetrieveConf is persisted when it parsed, otherwise
	                    // the NotificationInd.
	                    if(msgUri == Telephony.Mms.Inbox.CONTENT_URI){
	                    	if(Utils.isMTK()){
	                     		u = (Uri)Utils.invokeMethod(
	          								p, "persist",new Class[]{GenericPdu.class,Uri.class,boolean.class},
	       										new Object[]{(pdu != null)?pdu:indConf,msgUri,true});
	                    	}else{
	                    		u = PduPersisterFihAdaptor.getDefault(mContext).persist(
	                     				(pdu != null)?pdu:indConf, msgUri, true, false, null);
	                    	}
	                         
	                    }else{
	                    	if(Utils.isMTK()){
	                    		u = (Uri)Utils.invokeMethod(
	        							p, "persist",new Class[]{GenericPdu.class,Uri.class,boolean.class},
	     										new Object[]{sendConf,msgUri,true});
	                    	}else{
	                    		u = PduPersisterFihAdaptor.getDefault(mContext)
	                       		     .persist(sendConf, msgUri, true,false,null);
	                    	}
	                        
	                    }
	                    
	                    // sub_id is always "0", as set by the composer. locked and read are
	                    // written only when the XML record supplied them.
	                    if (u != null) {
	                        ContentValues values = new ContentValues();
	                        values.put("sub_id", simId);
	                        if (isLocked != null) {
	                        	values.put("locked", isLocked);
	                        }
	                        if (isRead != null) {
	                        	values.put("read", isRead);
	                        }
	                        mContext.getContentResolver().update(u, values, null, null);
	                    }

	                    MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread persist finish");
	                } catch (Exception e) {
	                	MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread Exception");
	                    e.printStackTrace();
	                }
				} else {
					// Unreadable entry bytes are reported as an error, and the loop goes on with
					// the rest of the batch.
					if(mReporter != null) {
						mReporter.onErr(new IOException());
					}
				}
        		} catch (Exception e) {
        			MyLogger.logD(CLASS_TAG, "Mms: MmsRestoreThread Exception");
        			e.printStackTrace();
        		}
				
			}
        	//Notify the main thread.
        	synchronized(mLock){
        		// Clearing mPduList under the lock tells a waiting composer or onEnd that this
        		// batch is done.
        		mPduList = null;
				mLock.notifyAll();
        	}
        	
        }
	}
	@Override
	public boolean implementComposeOneEntity() {
		boolean result = false;
		byte[] pduByteArray = null;
	    Uri msgUri = getMsgBoxUri(mIndex);

		// The box URI is resolved before the entry is read, so a record lookup happens even when
		// the bytes cannot be read.
		MyLogger.logD(CLASS_TAG, "mZipFileName:" + mZipFileName + ",mIdx:" + mIndex + ",msgUri:" + msgUri.toString());
	    String fileName = mFileNameList.get(mIndex);
			
		pduByteArray = BackupZip.readFileContent(mZipFile, fileName);
		MyLogger.logD(CLASS_TAG,"readFileContent finish");
		MmsRestoreContent content = new MmsRestoreContent();
		content.msgUri = msgUri;
		content.pduMid = pduByteArray;
		content.mSimId = Integer.toString(0);
		// The XML record whose ID matches the file entry is used. Without one, the flags are
		// left unset.
		MmsXmlInfo record = getMsgRecord(mIndex);
		if (record != null) {
			content.mIsLocked = record.getLocked();
			content.mRead = record.getIsRead();
		}
		
		mTmpPduList.add(content);
        mIndex++;
        // With a batch size of 10 and 23 entries, batches of 10, 10 and 3 are handed off once
        // mIndex reaches 10, 20 and 23.
        if(0 == ( mIndex % Constants.NUMBER_IMPORT_MMS_EACH) || isAfterLast()){
        	// Waiting here keeps at most one worker thread running, so batches are persisted in
        	// backup order.
        	if(mPduList != null) {
	        	synchronized(mLock){
	        		try {
	        			while (mPduList != null) {
	        				MyLogger.logD(CLASS_TAG,"Mms: wait for MmsRestoreThread");
	    					mLock.wait();
	        			}
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	        	}
	        }
        	mPduList = mTmpPduList;
        	new MmsRestoreThread().start();
        	// After the last entry no new list is made, and nothing more is added to the one now
        	// owned by the worker.
        	if(!isAfterLast()){
        		mTmpPduList = new ArrayList<MmsRestoreContent>();
        	}
        }
        // The result only reflects whether the bytes were read; parse or persist failures in the
        // worker are not returned here.
        if(pduByteArray != null){
			result = true;
		}
		
		return result;
	}

	/**
	 * Delete all messages not in the inbox and all messages dated before the start of restore.
	 * @return true if a context was available, else false.
	 */
	private boolean deleteAllPhoneMms() {
		boolean result = false;
		if(mContext != null) {
	    	 // The first delete removes everything outside box 1. The second then removes what is
	    	 // left that is dated before mTime, so only box 1 messages at or after the restore
	    	 // start survive. count is the sum of both deletes.
	    	 int count = mContext.getContentResolver().delete(Uri.parse("content://mms/"), "msg_box <> ?", new String[]{"1"});
	    	 count +=mContext.getContentResolver().delete(Uri.parse("content://mms/"), "date < ?", new String[]{Long.toString(mTime)});
	    	 MyLogger.logD(CLASS_TAG, "deleteAllPhoneMms():" + count + " mms deleted!");
	    	 result = true;
		}
		
		return result;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Existing messages are removed only when checkedCommand returns true.
		if (super.checkedCommand()) {
			deleteAllPhoneMms();
		}
		MyLogger.logD(CLASS_TAG, "onStart()");
	}

	@Override
	public boolean onEnd() {
		
		// Blocks until the last batch is persisted, so super.onEnd runs only after every queued
		// message has been handled.
		if(mPduList != null) {
			synchronized (mLock) {
				try {
					while (mPduList != null) {
						MyLogger.logD(CLASS_TAG,"Mms: wait for ZipThread:");
						mLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		super.onEnd();
		
		// Clearing the list makes getCount return 0 and isAfterLast return true afterwards.
		if (mFileNameList != null) {
			mFileNameList = null;
		}  
        try{
		     if(mZipFile != null){
		    	 mZipFile.close();
		    	 mZipFile = null;
		     }
		}catch(IOException e){
			 e.printStackTrace();
		}
		MyLogger.logD(CLASS_TAG, "onEnd()");
		return true;
	}
	/**
	 * Linear scan that returns the first record whose "Mms" + separator + ID equals the entry
	 * name, or null when none matches.
	 */
	private MmsXmlInfo getMsgRecord(int id){
		String name = mFileNameList.get(id);
		for(MmsXmlInfo mmsXmlInfo: mRecordList){
			if(name.equals("Mms" + File.separator + mmsXmlInfo.getID())){
				return mmsXmlInfo;
			}
		}
		return null;
	}
	private Uri getMsgBoxUri(int id){
		Uri msgUri = Telephony.Mms.Inbox.CONTENT_URI;//if no record gives a known type, it is the inbox type.
		if(id < mFileNameList.size())
		{
			String name = mFileNameList.get(id);
			// A matching record whose msg_box is not "1" to "4" returns nothing, so the scan goes
			// on and the URI falls back to the inbox.
			for(MmsXmlInfo mmsXmlInfo: mRecordList){
				if(name.equals("Mms" + File.separator + mmsXmlInfo.getID())){
					String type = mmsXmlInfo.getMsgBox();
					if(type.equals("1")) {
						return Telephony.Mms.Inbox.CONTENT_URI;
					} else if(type.equals("2")){
						return Telephony.Mms.Sent.CONTENT_URI;
					} else if(type.equals("3")){
						return Telephony.Mms.Draft.CONTENT_URI;
					} else if(type.equals("4")){
						return Telephony.Mms.Outbox.CONTENT_URI;
					}				   
				}
			}
		}
		return msgUri;
	}
}
