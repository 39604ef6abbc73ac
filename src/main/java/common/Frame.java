package common;

/**
 * A rectangle of a sprite's image, drawn at its pivot point.
 */
public final class Frame
{
	public int width;
	public int height;
	public int pivotX;
	public int pivotY;
	public int imageX;
	public int imageY;
}
