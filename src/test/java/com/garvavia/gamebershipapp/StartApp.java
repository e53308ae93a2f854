/*
 * A single test follows at most one activity hop from MainActivity, giving each screen three
 * seconds through settle(). print() then walks the visible view tree depth-first.
 */
package com.garvavia.gamebershipapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher (README: mvn -q test -Dtest=StartApp): starts the stand-in servers, starts
 * MainActivity in Robolectric as Android would, lets the app's requests finish, opens the
 * activity the app starts, prints what the screen shows and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Intent started = shadowOf(shown).getNextStartedActivity();
		// Only the first activity MainActivity starts is followed; if it starts none, MainActivity
		// itself is printed.
		if (started != null) {
			// The class named in the intent's component is loaded by reflection, and asSubclass
			// throws if it is not an Activity.
			Class<? extends Activity> klass = Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class);
			shown = Robolectric.buildActivity(klass, started).setup().get();
			settle();
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		View root = shown.getWindow().getDecorView();
		print(root, "  ");
		// The bitmap takes the decor view's laid-out size, and native graphics mode makes draw()
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	static void settle() {
		// The condition turns true only after 3000 ms, so settle always lasts about three seconds.
		long end = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	static void print(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in brackets, so one with hint "Email" prints
			// "EditText: (Email)". Other TextViews print their text even when it is empty.
			String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
					: "(" + text.getHint() + ")";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			// Children keep the same indent, so the output is a flat list.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
