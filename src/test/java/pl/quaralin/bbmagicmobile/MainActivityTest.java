/*
 * Drives MainActivity in Robolectric against a Module paired as the only bonded device. Each test
 * builds both afresh, picks the module in the device dialog and reads the version line sent on
 * connecting, then exchanges text and checks the answer lines and the views found by tag.
 */
package pl.quaralin.bbmagicmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * A screen with a wallpaper and one control of each kind, including a nested horizontal row
	 * with a toggle and a switch; each "n" becomes the view's tag.
	 */
	private static final String UI = "{\"ty\":\"lout\",\"img\":\"wallpaper1\",\"cs\":["
			+ "{\"ty\":\"textview\",\"n\":\"label\",\"te\":\"Old\"},"
			+ "{\"ty\":\"progbar\",\"n\":\"bar\",\"d\":1,\"p\":10},"
			+ "{\"ty\":\"edittext\",\"n\":\"name\",\"te\":\"Bob\"},"
			+ "{\"ty\":\"spinner\",\"n\":\"pick\",\"is\":\"a,b\",\"vi\":1},"
			+ "{\"ty\":\"lout\",\"or\":\"h\",\"cs\":["
			+ "{\"ty\":\"togbutton\",\"n\":\"toggle\",\"ton\":\"On\",\"toff\":\"Off\"},"
			+ "{\"ty\":\"togbutton\",\"n\":\"sw\",\"m\":1,\"vi\":1}]},"
			+ "{\"ty\":\"button\",\"n\":\"go\"},"
			+ "{\"ty\":\"button\",\"n\":\"up\",\"ud\":1}]}\r\n";

	private Module _module;
	private MainActivity _activity;
	private LinearLayout _layout;
	private String _version;

	@Before
	public void connect() throws Exception
	{
		// The module must exist before the activity, since onCreate lists the bonded devices
		// straight away.
		_module = new Module();
		_activity = Robolectric.setupActivity(MainActivity.class);
		_layout = _activity.findViewById(R.id.main_layout);
		_module.pick();
		// Consuming the version line here leaves later readLine calls starting at each test's own
		// answers.
		_version = _module.readLine();
	}

	@Test
	public void sendsVersionOnConnect()
	{
		assertTrue(_version, _version.matches("\\$ver,\"[^\"]+\",os\"[^\"]+/SDK\\d+\""));
	}

	@Test
	public void drawsUiAndAnswersOk() throws Exception
	{
		assertEquals(List.of("$ok"), _module.exchange(UI));
		assertEquals("Old", ((TextView)_layout.findViewWithTag("label")).getText().toString());
	}

	@Test
	public void invalidJsonAnswersNokAndNextUiStillDraws() throws Exception
	{
		// Broken JSON gets "$nok", yet the link stays up and the following UI is received whole.
		assertEquals(List.of("$nok"), _module.exchange("{\"ty\":}\r\n"));
		assertEquals(List.of("$ok"), _module.exchange(UI));
		assertTrue(_layout.findViewWithTag("go") != null);
	}

	@Test
	public void setChangesTextProgressAndCheckedState() throws Exception
	{
		_module.exchange(UI);
		// Each entry is control:field="value"; here te sets text, p progress and vi the checked
		// state.
		assertEquals(List.of("$ok"), _module.exchange("$set,label:te=\"New\",bar:p=\"70\",toggle:vi=\"1\"\r\n"));
		assertEquals("New", ((TextView)_layout.findViewWithTag("label")).getText().toString());
		assertEquals(70, ((ProgressBar)_layout.findViewWithTag("bar")).getProgress());
		assertTrue(((CompoundButton)_layout.findViewWithTag("toggle")).isChecked());
	}

	@Test
	public void showsToast() throws Exception
	{
		assertEquals(List.of("$ok"), _module.exchange("$tst,Hello\r\n"));
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answersTimeRequest() throws Exception
	{
		List<String> answer = _module.exchange("$t\r\n");
		assertEquals(2, answer.size());
		// The time answer comes before "$ok"; only its shape is checked: lowercase hex, a sign,
		// four hex characters.
		assertTrue(answer.get(0), answer.get(0).matches("\\$t,[0-9a-f]+,[+-][0-9A-F]{4}"));
		assertEquals("$ok", answer.get(1));
	}

	@Test
	public void buttonPressSendsAllValues() throws Exception
	{
		_module.exchange(UI);
		_layout.findViewWithTag("go").performClick();
		// A click sends the button as "1" plus the text field, spinner and both toggles; the
		// spinner gives item b for index 1.
		assertEquals("$by,go\"1\",name\"Bob\",pick\"b\",toggle\"0\",sw\"1\"", _module.readLine());
	}

	@Test
	public void upDownButtonSendsPressAndRelease() throws Exception
	{
		_module.exchange(UI);
		long now = SystemClock.uptimeMillis();
		// The up-down button reports on touch: "1" on press, "0" on release.
		_layout.findViewWithTag("up").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("$by,up\"1\"", _module.readLine());
		_layout.findViewWithTag("up").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("$by,up\"0\"", _module.readLine());
	}

	@Test
	public void imgSetsWallpaper() throws Exception
	{
		_module.exchange(UI);
		assertEquals(R.drawable.wallpaper1, shadowOf(_layout.getBackground()).getCreatedFromResId());
		// No "img" clears the wallpaper.
		_module.exchange("{\"ty\":\"lout\"}");
		assertNull(_layout.getBackground());
	}

	@Test
	public void lostLinkShowsToastAndDevicesAgain() throws Exception
	{
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		_module.hangUp();
		// The reader thread notices the hang-up on its own, so the main looper runs until the
		// toast shows or five seconds pass.
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; )
		{
			_module.runApp();
		}
		assertEquals(_activity.getString(R.string.link_lost), ShadowToast.getTextOfLatestToast());
		assertNotSame(devices, ShadowAlertDialog.getLatestAlertDialog());
	}
}
