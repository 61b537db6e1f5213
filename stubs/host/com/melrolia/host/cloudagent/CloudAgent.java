// Stands in for the cloud agent app (package com.melrolia.cloudagent, with its login packages
// com.melrolia.cloudagent.baidulogin and com.melrolia.cloudagent.sugarsync): puts its packages,
// its ICloudService service and its provider into the Robolectric host, and holds what the agent
// keeps between requests (the folder that plays each server, the signed-in servers, the quota).
package com.melrolia.host.cloudagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melrolia.host.PhoneHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public final class CloudAgent {
	public static final String PACKAGE = "com.melrolia.cloudagent";
	public static final String BAIDU_LOGIN_PACKAGE = "com.melrolia.cloudagent.baidulogin";
	public static final String SUGARSYNC_LOGIN_PACKAGE = "com.melrolia.cloudagent.sugarsync";
	public static final String SERVICE_ACTION = "com.melrolia.cloudagent.service.ICloudService";
	public static final String REGISTER_STATUS_ACTION = "com.melrolia.cloudagent.RegisterStatus";
	public static final String AUTHORITY = "com.melrolia.cloudagent.provider.cloudagent";

	/** Server types as the app passes them. */
	public static final int TYPE_SUGARSYNC = 1;
	public static final int TYPE_BAIDU = 2;

	/** Quota limit of each server until a test sets another. */
	public static final long DEFAULT_LIMIT = 5L * 1024 * 1024 * 1024;

	private static File sRoot;
	private static final boolean[] sSignedIn = new boolean[3];
	private static final long[] sLimit = new long[3];
	private static long sChunkDelay;
	private static CloudAgentService sService;

	private CloudAgent() {
	}

	/**
	 * Installs the agent's three packages, registers its provider and connects its service to the
	 * intent the app binds. Each server's files live under a temporary root: root/Baidu and
	 * root/SugarSync, so the cloud path "/Baidu/apps/..." is the file root/Baidu/apps/... Every
	 * server starts signed out, with the default limit. PhoneHost.install() calls this.
	 * The service is started once and lives on from one install to the next, as the agent's
	 * process does on a phone: the app keeps its cloud helpers (process-wide singletons) bound to
	 * it, so a helper left bound by an earlier run still reaches a working agent.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		sRoot = RuntimeEnvironment.getTempDirectory().createIfNotExists("cloudagent").toFile();
		for (int i = 0; i < sSignedIn.length; i++) {
			sSignedIn[i] = false;
			sLimit[i] = DEFAULT_LIMIT;
		}
		sChunkDelay = 0;
		getServerFolder(TYPE_BAIDU).mkdirs();
		getServerFolder(TYPE_SUGARSYNC).mkdirs();

		PhoneHost.installPackage(PACKAGE, 1);
		PhoneHost.installPackage(BAIDU_LOGIN_PACKAGE, 1);
		PhoneHost.installPackage(SUGARSYNC_LOGIN_PACKAGE, 1);
		PhoneHost.addProvider(CloudAgentProvider.class, AUTHORITY);

		if (sService == null) {
			sService = Robolectric.setupService(CloudAgentService.class);
		}
		Intent intent = new Intent(SERVICE_ACTION).setPackage(PACKAGE);
		// As on a phone, unbinding one connection does not call its onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(PACKAGE, PACKAGE + ".service.CloudService"),
				sService.onBind(intent));
	}

	public static File getRoot() {
		return sRoot;
	}

	/** "Baidu" for type 2, "SugarSync" for type 1, null for any other type. */
	public static String getServerName(int type) {
		switch (type) {
		case TYPE_BAIDU:
			return "Baidu";
		case TYPE_SUGARSYNC:
			return "SugarSync";
		default:
			return null;
		}
	}

	/** The folder that holds a server's files: root/Baidu or root/SugarSync. */
	public static File getServerFolder(int type) {
		return new File(sRoot, getServerName(type));
	}

	/** The local file behind a cloud path such as "/SugarSync/magicBriefcase/Backup/x.zip". */
	public static File getFile(String cloudPath) {
		return new File(sRoot, cloudPath);
	}

	public static synchronized boolean isSignedIn(int type) {
		return sSignedIn[type];
	}

	/** Signs a server in or out, as the agent's login app would. */
	public static synchronized void setSignedIn(int type, boolean signedIn) {
		sSignedIn[type] = signedIn;
	}

	public static synchronized long getLimit(int type) {
		return sLimit[type];
	}

	public static synchronized void setLimit(int type, long limit) {
		sLimit[type] = limit;
	}

	/** Milliseconds each 8 KB chunk of an upload or download takes (0 by default). */
	public static synchronized long getChunkDelay() {
		return sChunkDelay;
	}

	public static synchronized void setChunkDelay(long millis) {
		sChunkDelay = millis;
	}

	/**
	 * Waits until the agent has answered every request it has been sent, including those sent
	 * from its callbacks. Messages that the answers posted to the main looper still wait there.
	 */
	public static void awaitIdle() throws InterruptedException {
		sService.awaitIdle();
	}
}
