package com.ixtafen.ixtafen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (not a test): Robolectric is the phone. It launches MainActivity as a launcher would,
 * against the stand-in servers (AppTest points the app at them), and saves what the screen
 * shows, view by view, to target/screen.txt.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		Activity shown = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle(2000);

		View screen = shown.getWindow().getDecorView();
		new File("target").mkdirs();
		PrintWriter text = new PrintWriter("target/screen.txt", "UTF-8");
		text.println(shown.getClass().getSimpleName());
		write(screen, text, "");
		text.close();
		System.out.println("Screen saved to target/screen.txt");
	}

	/** The shown views, one a line, indented by depth, with their text. */
	void write(View view, PrintWriter out, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				write(((ViewGroup) view).getChildAt(i), out, indent + "  ");
	}
}
