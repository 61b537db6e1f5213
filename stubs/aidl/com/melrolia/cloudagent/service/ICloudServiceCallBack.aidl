// Interface of the cloud agent app (package com.melrolia.cloudagent), another app: the callback
// it calls into this app, written from its callers in CloudClient/CloudRequestHelper.
package com.melrolia.cloudagent.service;

interface ICloudServiceCallBack {
    void resUserInfo(String appid, String data);
    void resListFiles(String appid, int iStatus);
    void resOpenFile(String appid, int iState, String strFileName, String strMIMEType);
    void resDownloaded(String appid, int iState, String strTargetFileName);
    void resUploaded(String appid, int iState, String strTargetFileName);
    void resCreateFolder(String appid, int iStatus, String strTargetFileName);
    void resRename(String appid, int iStatus, String strTargetFileName);
    void resDelete(String appid, int iStatus);
    void resThumbnailPath(String appid, int iStatus, String strFileName);
    void resDownloadprogress(String appid, int iState, int prgsize, String SourceFile, String TargetFile);
    void resUploadprogress(String appid, int iState, int prgsize, String SourceFile, String TargetFile);
    void resDownloadcancel(String appid, int iState, int prgsize, String SourceFile, String TargetFile);
    void resUploadcancel(String appid, int iState, int prgsize, String SourceFile, String TargetFile);
    void resShareLink(String appid, int iState, String strFullPath);
    void resQuota(String appid, int iState, long usage, long limit);
    void serverLoginout();
}
