package com.melrolia.backuptool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.host.PhoneHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the screen tests share: the phone, the app's bound services, waiting and reading. */
final class Screens {
	private Screens() {
	}

	/** The host phone, with BackupService and RestoreService bound as the app binds them. */
	static void install() {
		PhoneHost.install();
		bind(BackupService.class);
		bind(RestoreService.class);
	}

	private static <T extends Service> void bind(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.setupService(serviceClass);
		Intent intent = new Intent(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.onBind(intent));
	}

	/** A minimal apk of that package, packaged by aapt (a build tool of this project). */
	static File apk(String packageName, File apk) throws Exception {
		File manifest = new File(apk.getParentFile(), "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + packageName + "\" android:versionCode=\"1\">"
				+ "<application android:label=\"Notes\"/></manifest>").getBytes("UTF-8"));
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.redirectErrorStream(true).start();
		if (aapt.waitFor() != 0) {
			fail("aapt failed for " + apk);
		}
		return apk;
	}

	/** Runs the main looper until the condition holds, while the app's worker threads run. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for a shown dialog with that title. */
	static AlertDialog waitForDialog(final CharSequence title) throws Exception {
		waitFor("dialog " + title, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing()
						&& title.toString().equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts the activity that the given one asked for, taking it through its start. */
	static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, not " + intent);
		}
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The texts of each row of a list, joined by "|" within a row. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(join(texts(adapter.getView(i, null, list))));
		}
		return rows;
	}

	static String join(List<String> texts) {
		StringBuilder b = new StringBuilder();
		for (String t : texts) {
			b.append(b.length() > 0 ? "|" : "").append(t);
		}
		return b.toString();
	}

	/** The texts of the shown text views under view. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
