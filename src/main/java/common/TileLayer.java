package common;

/**
 * A map layer of rows * columns tiles built from its runs;
 * a tile's value is its byte plus the layer's offset, 0 where it is empty.
 */
public final class TileLayer
{
	public int rows;
	public int columns;
	private byte[] tiles;
	private int offset;

	public TileLayer(LayerCell[] cells, int fill, short columns, short rows, byte offset)
	{
		this.rows = rows;
		this.columns = columns;
		this.offset = offset;
		this.tiles = new byte[rows * columns];

		for (int i = this.tiles.length - 1; i >= 0; i--)
		{
			this.tiles[i] = (byte) fill;
		}

		for (int i = 0; i < cells.length; i++)
		{
			System.arraycopy(cells[i].data, 0, this.tiles, cells[i].offset, cells[i].size);
		}
	}

	public final int getTile(int row, int column)
	{
		if (row < 0 || column < 0 || row >= this.rows || column >= this.columns || this.tiles[row * this.columns + column] == 0)
		{
			return 0;
		}

		return this.tiles[row * this.columns + column] + this.offset;
	}

	public final void setTile(int row, int column, int value)
	{
		if (row >= 0 && column >= 0 && row < this.rows && column < this.columns)
		{
			this.tiles[row * this.columns + column] = (byte) (value == 0 ? 0 : value - this.offset);
		}
	}
}
