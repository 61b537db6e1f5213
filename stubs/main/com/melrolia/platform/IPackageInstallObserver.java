/*
 * Stand-in for the old android.content.pm.IPackageInstallObserver (removed from the platform):
 * the callback that LegacyPackageManager.installPackage answers with the package name and
 * PackageManager.INSTALL_SUCCEEDED or an INSTALL_FAILED_* code.
 */
package com.melrolia.platform;

import android.os.RemoteException;

public interface IPackageInstallObserver {

	void packageInstalled(String packageName, int returnCode) throws RemoteException;

	abstract class Stub implements IPackageInstallObserver {
	}
}
