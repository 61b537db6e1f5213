// The background backup service that BackupGroundService exports to another app (action
// "com.melrolia.backuptool.background.IBackupService").
package com.melrolia.backuptool.background;

import com.melrolia.backuptool.background.IBackupCallBack;

interface IBackupService {
    void registerCallback(String appid, IBackupCallBack cb);
    void unregisterCallback();
    void reqEnoughSpace();
    boolean hasLoginAccount();
    void startBackup();
}
