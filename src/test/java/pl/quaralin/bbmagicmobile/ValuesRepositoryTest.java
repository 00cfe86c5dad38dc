/*
 * Checks that parse yields one entry per field, in order: fields follow their control's name after
 * a colon, and commas separate controls.
 */
package pl.quaralin.bbmagicmobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ValuesRepositoryTest
{
	@Test
	public void parsesFieldsOfSeveralControls()
	{
		List<String> entries = new ArrayList<>();
		for (ValuesRepository.ValueEntry e : new ValuesRepository().parse("a:x=\"1\"y=\"2\",b:z=\"3\""))
		{
			entries.add(e.control + "," + e.field + "," + e.value);
		}
		assertEquals(List.of("a,x,1", "a,y,2", "b,z,3"), entries);
	}
}
