package pl.quaralin.bbmagicmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Links the app to a paired module over Bluetooth serial: what the module sends is drawn or
 * applied to the screen and answered, and the controls report their values back.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
	private static final String TAG = "MainActivity";
	// The standard Serial Port Profile UUID
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Written on the reader thread and read on the main thread by send and closeSocket, hence
	 * volatile.
	 */
	private volatile BluetoothSocket _socket;
	private LinearLayout _layout;
	private TextReceiver _receiver;
	private TextTransmitter _transmitter;
	private ValuesRepository _values;
	private UiCreator _uiCreator;
	private ElementUpdater _updater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		_layout = findViewById(R.id.main_layout);
		_receiver = new TextReceiver();
		_transmitter = new TextTransmitter();
		_values = new ValuesRepository();
		_uiCreator = new UiCreator(this, this);
		_updater = new ElementUpdater(_layout);
		showDevices();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeSocket();
	}

	private void showDevices()
	{
		final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; ++i)
		{
			names[i] = devices.get(i).getName();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.choose_device)
				.setItems(names, (dialog, which) -> connect(devices.get(which)))
				.show();
	}

	/**
	 * Connects and reads on a background thread, handing each piece of text to the main thread.
	 * When the connection fails or the link ends, a toast says so and the devices are listed again.
	 */
	private void connect(final BluetoothDevice device)
	{
		Thread reader = new Thread(() ->
		{
			// Starts as a failed connection and becomes a lost link once connect returns, so the
			// toast names the stage that ended.
			int problem = R.string.connect_failed;
			try
			{
				_socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
				_socket.connect();
				problem = R.string.link_lost;
				// The version goes out first, before anything is read; the module sees it as the
				// app's first line.
				send(_transmitter.formatVersion());
				Reader in = new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8);
				char[] buffer = new char[1024];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
				{
					// The string copies the characters, since the next read reuses the buffer
					// while the main thread still waits to run receive.
					final String text = new String(buffer, 0, count);
					// All parsing and drawing happen on the main thread, so TextReceiver and the
					// views are touched from one thread only.
					runOnUiThread(() -> receive(text));
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Link to the module", e);
			}
			// Reached on a normal end of stream too, where read returns -1.
			closeSocket();
			final int message = problem;
			runOnUiThread(() ->
			{
				// After onDestroy has closed the socket, the read fails, but no toast or dialog
				// may be shown on the destroyed activity.
				if (isDestroyed()) return;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				showDevices();
			});
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void closeSocket()
	{
		try
		{
			if (_socket != null) _socket.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Closing the link", e);
		}
	}

	private void send(String text)
	{
		try
		{
			_socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			Log.e(TAG, "Sending to the module", e);
		}
	}

	/**
	 * Handles what has arrived in full, in the order UI, values, toast and time request, then
	 * answers "$ok"; any failure answers "$nok" instead, and the link goes on.
	 */
	private void receive(String text)
	{
		try
		{
			// False until a whole message has arrived; the partial text stays in the receiver.
			if (!_receiver.receiveText(text)) return;
			Map<DataType, String> data = _receiver.getData();

			// Each part is removed once handled, so it is not handled again with the next message.
			String ui = data.remove(DataType.DATA_UI);
			if (ui != null)
			{
				_layout.removeAllViews();
				// Reset before drawing, so a UI without a wallpaper clears the old one; resource 0
				// removes the background, as does a name getIdentifier can't find.
				_uiCreator.selectedWallpaper = null;
				_uiCreator.draw(_layout, new JSONObject(ui));
				String wallpaper = _uiCreator.selectedWallpaper;
				_layout.setBackgroundResource(wallpaper == null ? 0 : getResources().getIdentifier(wallpaper, "drawable", getPackageName()));
			}

			String set = data.remove(DataType.DATA_SET);
			if (set != null)
			{
				// Cleared first, so each message applies only its own values, even after one failed.
				_values.clear();
				_values.updateAll(_values.parse(set));
				for (Map.Entry<String, HashMap<String, String>> control : _values.getRepository().entrySet())
				{
					_updater.update(control.getKey(), control.getValue());
				}
			}

			String toast = data.remove(DataType.DATA_TOAST);
			if (toast != null)
			{
				// The toast text follows "$tst" and its separator, as the set text does "$set".
				Toast.makeText(this, toast.substring("$tst".length() + 1), Toast.LENGTH_LONG).show();
			}

			// The time goes out before "$ok", which closes every answer.
			if (data.remove(DataType.DATA_TIMESTAMP) != null)
			{
				send(_transmitter.formatTimestamp());
			}
			send(_transmitter.formatOk());
		}
		catch (Exception e)
		{
			Log.e(TAG, "Handling the module's message", e);
			send(_transmitter.formatError(e));
		}
	}

	@Override
	public void onClick(View v)
	{
		send(_transmitter.formatValueSent(_layout, v));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		send(_transmitter.formatTouchValue(v, event));
		// Returns false so the touch is not consumed and the view still handles it.
		return false;
	}
}
