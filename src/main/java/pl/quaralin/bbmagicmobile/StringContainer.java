package pl.quaralin.bbmagicmobile;

/**
 * A mutable text holder that TextReceiver's checks share, so a check can change the text.
 */
public class StringContainer
{
	/**
	 * Shared by reference, so every holder sees a change made here.
	 */
	public String Data;

	public StringContainer(String data)
	{
		Data = data;
	}
}
