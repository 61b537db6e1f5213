/*
 * The start: runs the app under Robolectric, its host, as a phone would launch it. With the host
 * wiring (PhoneHost) in place it starts the manifest's launcher activity, prints the texts the
 * screen shows and saves a screenshot to target/start.png. The screenshot is drawn here from the
 * laid-out views (their background and image colours and their texts), a plain stand-in for the
 * phone's renderer: nativeruntime 1.0.19 has no native graphics for Linux on Arm. It is not a test
 * (its name matches no test pattern); run it with
 *   mvn -B -o -q test -Dtest=StartApp
 */
package com.melrolia.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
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

	/** Draws the laid-out views into a PNG: each view's colour, then its text. */
	public static void screenshot(View root, File file) throws IOException {
		BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		draw(root, graphics);
		graphics.dispose();
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(image, "png", file);
	}

	private static void draw(View view, Graphics2D graphics) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		fill(view.getBackground(), at, view.getWidth(), view.getHeight(), graphics);
		if (view instanceof ImageView) {
			fill(((ImageView) view).getDrawable(), at, view.getWidth(), view.getHeight(), graphics);
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView text = (TextView) view;
			graphics.setColor(new Color(text.getCurrentTextColor(), true));
			graphics.setFont(graphics.getFont().deriveFont(text.getTextSize()));
			graphics.drawString(text.getText().toString(), at[0] + text.getPaddingLeft(),
					at[1] + (view.getHeight() + (int) text.getTextSize()) / 2);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				draw(group.getChildAt(i), graphics);
			}
		}
	}

	private static void fill(Drawable drawable, int[] at, int width, int height,
			Graphics2D graphics) {
		int color;
		if (drawable instanceof ColorDrawable) {
			color = ((ColorDrawable) drawable).getColor();
		} else if (drawable instanceof GradientDrawable
				&& ((GradientDrawable) drawable).getColor() != null) {
			color = ((GradientDrawable) drawable).getColor().getDefaultColor();
		} else {
			return;
		}
		graphics.setColor(new Color(color, true));
		graphics.fillRect(at[0], at[1], width, height);
	}
}
