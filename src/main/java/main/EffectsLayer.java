package main;

import common.CellSize;
import common.TileLayer;
import common.Toolkit;

/**
 * The emitters of a level's effects layer: once its effect is triggered, each tile
 * of that effect on screen sends a shot to the left every two seconds, spawnY pixels below its top.
 */
public final class EffectsLayer {
    private static final int SPEED = 80;
    private TileLayer layer;
    private LevelManager level;
    private int spawnY;
    private int offset;
    private int effect = -1;
    private int time;

    public EffectsLayer(TileLayer layer, LevelManager level, byte spawnY, byte offset) {
        this.layer = layer;
        this.level = level;
        this.spawnY = spawnY;
        this.offset = offset;
    }

    public final void trigger(int effect) {
        this.effect = effect;
        this.time = 0;
    }

    public final void update(int ms) {
        if (this.effect < 0 || this.layer == null || (this.time += ms) < 2000) {
            return;
        }
        this.time = 0;
        int first = this.level.getCameraX() / CellSize.cellWidth;
        for (int column = first + Toolkit.screenWidth / CellSize.cellWidth; column >= first; column--) {
            for (int row = this.layer.rows - 1; row >= 0; row--) {
                if (this.layer.getTile(row, column) - this.offset == this.effect + 1) {
                    this.level.addProjectile(column * CellSize.cellWidth << 9, row * CellSize.cellHeight + this.spawnY << 9, 1, SPEED << 7, LevelManager.playerIndex, 15);
                }
            }
        }
    }
}
