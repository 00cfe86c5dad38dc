/*
 * Checks how TextReceiver splits a stream into messages: text fed in pieces completes only at its
 * end, the rest of a chunk waits for the next, invalid JSON throws and a stray closing brace is
 * ignored.
 */
package pl.quaralin.bbmagicmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextReceiverTest
{
	/** Feeds the text three characters at a time: only the last piece completes the message. */
	private static Map<DataType, String> receiveInPieces(String text) throws Exception
	{
		TextReceiver receiver = new TextReceiver();
		for (int i = 0; i < text.length(); i += 3)
		{
			boolean complete = receiver.receiveText(text.substring(i, Math.min(text.length(), i + 3)));
			assertEquals(i + 3 >= text.length(), complete);
		}
		return receiver.getData();
	}

	@Test
	public void recognisesEachMessageArrivingInPieces() throws Exception
	{
		String ui = "{\"ty\":\"lout\",\"cs\":[{\"ty\":\"button\"}]}";
		assertEquals(Map.of(DataType.DATA_UI, ui), receiveInPieces(ui));
		// The set text loses its "$set," prefix and line end, but the toast keeps "$tst," for
		// MainActivity to cut off.
		assertEquals(Map.of(DataType.DATA_SET, "a:te=\"1\""), receiveInPieces("$set,a:te=\"1\"\r\n"));
		assertEquals(Map.of(DataType.DATA_TOAST, "$tst,Hello"), receiveInPieces("$tst,Hello\r\n"));
		assertEquals(Map.of(DataType.DATA_TIMESTAMP, "$t"), receiveInPieces("$t\r\n"));
	}

	@Test
	public void keepsTheStartOfTheNextMessage() throws Exception
	{
		TextReceiver receiver = new TextReceiver();
		// One chunk holding a whole toast and half a set reports completion; the partial set is
		// held back.
		assertTrue(receiver.receiveText("$tst,Hi\r\n$set,a:te"));
		assertEquals("$tst,Hi", receiver.getData().remove(DataType.DATA_TOAST));
		assertTrue(receiver.receiveText("=\"1\"\r\n"));
		assertEquals(Map.of(DataType.DATA_SET, "a:te=\"1\""), receiver.getData());
	}

	@Test
	public void throwsOnInvalidJson()
	{
		// Invalid JSON throws from receiveText itself rather than being returned as data.
		assertThrows(Exception.class, () -> new TextReceiver().receiveText("{\"ty\":}"));
	}

	@Test
	public void strayClosingBraceDoesNotHideLaterUi() throws Exception
	{
		TextReceiver receiver = new TextReceiver();
		// A lone closing brace completes nothing, and the UI after it is still recognised.
		assertFalse(receiver.receiveText("}"));
		assertTrue(receiver.receiveText("{\"ty\":\"lout\"}"));
		assertEquals("{\"ty\":\"lout\"}", receiver.getData().get(DataType.DATA_UI));
	}
}
