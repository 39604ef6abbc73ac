/*
 * Draws the part of a tile layer that the screen covers. It takes the first and last visible row
 * and column from the layer's offset, reads each tile, shifts it by the tile offset and draws that
 * frame of the tile set.
 */
package common;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the visible tiles of a layer from a tile set, at the layer's offset on screen.
 */
public final class ScrollLayer
{
	private TileLayer layer;
	private DirectionalSprite tiles;
	private int cellWidth;
	private int cellHeight;
	private int tileOffset;
	private int x;
	private int y;

	public ScrollLayer(TileLayer layer, DirectionalSprite tiles, int cellWidth, int cellHeight, int mode, int fill, int tileOffset, int level, boolean wrap)
	{
		this.layer = layer;
		this.tiles = tiles;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.tileOffset = tileOffset;
	}

	public final void setOffset(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void draw(Graphics g)
	{
		if (this.layer == null)
		{
			return;
		}

		// An x of -100 and 16-pixel cells start drawing at column 6; the extra column and row
		// cover partly visible cells.
		int firstColumn = -this.x / this.cellWidth;
		int firstRow = -this.y / this.cellHeight;
		int lastColumn = firstColumn + Toolkit.screenWidth / this.cellWidth + 1;
		int lastRow = firstRow + Toolkit.screenHeight / this.cellHeight + 1;
		this.tiles.setDirection(0);

		for (int row = firstRow; row <= lastRow; row++)
		{
			for (int column = firstColumn; column <= lastColumn; column++)
			{
				int tile = this.layer.getTile(row, column) - this.tileOffset;

				// Index 0 and indices outside the frame set are skipped, so empty cells draw
				// nothing.
				if (tile > 0 && tile < this.tiles.frames.frames.length && this.tiles.frames.frames[tile] != null)
				{
					this.tiles.drawFrame(g, this.x + column * this.cellWidth, this.y + row * this.cellHeight, tile, true);
				}
			}
		}
		// Leaves the clip as the whole screen for whatever draws next.
		g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
	}
}
