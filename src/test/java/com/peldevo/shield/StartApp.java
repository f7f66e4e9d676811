/*
 * Renders the launcher screen once for a person to inspect. It starts InstituteBackend and builds
 * SelectOrganizationActivity, then polls until the institute list fills. It then lays the window
 * out at 480 by 800, prints the visible texts and saves a PNG. Native graphics mode makes the
 * drawn bitmap hold real pixels.
 */
package com.peldevo.shield;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.shield.ui.SelectOrganizationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import example.backend.InstituteBackend;

/**
 * The start: launches the app as a phone's launcher would, against the backend stand-in, waits for the
 * institute list, prints the texts on screen and writes target/start.png. Run it with the README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		InstituteBackend.start();
		SelectOrganizationActivity activity = Robolectric.buildActivity(SelectOrganizationActivity.class).setup().get();
		ListView institutes = (ListView) activity.findViewById(R.id.lv_organizations);
		// Up to 200 rounds of 50 ms, about 10 s; if the list never fills, the screen is captured
		// as it is.
		for (int i = 0; i < 200 && (institutes.getAdapter() == null || institutes.getAdapter().isEmpty()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		// Measures and lays out by hand, since no real window sizes the decor view here.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Uses the build.directory system property when set, or else target relative to the
		// working directory.
		File png = new File(System.getProperty("build.directory", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	private static void printTexts(View view) {
		// Only shown, non-empty TextViews are printed, EditTexts included. A TextView is never
		// descended into, while ViewGroups are walked depth first in child order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("screen: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
