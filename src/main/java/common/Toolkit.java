/*
 * Static helpers shared across the game: screen size capture, a seeded random generator,
 * word-wrapped paged text, persistence of settings and a debug log in MIDP record stores, and
 * loaders for sprite, animation and short-table resources. Pagination keeps its result in static
 * fields: paginateText fills lines and pageStarts once, drawPage reads them, and clearPages must
 * run before a different text is paginated. The generator keeps a 624-word state that nextRandom
 * regenerates in blocks and randomBelow maps into a range. Loaders log failures through logDebug
 * and return null or partly built results instead of throwing.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Toolkit
{       
        public static String version = "1.0.0";
	public static int index = 0;
	public static int language = 0;
	/**
	 * Wrapped lines from paginateText; while non-null, later paginateText calls reuse them instead
	 * of wrapping new text.
	 */
	private static Vector lines;
	private static int lineSpacing;
	private static int areaHeight;
	private static int lineWidth;
	private static Font font;
	private static int linesPerPage;
	private static int pageCount;
	/**
	 * Index into lines of the first line of each page; entry 0 stays 0, and with 40 slots a 40th
	 * page break throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] pageStarts;
	/**
	 * Set by paginateText and cleared by clearPages; drawPage draws nothing while it is false.
	 */
	private static boolean loaded;
	//Mersenne Twister state
	private static int[] mtState = new int[624];
	/**
	 * 625 marks a state never seeded, 624 a state whose current block is used up; either makes
	 * nextRandom regenerate before drawing.
	 */
	private static int mtIndex = 625;
	/**
	 * Picked by the lowest bit of the combined word and XORed in, so odd words add the constant
	 * and even words add nothing.
	 */
	private static int[] mag01 = new int[]{0, -1727483681};
	/**
	 * loadConfig only ever sets this, never clears it, and resets the language and rewrites the
	 * config when it is true.
	 */
	public static boolean loadFailed = false;
	public static boolean enabled = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Written as -1 by a reset save.
	 */
	public static int savedLevel = -1;
	public static int level = -1;
	public static int extra = 0;

	public static final void initScreen(Canvas canvas)
	{
			Toolkit.screenHeight = canvas.getHeight();
			Toolkit.screenWidth = canvas.getWidth();

			// A fixed seed gives the same random sequence on every run.
			seedRandom(418);
	}

	private static final int computeLinesPerPage() {
		// Integer division rounds down: a 200-pixel area with a 14-pixel font and 6 of spacing
		// holds 200 / 20 = 10 lines. font and areaHeight must be set first, as paginateText does.
		return Toolkit.areaHeight / (Toolkit.font.getHeight() + Toolkit.lineSpacing);
	}

        /**
         * Paginate a string to be drawn on the screen
         * returns the index of the last page
         */
	public static final int paginateText(String mes, int drawAreaWidth, int drawAreaHeight, Font f, int spacing) {
            // Returns pageCount, the index of the last page, so a single page gives 0. When lines
            // is already set the old text and linesPerPage stay, while font and spacing still take
            // the new arguments, which drawPage uses for line pitch.
            StringBuffer curLine = new StringBuffer();
                lineWidth = drawAreaWidth;
		areaHeight = drawAreaHeight;
		font = f;
		lineSpacing = spacing;

		if (lines == null) {
			pageStarts = new int[40];
			lines = new Vector();
			pageCount = 0;
			linesPerPage = computeLinesPerPage();

			for (int i = 0; i < mes.length(); i++) {
				char t = mes.charAt(i);

				// A tab records a page break and falls through into the '|' case to end the line.
				// With 3 lines stored, the break is 4 and the ended line goes to index 3, so page
				// 1 starts with the line after it.
				switch (t) {
					case '\t':
						pageStarts[++pageCount] = lines.size() + 1;
					case '|':
						lines.addElement(curLine.toString());
						curLine.delete(0, curLine.length());
						break;
					default:
						// Appending t would overflow the width, so the line is cut back to its
						// last space, newline, period, tab, comma or colon. With "hello world" and
						// 's', the walk stops at the space, "hello" is emitted and "world" stays
						// to take the 's'; a period stays on the emitted line.
						if ((Toolkit.font.stringWidth(curLine.toString() + t)) > Toolkit.lineWidth) {
							//find last word
							int pos = 0;
							char previous;
							StringBuffer buf = new StringBuffer();

							do {
								pos++;
								previous = curLine.charAt(curLine.length() - pos);
							}
							while (curLine.length() - pos > 0 && previous != ' ' && previous != '\n' && previous != '.' && previous != 0x09 && previous != ',' && previous != ':');

							// A separator within the first 3 characters, or none at all, cuts the
							// line at its end instead of at a word.
							if (curLine.length() - pos < 3) {
								pos = 1;
							}

							if (previous != ' ') {
								pos--;
							}

							char[] a = new char[curLine.length() - pos];
							curLine.getChars(0, curLine.length() - pos, a, 0);
							buf.append(a);
							lines.addElement(buf.toString());

							if (previous == ' ') {
								pos--;//skip the trailing space
							}

							curLine.delete(0, curLine.length() - pos);
						}

						curLine.append(t);
				}
                  
                                 // Checked after every character, so a page closes as soon as it
                                 // holds linesPerPage lines.
                                 if (lines.size() - pageStarts[pageCount] >= linesPerPage) {
					pageStarts[++pageCount] = lines.size();
				}     
			}

			if (curLine.length() > 0)
			{
				//add the remaining text as the last line
				lines.addElement(curLine.toString());
				curLine.delete(0, curLine.length());
			}


		}

		// Set even when the earlier result was reused.
		loaded = true;
                
                return pageCount;
	}


	public static final void drawPage(Graphics g, int page, int x, int y, int textColor, int anchor, boolean shadow) {
		if (!loaded) {
			return;
		}
		else if (page > pageCount) {
			// A negative page is not checked here and fails on the array access below.
			throw new IllegalArgumentException("Page requested exceeds number of pages loaded.");
		}

		int c = 0;
		int iStart = pageStarts[page];
		int iStop;

		iStop = iStart + linesPerPage;

		if (page < pageCount) {
			iStop = pageStarts[page + 1];
		}
		else if (iStop > lines.size()) {
			iStop = lines.size();
		}
		g.setColor(textColor);

		for (int i = iStart; i < iStop; i++) {
			int currentY = y + c * (font.getHeight() + lineSpacing);
			String currentString = (String) lines.elementAt(i);

			if (shadow) {
				// Shadowed lines always use 0 as the border color.
				drawShadowText(g, currentString, x, currentY, textColor, 0, anchor);
			}
			else {
				g.drawString(currentString, x, currentY, anchor);
			}

			c++;
		}
	}

	/**
	 * pageCount and linesPerPage are left as they are; paginateText resets both before using them.
	 */
	public static final void clearPages() {
		loaded = false;
		lines = null;
		font = null;
		pageStarts = null;
	}	

	/**
	 * Each of the 624 words takes the top 16 bits of one step of the 69069 * seed + 1 sequence and
	 * the top 16 bits of the next step as its low half. Setting mtIndex to 624 makes the next draw
	 * regenerate the whole state.
	 */
	public static final void seedRandom(int seed) {
		for (int i = 0; i < 624; i++) {
			mtState[i] = seed & -65536;
			seed = 69069 * seed + 1;
			mtState[i] |= (seed & -65536) >>> 16;
			seed = 69069 * seed + 1;
		}

		mtIndex = 624;
	}

	/**
	 * Regenerates all 624 words once they are used up, then tempers one word per call; the result
	 * can be any int, negative included.
	 */
	private static final int nextRandom() {

		if (mtIndex >= 624) {
			if (mtIndex == 625) {
				// A draw before any seed seeds with 4357 first.
				seedRandom(4357);
			}

			int i;

			// Each new word joins the top bit of word i with the low 31 bits of word i + 1, shifts
			// it right by one, applies mag01 and XORs with the word 327 ahead; this loop covers
			// the indexes where i + 327 stays inside the array.
			for (i = 0; i < 624 - 327; ++i) {
				int y = mtState[i] & Integer.MIN_VALUE | mtState[i + 1] & Integer.MAX_VALUE;
				mtState[i] = mtState[i + 327] ^ y >>> 1 ^ mag01[y & 1];
			}

			// Here the partner index i - 297 wraps to the front, so these words mix with values
			// this pass already regenerated.
			for (; i < 623; ++i) {
				int y = mtState[i] & Integer.MIN_VALUE | mtState[i + 1] & Integer.MAX_VALUE;
				mtState[i] = mtState[i + (327 - 624)] ^ y >>> 1 ^ mag01[y & 1];
			}

			// The last word pairs with word 0 and takes its partner from index 326, closing the
			// circle.
			int y = mtState[623] & Integer.MIN_VALUE | mtState[0] & Integer.MAX_VALUE;
			mtState[623] = mtState[326] ^ y >>> 1 ^ mag01[y & 1];
			mtIndex = 0;
		}

		int y = mtState[mtIndex++];
		// Tempering shifts and masks scramble the stored word before it is returned; the state
		// keeps the untempered value.
		y ^= y >>> 11;
		y ^= (y << 7) & -1658038656;
		y ^= (y << 15) & -272236544;
		y ^= y >>> 18;

		return y;
	}

	public static final void loadConfig()
	{
		RecordEnumeration re = null;
		RecordStore rs = null;

		try
		{
			// Opening with create set makes a fresh empty store, where nextRecord throws a
			// RecordStoreException and so leads to the reset below.
			rs = RecordStore.openRecordStore("config", true);
			re = rs.enumerateRecords(null, null, false);
			
			// Record layout is three ints: enabled flag, language, saved level.
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);

			try
			{
				int enabledTemp = dis.readInt();
				Toolkit.language = dis.readInt();
				Toolkit.savedLevel = dis.readInt();
				Toolkit.level = Toolkit.savedLevel;

				if (enabledTemp == 0)
				{
					Toolkit.enabled = false;
				}
				else
				{
					Toolkit.enabled = true;
				}
			}
			catch (IOException err)
			{
				Toolkit.loadFailed = true;
			}

		}
		catch (RecordStoreException err)
		{
			Toolkit.loadFailed = true;
		}

		// Closing happens outside the read's try so the enumeration and store are released even
		// after a read failure.
		try
		{
			if (re != null)
			{
				re.destroy();
			}

			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch(RecordStoreException err)
		{
			Toolkit.loadFailed = true;
		}

		if (Toolkit.loadFailed)
		{
			// Only the language is reset; enabled keeps its value, and saveConfig(true) appends a
			// fresh record with savedLevel -1.
			Toolkit.language = 0;
			saveConfig(true);
		}
	}

	/**
	 * A reset call sets savedLevel to -1 and appends a new record; otherwise record ID 1 is
	 * overwritten, which fails if no record was ever added. The record holds the enabled flag as 0
	 * or 1, the language and the saved level.
	 */
	public static final void saveConfig(boolean reset)
	{
            RecordStore rs = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;

          
             try
		{
                    rs = RecordStore.openRecordStore("config", true);
                    

                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    
			int enabledTemp = 0;

			if (Toolkit.enabled)
			{
				enabledTemp = 1;
			}

                        try
                        {
                            if (reset)
                            {
                                Toolkit.savedLevel=-1;
                            }

                            dos.writeInt(enabledTemp);
                            dos.writeInt(Toolkit.language);
                            dos.writeInt(Toolkit.savedLevel);

                            byte[] b = baos.toByteArray();

                            if (reset)
                            {
                                    rs.addRecord(b, 0, b.length);
                            }
                            else
                            {
                                    rs.setRecord(1, b, 0, b.length);
                            }
                        }
                        catch (IOException io) {}

                        rs.closeRecordStore();
                }
                catch (Exception err)
                {
                    logDebug("excp save config");

                    try
                    {
                        // Closing a null store here throws a NullPointerException that the inner
                        // catch swallows.
                        rs.closeRecordStore();
                    }
                    catch (Exception err2) {}
                }
	}

	/**
	 * Prepends newError and a '|' to the stored text and writes it back as an int length followed
	 * by one byte per character, so each call lengthens the record by the message plus one
	 * separator.
	 */
	public static final void logDebug(String newError)
	{
		RecordEnumeration re = null;
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		boolean overrideOld = false;
		
		//attempt to open the old error string

		String oldErrors = "";

		try
		{
			// Opening without create makes a missing store throw RecordStoreNotFoundException,
			// which is how the first ever call is detected.
			rs = RecordStore.openRecordStore("debug", false);
			re = rs.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);

			try
			{
				int length = dis.readInt();
				StringBuffer buffer = new StringBuffer(length);

				for (int i = 0; i < length; i++)
				{
					buffer.append((char)dis.readByte());
				}

				oldErrors = buffer.toString();
			}
			catch (IOException err)
			{
				err.printStackTrace();
			}
		}
		catch (RecordStoreNotFoundException err)
		{
			//create the store
			try 
			{
				// Marks that the first record must be added, since setRecord on ID 1 would fail in
				// a new store.
				overrideOld = true;
				rs = RecordStore.openRecordStore("debug", true);
			}
			catch (Exception err2)
			{
				err2.printStackTrace();
		
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		
                
		try
		{
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    String newErrors = newError + '|' + oldErrors;
                    byte[] bb = new byte[newErrors.length()];

                    //convert the chars to bytes
                    for (int i = 0; i < newErrors.length(); i++)
                    {
                            // Keeps only the low 8 bits of each char.
                            bb[i] = (byte)newErrors.charAt(i);
                    }

                    dos.writeInt(bb.length);
                    dos.write(bb);
                    byte[] b = baos.toByteArray();

                    if (overrideOld)
                    {
                            rs.addRecord(b, 0, b.length);
                    }
                    else
                    {
                            rs.setRecord(1, b, 0, b.length);
                    }
		}
		catch(RecordStoreException err)
		{
			System.out.println("err3 " + err);
		}
		catch (Exception err)
		{
			System.out.println("err1 " + err);
		}

                try
		{
                    if (rs != null)
                    {
                            rs.closeRecordStore();
                    }
                }
                catch (Exception err) {}
		
	}

	/**
	 * Result lies in 0 to max - 1; max must be positive, and 0 throws ArithmeticException.
	 */
	public static final int randomBelow(int max)
	{
		return modPositive(nextRandom(), max);
	}

	public static final int modPositive(int a, int b)
	{
		// Java's % keeps the dividend's sign, so adding b and reducing again lands in 0 to b - 1:
		// with a = -7 and b = 5, -7 % 5 = -2, plus 5 is 3, and 3 % 5 = 3.
		return (((((a) % (b)) + b) % b));
	}

	public static final void drawShadowText(Graphics g, String text, int x, int y,
			int textColor, int borderColor, int anchor)
	{
		// The border is drawn one pixel down and right first so the main text sits on top; the
		// color is left set to textColor.
		g.setColor(borderColor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static final DirectionalSprite loadSprite(String fileName)
	{


		DirectionalSprite sprite = null;
		InputStream stream = null;

		try
		{
			StringBuffer nameBuffer = new StringBuffer();

			// Reads "/name.dat": a short name length, that many two-byte chars naming the image, a
			// short frame count, then six shorts per frame.
			stream = nameBuffer.getClass().getResourceAsStream("/" + fileName + ".dat");


			DataInputStream dis = new DataInputStream(stream);

			short imgNameLength = dis.readShort();

			for (int i = 0; i < imgNameLength; i++)
			{
				nameBuffer.append(dis.readChar());
			}

			short numFrame = dis.readShort();
			System.gc();

			// A failure after this point returns the partly defined sprite rather than null.
			sprite = new DirectionalSprite(nameBuffer.toString(), numFrame);

			int count = 0;
                        short imageX,imageY,width,height,pivotX,pivotY;

			// The loop only repeats numFrame times; count numbers the frames 0 upwards in file
			// order.
			for (int i = numFrame - 1; i >= 0; i--)
			{
				imageX = dis.readShort();
				imageY= dis.readShort();
                                pivotX = dis.readShort();
                                pivotY= dis.readShort();
                                width = dis.readShort();
                                height = dis.readShort();

                                // Values go in the order they are read: image x and y, pivot x and
                                // y, width, height, index.
                                sprite.frames.defineFrame(imageX, imageY, pivotX, pivotY, width, height, count++);
                               
                                
			}

			dis.close();
			return sprite;
		}
		catch (Throwable t)
		{
			logDebug("excp load image file");
		}
		finally
		{
			// Runs even after the return above, and dis.close() has already closed the stream, so
			// this second close is swallowed.
			closeStream(stream);
		}

		return sprite;
	}

	/**
	 * Reads "/name.anm": a short animation count, then per animation shorts for frame count,
	 * looping flag and delay, followed by that many frame indexes. A nonzero looping flag turns
	 * looping on. On failure the result is null or an array whose later entries are null.
	 */
	public static final Animation[] loadAnimations(String fileName)
	{

		Animation[] animations = null;
		Animation animation = null;
		StringBuffer nameBuffer = new StringBuffer();

		InputStream stream = nameBuffer.getClass().getResourceAsStream("/" + fileName + ".anm");

		// A missing resource gives a null stream, so the first readShort fails inside the try and
		// is logged.
		DataInputStream dis = new DataInputStream(stream);

		try
		{
			short numAnimations = dis.readShort();
			animations = new Animation[numAnimations];

			for (int index = 0; index < numAnimations; index++)
			{
				int[] frames = null;
				short frameCount = dis.readShort();
				short looping = dis.readShort();
				short delay = dis.readShort();

				frames = new int[frameCount];

				for (int i = 0; i < frameCount; i++)
				{
					frames[i] = dis.readShort();
				}

				animation = new Animation(frames, delay);
				animations[index] = animation;

				
				if (looping != 0)
				{
					animation.setLooping(true);
				}
				
			}

			dis.close();
			return animations;
		}
		catch (Throwable t)
		{
			logDebug("excp load animation file");
		}
		finally
		{
			closeStream(stream);
		}

		return animations;
	}

	/**
	 * Reads the named resource with no extension added: a short row count, then per row a short
	 * length and that many shorts. Rows may differ in length; on failure the result is null or
	 * partly filled.
	 */
	public static final short[][] loadShortTable(String fileName)
	{
		short[][] values = null;
		InputStream stream =  null;

		try
		{
		stream = fileName.getClass().getResourceAsStream("/" + fileName);

		DataInputStream dis = new DataInputStream(stream);

			values = new short[dis.readShort()][];

			for (int i = 0; i < values.length; i++)
			{
				int n = dis.readShort();
				short[] curArray = new short[n];

				for (int k = 0; k < curArray.length; k++)
				{
					curArray[k] = dis.readShort();
				}
				values[i] = curArray;
			}

			return values;
		}
		catch (Exception err)
		{
			logDebug("excp load table file");
		}
		finally
		{
			closeStream(stream);
		}

		return values;
	}

	/**
	 * Swallows every exception, a NullPointerException for a null stream included, so callers can
	 * pass a stream that was never opened.
	 */
	public static final void closeStream(InputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception err)
		{
		}
	}

	public final static int abs(int a)
	{
		// Negating Integer.MIN_VALUE overflows, so that input comes back unchanged and negative.
		return ((a) > 0 ? (a) : -(a));
	}

}
