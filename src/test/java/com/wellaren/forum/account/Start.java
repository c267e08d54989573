package com.wellaren.forum.account;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.wellaren.activity.MainActivity;
import com.zizo.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): the forum server stand-in on the settings' address, then MainActivity
 * under Robolectric. Prints the rows that the screen shows and saves target/forum-account.png.
 * Run by name only: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends ForumServerTest {

	@Test
	public void start() throws Exception {
		MainActivity activity = launchMain();
		for (int id : new int[] {R.id.card_account, R.id.card_forum}) {
			View card = activity.findViewById(id);
			System.out.println("[" + text(card, R.id.card_header_title) + "]");
			for (String row : rows(card)) {
				System.out.println("  " + row);
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Images decode on other threads and fade in as they are drawn: draw, let time pass, draw again.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(new Canvas(bitmap));
		}
		File file = new File("target/forum-account.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
