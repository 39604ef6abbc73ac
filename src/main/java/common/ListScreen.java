/*
 * Keeps a menu as an exclusive ChoiceGroup whose items are labelled by their text ids, with title,
 * footer and right soft key strings beside it. onCommand moves the highlight cyclically through
 * setSelectedIndex, and reset clears the list and strings so one screen can be refilled.
 */
package common;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import main.GameFlow;

/**
 * A screen holding a list of items, each named by a text id,
 * with the labels of the two soft keys.
 */
public class ListScreen
{
	protected GameFlow display;
	protected ChoiceGroup list;
	protected String title = "";
	protected String footer = "";
	protected String softKeyRight = "";

	public ListScreen(GameFlow display)
	{
		this.display = display;
		this.list = new ChoiceGroup("", Choice.EXCLUSIVE);
	}

	/**
	 * Moves the selection: 255 up, 254 down, 253 left, 252 right; 251 selects
	 */
	public void onCommand(int command)
	{
		int size = this.list.size();

		// An empty list has no selection to move, and the modulo below would divide by zero.
		if (size == 0)
		{
			return;
		}

		switch (command)
		{
			case 255:
			case 253:
				// Adding size - 1 steps back without going negative: with 3 items, index 0 goes to
				// (0 + 2) % 3 = 2.
				setSelectedIndex((getSelectedIndex() + size - 1) % size);
				break;
			case 254:
			case 252:
				setSelectedIndex((getSelectedIndex() + 1) % size);
				break;
		}
	}

	public void reset()
	{
		this.list.deleteAll();
		this.title = "";
		this.footer = "";
		this.softKeyRight = "";
	}

	public final void addItem(int textId, Image image)
	{
		// The label is the decimal text id, so id 20 shows as "20".
		this.list.append(String.valueOf(textId), image);
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	public final void setSoftKeyLeft(String label)
	{
		this.footer = label;
	}

	public final void setSoftKeyRight(String label)
	{
		this.softKeyRight = label;
	}

	public final void setMessage(String message)
	{
		this.footer = message;
	}

	public final int getSelectedIndex()
	{
		return this.list.getSelectedIndex();
	}

	public final void setSelectedIndex(int index)
	{
		if (index >= 0 && index < this.list.size())
		{
			this.list.setSelectedIndex(index, true);
		}
	}
}
