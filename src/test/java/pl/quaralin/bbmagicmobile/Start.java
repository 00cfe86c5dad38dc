package pl.quaralin.bbmagicmobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity in Robolectric, its host here, with the module stand-in. Picks the
 * module in the device dialog, sends each line of the message file (-Dmessages, by default
 * stubs/example.txt) and prints what the app answers, then saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void run() throws Exception
	{
		Module module = new Module();
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		module.pick();
		System.out.println(module.readLine());
		// Relative to the working folder; each line is one message and gets "\r\n" appended.
		for (String message : Files.readAllLines(Paths.get(System.getProperty("messages", "stubs/example.txt"))))
		{
			System.out.println("> " + message);
			for (String line : module.exchange(message + "\r\n"))
			{
				System.out.println(line);
			}
		}

		View screen = activity.getWindow().getDecorView();
		// Only the native graphics mode makes draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The folder must already exist, or FileOutputStream throws.
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
