// The callback through which BackupGroundService and DataUpload report a background backup and
// its upload (codes in StateType).
package com.melrolia.backuptool.background;

interface IBackupCallBack {
    void onStartService(boolean accepted);
    void onOneStartBackup(int type, int progress, int count);
    void onOneEndBackup(int type, int result);
    void onFinish(boolean success);
    void onBackupError(int errType);
    void onUpload(int uploadType, int uploadState);
    void onUploadProcess(int percent);
    void resHasEnoughSpace(boolean enough);
}
