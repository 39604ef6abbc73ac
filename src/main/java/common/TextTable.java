/*
 * Loads one resource of quoted, comma-terminated messages into a fixed table of 161 strings, read
 * back by index or by a decimal index string. getCurrentIndex reports the last resource that
 * loaded fully.
 */
package common;

import java.io.InputStream;

//table of texts loaded from a resource file
public final class TextTable implements ResourceNames
{
	/**
	 * Slots a load does not reach keep their earlier text; a 162nd message overflows the array and
	 * ends the load through the catch.
	 */
	private String[] texts =  new String[161];	//arbitrary max string array size
	private int currentIndex;

	public TextTable()
	{
		for (int i = 160; i >= 0; --i)
		{
			this.texts[i] = new String();
		}
	}
	
	public final String getText(int index)
	{
		return this.texts[index];
	}
	
	public final String getTextById(String indexStr)
	{
		// Throws NumberFormatException when the string is not a decimal integer.
		return getText(Integer.parseInt(indexStr));
	}

	public final void loadTexts(int index)
	{
		StringBuffer textBuffer = new StringBuffer();
		InputStream stream = null;

		char current = ' ';
		char previous = ' ';

		int readValue;

		int textIndex = 0;

		String fileName = "/" + textsLib[index];

		try
		{
			stream = this.getClass().getResourceAsStream(fileName);
			readValue = stream.read();

			while (readValue != -1)
			{
				current = (char)readValue;
				
				readValue = stream.read();

				// Quotes are dropped and a comma right after a quote ends a message, so "Hi","Yo",
				// fills texts 0 and 1 with Hi and Yo, while a comma inside quotes is kept; text
				// after the last such comma is not stored.
				if (current == ',' && previous == '"') //end of a message
				{
					this.texts[textIndex] = textBuffer.toString();
					textBuffer.delete(0, textBuffer.length());
					textIndex++;
				}
				else if (current != '"')
				{
					textBuffer.append(current);
				}

				previous = current;
			}

			// Reached only when the whole file was read without error.
			this.currentIndex = index;
		}
		catch (Throwable err)
		{
			Toolkit.logDebug("excp load texts");
		}
		finally
		{
			Toolkit.closeStream(stream);
		}
	}

	public final int getCurrentIndex()
	{
		return this.currentIndex;
		
	}
}
