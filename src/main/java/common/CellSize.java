/*
 * Shared mutable cell width and height, both starting at 16.
 */
package common;

public final class CellSize
{
	public static int cellWidth = 16;
	public static int cellHeight = 16;
}
