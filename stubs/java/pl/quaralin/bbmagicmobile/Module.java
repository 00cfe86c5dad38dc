package pl.quaralin.bbmagicmobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the Bluetooth module, a device that can't be had here. Inside Robolectric it is
 * paired with the phone under NAME, writes text into the app's serial socket in small pieces and
 * reads the lines that the app sends back (Robolectric hands every caller the same socket).
 * While it waits it lets the app's main thread run.
 */
public class Module
{
	public static final String NAME = "Module";
	private static final int PIECE = 7;
	private static final long TIMEOUT_MS = 10000;

	private final OutputStream _toApp;
	private final Reader _fromApp;
	private final StringBuilder _received = new StringBuilder();

	public Module() throws IOException
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(NAME);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		_toApp = shadowOf(socket).getInputStreamFeeder();
		_fromApp = new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8);
	}

	/** Picks this module in the app's device dialog, as a user would. */
	public void pick()
	{
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(NAME));
	}

	/** Sends a message in small pieces and returns the app's lines up to its "$ok" or "$nok". */
	public List<String> exchange(String message) throws Exception
	{
		for (int i = 0; i < message.length(); i += PIECE)
		{
			_toApp.write(message.substring(i, Math.min(message.length(), i + PIECE)).getBytes(StandardCharsets.UTF_8));
			_toApp.flush();
			runApp();
		}
		List<String> lines = new ArrayList<>();
		do
		{
			lines.add(readLine());
		}
		while (!lines.get(lines.size() - 1).matches("\\$n?ok"));
		return lines;
	}

	/** Ends the link, as a module that is switched off does. */
	public void hangUp() throws IOException
	{
		_toApp.close();
	}

	/** The next line that the app sent, without its "\r\n". */
	public String readLine() throws Exception
	{
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		char[] buffer = new char[1024];
		while (_received.indexOf("\r\n") < 0)
		{
			if (System.currentTimeMillis() > deadline) throw new IOException("No line from the app");
			while (_fromApp.ready())
			{
				_received.append(buffer, 0, _fromApp.read(buffer));
			}
			runApp();
		}
		int end = _received.indexOf("\r\n");
		String line = _received.substring(0, end);
		_received.delete(0, end + 2);
		return line;
	}

	/** Lets the app's main thread run what its other threads have posted. */
	public void runApp() throws InterruptedException
	{
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
