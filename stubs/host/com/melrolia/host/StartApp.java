/*
 * The start: runs the app under Robolectric, its host, as a phone would launch it. With the host
 * wiring (PhoneHost) in place it starts the manifest's launcher activity, prints the texts the
 * screen shows and saves a screenshot to target/start.png. It is not a test (its name matches no
 * test pattern); run it with
 *   mvn -B -o -q test -Dtest=StartApp
 */
package com.melrolia.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	static final File SCREENSHOT = new File("target", "start.png");

	@Test
	public void start() throws Exception {
		PhoneHost.install();
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(packageName);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher,
				launch).setup();
		ShadowLooper.idleMainLooper();
		Activity activity = controller.get();

		System.out.println("Started " + launcher.getName() + " (" + packageName + ")");
		System.out.println("The screen shows:");
		for (String text : visibleTexts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		screenshot(activity.getWindow().getDecorView(), SCREENSHOT);
		System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());
		controller.pause().stop().destroy();
	}

	/** The texts of the shown text views (buttons included), top to bottom in view order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the view, at its laid-out size, into a PNG (needs the NATIVE graphics mode). */
	public static void screenshot(View view, File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
