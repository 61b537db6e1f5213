/*
 * Callbacks through which cloud operations report back: results of upload, download, folder
 * creation, delete and listing, plus quota totals, transfer progress (current of total),
 * cancellation results and bind state.
 */
package com.melrolia.backuptool.CloudClient;

public interface CloudCallback {

	public void uploadFileCallback(int status,String Fullpath);

	public void downloadFileCallback(int status,String Fullpath);

	public void createFloder(int status,String Fullpath);
	
	public void deleteFile(int status);
	
	public void hasBound(boolean state);
	
	public void getListFilesCallback(int errorType);
	
	public void resQuota(int errorType,long total,long free);
	
	public void downloadProgressCallback(int current,int toatal);
	
	public void uploadProgressCallback(int current,int toatal);	

	public void resDownloadcancelCallback(int requid,int errorType,String strFullPath,String localPath);
	
	public void resUploadcancelCallback(int requid,int errorType,String strFullPath,String localPath);

}
