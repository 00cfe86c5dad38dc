/*
 * Checks UiCreator on one horizontal layout: tagged controls are drawn, while an unknown type, a
 * "tc" value with spaces and a "bg" value with four parts each leave their control out.
 */
package pl.quaralin.bbmagicmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiCreatorTest
{
	@Test
	public void drawsTaggedControlsWithFontsWeightsAndSwitches() throws Exception
	{
		LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
		new UiCreator(null, null).draw(root, new JSONObject("{\"ty\":\"lout\",\"or\":\"h\",\"cs\":["
				+ "{\"ty\":\"textview\",\"n\":\"label\",\"tf\":\"01\",\"w\":1},"
				+ "{\"ty\":\"unknown\",\"n\":\"odd\"},"
				+ "{\"ty\":\"textview\",\"n\":\"spaced\",\"tc\":\"255, 0, 0\"},"
				+ "{\"ty\":\"button\",\"n\":\"four\",\"bg\":\"1,2,3,4\"},"
				+ "{\"ty\":\"togbutton\",\"n\":\"sw\",\"m\":1,\"w\":3}]}"));

		// The root gets the described layout as its single child, the horizontal row.
		LinearLayout row = (LinearLayout)root.getChildAt(0);
		// Only label and sw remain of the five children described.
		assertEquals(2, row.getChildCount());
		assertNull(root.findViewWithTag("odd"));
		assertNull(root.findViewWithTag("spaced"));
		assertNull(root.findViewWithTag("four"));
		TextView label = root.findViewWithTag("label");
		View sw = root.findViewWithTag("sw");
		// "m":1 turns a toggle button into a Switch.
		assertTrue(sw instanceof Switch);
		// "tf":"01" selects the dialtone font resource.
		assertSame(ResourcesCompat.getFont(root.getContext(), R.font.dialtone), label.getTypeface());
		// Weights 1 and 3 on a row come out as 75 and 25.
		assertEquals(75f, ((LinearLayout.LayoutParams)label.getLayoutParams()).weight, 0.01f);
		assertEquals(25f, ((LinearLayout.LayoutParams)sw.getLayoutParams()).weight, 0.01f);
	}
}
