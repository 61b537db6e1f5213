// Interface of the cloud agent app (package com.melrolia.cloudagent), another app, written from
// its callers in CloudClient (CloudRequestHelper, BaiduCloudRequestHelper and
// SugarSyncCloudRequestHelper). The app binds it with the action
// "com.melrolia.cloudagent.service.ICloudService".
package com.melrolia.cloudagent.service;

import com.melrolia.cloudagent.service.ICloudServiceCallBack;

interface ICloudService {
    void setCloudServer(String appId, int serverType);
    void registerCallback(String appId, ICloudServiceCallBack callback);
    void unregisterCallback(String appId, ICloudServiceCallBack callback);
    boolean hasLoginAccount(int serverType);
    void doAuth(String appId, int serverType);
    void LogoutServer(int serverType);
    String GetSupportServerName();
    void reqFileList(String appId, String strFullPath);
    void reqUploadFileToCloud(String appId, String strSourceFullPath, String strTargetFullPath);
    void reqCancelUpload(String appId, String strUploadFullPath);
    void reqDownloadFileFromCloud(String appId, String strSourceFullPath, String strTargetFullPath);
    void reqCanceldownload(String appId, String strdownloadFullPath);
    void reqCreateFolder(String appId, String strFullPath);
    void reqDelete(String appId, String strFullPath);
    void reqQuota(String appId);
}
