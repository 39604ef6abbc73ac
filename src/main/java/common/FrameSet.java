package common;

/**
 * The frames of a sprite.
 */
public final class FrameSet
{
	public Frame[] frames;

	public FrameSet(int count)
	{
		this.frames = new Frame[count];
	}

	public final Frame get(int index)
	{
		return this.frames[index];
	}

	/**
	 * Defines a frame from its position in the image, its pivot and its size
	 */
	public final void defineFrame(short imageX, short imageY, short pivotX, short pivotY, short width, short height, int index)
	{
		Frame frame = new Frame();
		frame.imageX = imageX;
		frame.imageY = imageY;
		frame.pivotX = pivotX;
		frame.pivotY = pivotY;
		frame.width = width;
		frame.height = height;
		this.frames[index] = frame;
	}

	/**
	 * Defines a frame as a cell of the image, drawn from its top left corner
	 */
	public final void addCell(int x, int y, int width, int height, int index)
	{
		defineFrame((short) x, (short) y, (short) 0, (short) 0, (short) width, (short) height, index);
	}
}
