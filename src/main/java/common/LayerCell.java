package common;

/**
 * A run of tiles of a layer: size tiles from the offset-th tile of the map, row by row.
 */
public final class LayerCell
{
	public short size;
	public short offset;
	public byte[] data;
}
