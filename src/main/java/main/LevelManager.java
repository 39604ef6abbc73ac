/*
 * Loads a level from a binary resource into tile layers, entities and movement tables, then runs
 * each frame of play for it. loadLevel must run before update, the input handlers or the camera
 * getters, because they all index entities through the static playerIndex. Each update runs in
 * this order: proximity checks, entity ticks, projectile motion, tile and contact collisions, then
 * the camera. Collisions can in turn fire item pickups, bounces, hazards, checkpoints and dialogs.
 * Positions, map sizes and the camera are fixed point with 9 fractional bits (value << 9 is
 * pixels), while tile and projectile work is in plain pixels. The status field reads 2 before
 * loading or after reset, 0 while playing and 1 once the level is finished.
 */
package main;

import common.CellSize;
import common.Animation;
import common.LayerCell;
import common.TileLayer;
import common.Toolkit;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class LevelManager {

    /**
     * Three cells in fixed point; updateCamera keeps the player this far from the facing edge of
     * the view, e.g. cellWidth 16 gives 48 px, stored as 48 << 9 = 24576.
     */
    private static final int LEFT_MARGIN = ((CellSize.cellWidth * 3) << 9);
    /**
     * A quarter of the screen height and five cells, both in fixed point; they set the vertical
     * gap between the player and the top or bottom edge of the view.
     */
    private static final int TOP_MARGIN = ((Toolkit.screenHeight / 4)) << 9, BOTTOM_MARGIN = ((CellSize.cellHeight * 5)) << 9;
    /**
     * Row 0 is the badge count and row 1 the token count that canFinishLevel requires, one column
     * per Toolkit.savedLevel value 0..11; e.g. level 2 needs 21 badges and 18 tokens.
     */
    public static final int[][] thresholdsNormal = {{0, 0, 21, 0, 0, 0, 0, 20, 0, 0, 0, 0},
                                                    {0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Used instead of thresholdsNormal when alternateMode is set; e.g. level 2 then needs 14
     * badges and 10 tokens.
     */
    public static final int[][] thresholdsAlt = {{0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                                 {0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Static, so it is shared by every instance; it is -1 until a load finds a player-kind entity,
     * and reset sets it to 0.
     */
    public static int playerIndex = -1;
    /**
     * Index of the last loaded entity of kind 9 or 11, the partner that levels 5 and 8 move
     * together with the player.
     */
    public static int targetIndex;
    /**
     * Raised only by onEntityTouch when the player picks up items, and cleared on each load.
     */
    public int badgeCount, tokenCount;
    public LevelRenderer board;
    private GameFlow display;
    /**
     * Built from the spawn markers; on level 7 initWaypointChunks swaps it for a three-slot pool.
     */
    public Entity[] entities;
    public TileLayer[] tileLayers;
    /**
     * Alias of tileLayers[4]; computeMoveResult and projectileHitsTile test it for blocking tiles.
     */
    private TileLayer collisionLayer;
    /**
     * Tile values, after adding layerOffset, that the collision layer may hold without stopping an
     * entity; isNotBlockedBy treats any other nonzero tile as a hit.
     */
    private int[] solidTiles;
    /**
     * Like solidTiles but for projectiles: listed tiles let shots pass and every other nonzero
     * tile removes them.
     */
    private int[] hazardTiles;
    /**
     * Camera origin in fixed point; getCameraX and getCameraY shift it down to pixels.
     */
    private int cameraX = 0, cameraY = 0;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int minCameraX;
    public int minCameraY;
    public int status;
    public Vector projectiles;
    private EffectsLayer effects;
    private EntityList entityList;
    private boolean lookingDown;
    private boolean cameraCatchUp;
    private int lastFacing;
    private boolean collisionsEnabled;
    /**
     * Set when a dialog opens; the next update clears it and returns 0 without simulating the
     * frame.
     */
    public boolean pending;
    public boolean alternateMode;
    /**
     * A hazard hit sets the flag and stamps hazardTime; updateEntity skips hazard checks until 500
     * ms have passed.
     */
    private boolean hazardCooldown = false;
    private long hazardTime = 0;
    private int lowerBoundX;
    public int targetY;
    public int limitY;
    /**
     * Width of one waypoint chunk; mapWidthUnits / CHUNK_WIDTH + 1 gives the chunk count, e.g. a
     * 1600 px map with a 240 px screen gives 1600 / 480 + 1 = 4.
     */
    private static final int CHUNK_WIDTH = Toolkit.screenWidth << 1;
    /**
     * One array of path segments per chunk, and per chunk the index of the next segment to spawn;
     * waypointTimer counts time since the last spawn.
     */
    private PathSegment[][] waypoints;
    private int waypointTimer, waypointIndex[];
    private int mapWidthUnits;
    public int messageId;
    /**
     * One flag per row of dialogData, so each message tile shows its text only once per load.
     */
    private boolean[] dialogShown;
    public short[][] dialogData;

    private boolean levelCompleteShown = false;
    private boolean firstFailShown = false;
    private boolean secondFailShown = false;
    /**
     * Zero means no timer is running; while it is nonzero, levels 2 and 7 ignore the exit tile for
     * 5000 ms after it.
     */
    public long timerStart = 0;

    public int actorWidth, actorHeight;
    /**
     * Checkpoint x in fixed point, taken from the player when it touches a dialog tile of value 2;
     * triggerEvent returns the player here.
     */
    private int spawnX;
    public boolean resetRequested = false;
    public Entity myEntity = null;
    /**
     * Which 30-entity slice updateEntities handles this frame on levels 3, 4 and 6; -1 means no
     * frame has run yet.
     */
    int updateChunk = -1;

    /**
     * Status starts at 2, so update returns at once until loadLevel sets it to 0.
     */
    public LevelManager(LevelRenderer board, GameFlow display) {
        this.board = board;
        this.status = 2;
        this.display = display;
    }

    /**
     * Reads a short record count followed by that many cells; any read failure gives null for the
     * whole layer.
     */
    private final TileLayer readLayer(DataInputStream in, short mapWidth, short mapHeight, byte layerOffset) {
        try {
            int recordCount;
            LayerCell[] cells = new LayerCell[recordCount = in.readShort()];

            for (int i = 0; i < recordCount; i++) {
                cells[i] = readLayerCell(in);
            }

            return new TileLayer(cells, 0, mapWidth, mapHeight, layerOffset);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A cell is a short size, a short offset, then size raw bytes; if a read fails, the partly
     * filled cell is still returned.
     */
    private final LayerCell readLayerCell(DataInputStream in) {
        LayerCell cell = new LayerCell();

        try {
            cell.size = in.readShort();
            cell.offset = in.readShort();
            cell.data = new byte[cell.size];

            for (int i = 0; i < cell.size; i++) {
                cell.data[i] = in.readByte();
            }
        } catch (Throwable t) {
        }

        return cell;
    }

    /**
     * Builds a fresh array holding a new Animation made from each source element, so each entity
     * gets its own Animation objects rather than the shared ones.
     */
    private final Animation[] copySprites(Animation[] source) {
        Animation[] animations = new Animation[source.length];

        for (int i = source.length - 1; i >= 0; i--) {
            animations[i] = new Animation(source[i]);
        }
        return animations;
    }

    /**
     * The stream holds, in order: solid and hazard tile lists (short count, then bytes), four
     * renderer bytes, four int speed tables, a short delay table, map width and height, spawn y,
     * layer count, tile offset, and the layers. A failure at any point silently ends the parse,
     * but the sprite setup after the try still runs.
     */
    public final void loadLevel(String path) {
        projectiles = new Vector();

        InputStream dataStream = getClass().getResourceAsStream("/" + path);
        DataInputStream in = new DataInputStream(dataStream);

        try {
            // The dialog table is loaded only on the first load; later loads reuse it and only
            // clear the shown flags.
            if (dialogShown != null) {
                for (int i = 0; i < dialogData.length; i++) {
                    dialogShown[i] = false;
                }
            } else {
                dialogData = Toolkit.loadShortTable("dialogs.dat");
                dialogShown = new boolean[dialogData.length];
            }

            levelCompleteShown = false;
            firstFailShown = false;
            secondFailShown = false;
            timerStart = 0;
            this.badgeCount = 0;
            this.tokenCount = 0;
            int recordCount;

            recordCount = in.readShort();
            solidTiles = new int[recordCount];
            for (int i = 0; i < recordCount; i++) {
                solidTiles[i] = in.readByte();
            }

            recordCount = in.readShort();
            this.hazardTiles = new int[recordCount];
            for (int i = 0; i < recordCount; i++) {
                this.hazardTiles[i] = in.readByte();
            }

            LevelRenderer.scaleX = in.readByte();
            LevelRenderer.scaleY = in.readByte();
            LevelRenderer.mapWidth = in.readByte();
            LevelRenderer.mapHeight = in.readByte();
            Entity.walkSpeeds = new int[recordCount = in.readShort()];

            for (int i = 0; i < recordCount; i++) {
                // Stored values are per 16-pixel cell and get scaled to the actual cell size with
                // truncation, e.g. 32 with cellWidth 24 gives 32 * 24 / 16 = 48.
                Entity.walkSpeeds[i] = (in.readInt() * CellSize.cellWidth) / 16;
            }

            Entity.jumpSpeeds = new int[recordCount = in.readShort()];

            for (int i = 0; i < recordCount; i++) {
                Entity.jumpSpeeds[i] = (in.readInt() * CellSize.cellHeight) / 16;
            }

            Entity.walkAccels = new int[recordCount = in.readShort()];

            for (int i = 0; i < recordCount; i++) {
                Entity.walkAccels[i] = (in.readInt() * CellSize.cellWidth) / 16;
            }

            Entity.jumpAccels = new int[recordCount = in.readShort()];

            for (int i = 0; i < recordCount; i++) {
                Entity.jumpAccels[i] = (in.readInt() * CellSize.cellHeight) / 16;
            }

            Entity.delays = new int[recordCount = in.readShort()];

            for (int i = 0; i < recordCount; i++) {
                Entity.delays[i] = in.readShort();
            }

            short mapWidth = in.readShort();
            short mapHeight = in.readShort();
            // Scaled the same way, then narrowed to a byte, so results above 127 wrap around.
            byte spawnY = (byte) ((in.readByte() * CellSize.cellHeight) / 16);
            byte numLayers = in.readByte();

            byte layerOffset = in.readByte();

            LevelRenderer.tileOffset = layerOffset;
            // Map size in fixed point, e.g. 100 cells of 16 px give 1600 px, stored as 819200;
            // mapWidthUnits keeps plain pixels for the chunk math.
            this.mapPixelWidth = ((mapWidth * CellSize.cellWidth) << 9);
            this.mapPixelHeight = ((mapHeight * CellSize.cellHeight) << 9);
            mapWidthUnits = mapWidth * CellSize.cellWidth;

            // Shifts the tile lists by the same layerOffset that each TileLayer and the renderer
            // receive, so they compare against the layer's tile values.
            for (int i = this.solidTiles.length - 1; i >= 0; i--) {
                this.solidTiles[i] += layerOffset;
            }

            for (int i = this.hazardTiles.length - 1; i >= 0; i--) {
                this.hazardTiles[i] += layerOffset;
            }

            // The code relies on fixed slots: 2 holds dialog tiles, 4 collision, 5 effects and 6
            // spawns and items; with fewer than seven layers, the indexing below throws and ends
            // the parse.
            this.tileLayers = new TileLayer[numLayers];

            for (int i = 0; i < numLayers; i++) {
                this.tileLayers[i] = readLayer(in, mapWidth, mapHeight, layerOffset);
            }

            this.collisionLayer = this.tileLayers[4];
            Vector spawned = new Vector();
            int entityIndex = 0;
            // layer 6 holds entity spawn markers; values above 19 are remapped tiles
            for (int i = 0; i < tileLayers[6].rows; i++) {
                for (int j = 0; j < tileLayers[6].columns; j++) {
                    int tileValue;
                    if ((tileValue = tileLayers[6].getTile(i, j)) > 0) {
                        if (tileValue < 19) {
                            Entity entity;
                            // The marker value minus one is the entity kind, and y is the bottom
                            // of the cell because entities are placed by their bottom edge. Kinds
                            // 9 and 11 start one cell further left. E.g. value 1 at row 3, column
                            // 5 with 16 px cells gives kind 0 at (80 << 9, 64 << 9).
                            if (--tileValue != 9 && tileValue != 11) {
                                entity = new Entity(j * CellSize.cellWidth << 9, (i + 1) * CellSize.cellHeight << 9, tileValue, this, entityIndex++);
                            } else {
                                entity = new Entity((j - 1) * CellSize.cellWidth << 9, (i + 1) * CellSize.cellHeight << 9, tileValue, this, entityIndex++);
                            }
                            spawned.addElement(entity);
                            tileLayers[6].setTile(i, j, 0);
                        } else if (tileValue > 19) {
                            // Item markers drop by 19, so 20 becomes item 1 (token) and 21 becomes
                            // item 2 (badge) for onEntityTouch; a value of exactly 19 stays
                            // unchanged.
                            tileLayers[6].setTile(i, j, tileValue - 19);
                        }
                    }
                }
            }

            entities = new Entity[spawned.size()];

            for (int i = 0; i < spawned.size(); i++) {
                entities[i] = (Entity) spawned.elementAt(i);

                // Kinds 0, 1, 4, 5 and 8 count as the player; if several are present, the last one
                // wins, and limitY ends up holding the last player or partner y.
                if (entities[i].getKind() == 0 || entities[i].getKind() == 1 || entities[i].getKind() == 5 || entities[i].getKind() == 4 || entities[i].getKind() == 8) {
                    playerIndex = i;
                    this.limitY = entities[i].posY;
                } else if (entities[i].getKind() == 9 || entities[i].getKind() == 11) {
                    this.limitY = entities[i].posY;
                    targetY = entities[i].posY;
                    targetIndex = i;
                }
            }

            // Outside levels 5, 7 and 8, the player is swapped into slot 0 so later code can count
            // on playerIndex being 0.
            if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8 && Toolkit.savedLevel != 7 && playerIndex != 0) {
                Entity tmp = entities[0];
                entities[0] = entities[playerIndex];
                entities[playerIndex] = tmp;
                playerIndex = 0;
            }

            // On levels 5 and 8, player and partner start frozen, and partner kinds 9 and 11 get
            // the player's walk acceleration. After a reset request, the partner is placed behind
            // the player by seven eighths of the actor size, e.g. actorWidth 40 gives 40 - 5 = 35.
            if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) {
                entities[playerIndex].frozen = true;
                entities[targetIndex].frozen = true;
                Entity.walkAccels[9] = Entity.walkAccels[0];
                Entity.walkAccels[11] = Entity.walkAccels[0];
                if (resetRequested) {
                    int offset;
                    if (Toolkit.savedLevel == 5) {
                        offset = actorWidth - (actorWidth >> 3);
                    } else {
                        offset = actorHeight - (actorHeight >> 3);
                    }
                    entities[targetIndex].place(entities[playerIndex].posX - offset, targetY, entities[targetIndex].getKind(), targetIndex);
                }
            } else {
                entities[playerIndex].frozen = false;
                entities[targetIndex].frozen = false;
            }
            // The reset request is used up by this load, whichever level it is.
            resetRequested = false;
            if (Toolkit.savedLevel == 7) {
                waypoints = loadWaypoints();
            }

            if (Toolkit.savedLevel == 5
                    || Toolkit.savedLevel == 8
                    || Toolkit.savedLevel == 3
                    || Toolkit.savedLevel == 4
                    || Toolkit.savedLevel == 6
                    || Toolkit.savedLevel == 7) {
                this.collisionsEnabled = true;
            } else {
                this.collisionsEnabled = false;
            }

            this.entityList = new EntityList(this);
            this.entityList.setEntities(this.entities);
            // The effects layer takes slot 5; the slot is then cleared, leaving effects as the
            // only holder.
            this.effects = new EffectsLayer(this.tileLayers[5], this, spawnY, layerOffset);
            this.tileLayers[5] = null;

            switch (Toolkit.savedLevel) {
                case 3:
                case 4:
                case 6:
                case 7:
                    this.effects.trigger(0);
                    break;
            }

            this.board.setBuffer(this.entities);

            System.gc();
        } catch (Throwable t) {
        }
        // Runs after both success and failure, so the stream is always closed.
        Toolkit.closeStream(in);

        // The player uses the level's character sheet directly. Every other entity gets its own
        // copy of the entity sheet, or of the environment sheet for kind 15.
        Animation[] sprites = Toolkit.loadAnimations(this.board.characterSheetName(Toolkit.savedLevel));
        Animation[] entitySprites = Toolkit.loadAnimations(this.board.entitySheetName(Toolkit.savedLevel));
        Animation[] environmentSprites = Toolkit.loadAnimations("entities_enviroment");
        Animation[] explosions = Toolkit.loadAnimations("entities_explotions");
        for (int i = this.entities.length - 1; i >= 0; i--) {
            if (i == playerIndex) {
                this.entities[i].sprites = sprites;
            } else {
                if (this.entities[i].getKind() == 15) {
                    this.entities[i].sprites = copySprites(environmentSprites);
                } else {
                    this.entities[i].sprites = copySprites(entitySprites);
                }
            }

            // Each entity gets a private copy of one explosion animation: index 0 on level 4,
            // index 3 otherwise.
            Animation[] explosionAnim = new Animation[1];
            if (Toolkit.savedLevel == 4)
                explosionAnim[0] = explosions[0];
            else
                explosionAnim[0] = explosions[3];

            entities[i].setAnimations(copySprites(explosionAnim));
        }
        if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) {
            entities[targetIndex].sprites[0].restart();
            entities[playerIndex].sprites[0].restart();
        }

        // The camera starts at the player, one screen height above it; updateCamera and the clamps
        // move it into place over the next frames.
        this.cameraX = this.entities[playerIndex].posX;
        this.cameraY = this.entities[playerIndex].posY - (Toolkit.screenHeight << 9);
        this.status = 0;
    }

    /**
     * Clears the shared indices, the camera and the checkpoint, and drops all level data; until
     * the next loadLevel, update returns 2 at once.
     */
    public final void reset() {
        targetIndex = playerIndex = cameraY = cameraX = spawnX = 0;
        this.status = 2;
        this.entities = null;
        this.tileLayers = null;
        this.entityList = null;
        this.effects = null;
        this.projectiles = null;

        System.gc();
    }

    /**
     * Returns the status: 0 while playing, or any other value unchanged without running the frame.
     * A 1 from showDialog or finish is reported on the same or the next call.
     */
    public final int update(int delta) {
        if (this.status != 0) {
            return this.status;
        }

        // A frame right after a dialog opens only clears player state bits 1 and 8, the same ones
        // released by inputs 2 and 6, outside levels 5 and 8.
        if (this.pending) {
            this.pending = false;
            if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8) {
                this.entities[playerIndex].clearState(1);
                this.entities[playerIndex].clearState(8);
            }
            return 0;
        }
        this.clampEntities();

        if (Toolkit.savedLevel != 1 && Toolkit.savedLevel != 4 && Toolkit.savedLevel != 6 && Toolkit.savedLevel != 7) {
            this.entityList.update(delta);
        }
        this.effects.update(delta);
        if (Toolkit.savedLevel == 7) {
            this.updateWaypoints(delta);
        }

        for (int i = this.entities.length - 1; i >= 0; i--) {
            this.entities[i].tick(delta);
        }
        // Walks backwards so removeElementAt does not skip the next projectile.
        for (int i = projectiles.size() - 1; i >= 0; --i) {
            Projectile projectile;
            (projectile = (Projectile) projectiles.elementAt(i)).update(delta);
            if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8) {
                // drop projectiles that left the visible screen
                int x = projectile.getX() - board.cameraX, y = projectile.getY() - board.cameraY;
                if (x < 0 || y < 0 || x > Toolkit.screenWidth || y > Toolkit.screenHeight) {
                    projectiles.removeElementAt(i);
                }
            }
        }

        this.updateEntities();
        // The camera is moved only while entities is still set after the collision pass.
        if (this.entities != null) {
            this.updateCamera(delta);
        }
        return this.status;
    }

    // wakes entities near the player and puts distant ones to sleep; keeps the partner in line on levels 5 and 8
    private final void clampEntities() {
        // The player's centre is the reference point for the wake and sleep distances below.
        int x = this.entities[playerIndex].getCenterX();
        int y = this.entities[playerIndex].getCenterY();

        // Below the map's bottom edge, the player takes its kind's fall damage every frame unless
        // it is in state 16.
        if (this.entities[playerIndex].getState() != 16
                && this.entities[playerIndex].posY > mapPixelHeight) {
            this.entities[playerIndex].applyDamage(Entity.fallDamage[entities[playerIndex].getKind()], false);
        }

        for (int i = this.entities.length - 1; i >= 0; i--) {
            Entity e2;
            int state;
            // State 7 entities are left alone. Within one screen on both axes, a state-8 entity
            // with a nonzero position is re-enabled; farther away, entities are disabled unless
            // already in state 8 or of kind 3, 9 or 11.
            if (i != playerIndex && (state = (e2 = this.entities[i]).getState()) != 7) {
                int distanceX = Toolkit.abs(e2.getCenterX() - x);
                int distanceY = Toolkit.abs(e2.getCenterY() - y);

                if (distanceX <= Toolkit.screenWidth && distanceY <= Toolkit.screenHeight) {
                    if (state == 8 && e2.posX != 0 && e2.posY != 0) {
                        e2.setEnabled(true);
                    }
                } else if (state != 8 && e2.getKind() != 3 && e2.getKind() != 9 && e2.getKind() != 11) {
                    e2.setEnabled(false);
                }
            }
        }
        // The player's facing 1 is forced to 2 except in states 2 and 18. The partner's y is
        // pinned, and the player may not drop below limitY, since a larger y is lower.
        if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) {
            if (this.entities[playerIndex].getFacing() == 1
                    && this.entities[playerIndex].getState() != 2
                    && this.entities[playerIndex].getState() != 18) {
                this.entities[playerIndex].setFacing(2);
            }
            this.entities[targetIndex].posY = targetY;
            if (this.entities[playerIndex].posY > limitY) {
                this.entities[playerIndex].posY = limitY;
            }

            // While the partner has energy and the player is not in state 16, either one whose
            // velX is not positive is pushed into state 2. Otherwise the partner's velocity and
            // last hit offset are undone.
            if (this.entities[playerIndex].getState() != 16
                    && this.entities[targetIndex].energy > 0) {
                if (this.entities[playerIndex].velX <= 0 || this.entities[playerIndex].getState() == 13) {
                    this.entities[playerIndex].setStateWith(2, 0);
                }
                if (this.entities[targetIndex].velX <= 0) {
                    this.entities[targetIndex].setStateWith(2, 0);
                }
            } else if (this.entities[targetIndex].velX != 0) {
                this.entities[targetIndex].addVelocity(-this.entities[targetIndex].velX, 0);
                this.entities[targetIndex].moveHorizontal(-this.entities[targetIndex].hitOffsetX, 0);
            }
            // Once the partner's energy is gone, both are released with zero velocity, and the
            // partner is anchored half an actor width left of the player.
            if (this.entities[targetIndex].energy <= 0) {
                this.entities[playerIndex].frozen = false;
                this.entities[playerIndex].hitOffsetX = 0;
                this.entities[playerIndex].velX = 0;
                this.entities[targetIndex].frozen = false;
                this.entities[targetIndex].hitOffsetX = 1;
                this.entities[targetIndex].velX = 0;
                this.entities[targetIndex].posX = (entities[targetIndex].anchorX = entities[playerIndex].posX - (actorWidth >> 1));
            }
        }
    }

    /**
     * Handles contact with the player: kinds 9 and 11 trigger a checkpoint return, and kind 15
     * (passed as the player's index) knocks the player back.
     */
    private final void triggerEvent(int kind, int index) {
        switch (kind) {
            case 9:
            case 11:
                // While the player is alive, it returns to the checkpoint and the partner is
                // placed two thirds of an actor size behind, e.g. actorWidth 30 gives spawnX - 30
                // + 10. If the two still overlap, the partner moves a full actor height plus half
                // a cell back.
                if (entities[playerIndex].energy > 0) {
                    entities[playerIndex].setTimer(0);
                    entities[playerIndex].placeAt(spawnX, targetY);

                    if (kind == 11) {
                        entities[targetIndex].place(spawnX - actorHeight + actorHeight / 3, targetY, entities[targetIndex].getKind(), targetIndex);
                    } else {
                        entities[targetIndex].place(spawnX - actorWidth + actorWidth / 3, targetY, entities[targetIndex].getKind(), targetIndex);
                    }

                    if (intersects(entities[targetIndex], entities[playerIndex], false)) {
                        entities[targetIndex].place(spawnX - actorHeight - (CellSize.cellWidth >> 1), targetY, entities[targetIndex].getKind(), targetIndex);
                        return;
                    }
                    break;
                }
                // A dead player stays put, and only the partner is placed half an actor width
                // behind it.
                entities[targetIndex].place(entities[playerIndex].posX - (actorWidth >> 1), targetY, entities[targetIndex].getKind(), targetIndex);
                break;
            case 15:
                if (index == playerIndex) {
                    // 40 damage; the hit offset and velocity are undone, then the player is thrown
                    // by its kind's walk acceleration and upward by its jump speed, with the
                    // horizontal part reversed when facing 2.
                    this.entities[playerIndex].applyDamage(40, true);
                    this.entities[index].moveHorizontal(-this.entities[index].hitOffsetX, -this.entities[index].hitOffsetY);
                    this.entities[index].addVelocity(-this.entities[index].velX, -this.entities[index].velY);
                    int dx = Entity.walkAccels[this.entities[index].getKind()];
                    int dy = -Entity.jumpSpeeds[this.entities[index].getKind()];
                    if (this.entities[playerIndex].getFacing() == 2) {
                        dx *= -1;
                    }
                    this.entities[index].addVelocity(dx, dy);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bounce and damage reactions for impulse items; only onEntityTouch calls this, and only for
     * the player.
     */
    private final void applyImpulse(int kind, int index) {
        switch (kind) {
            case 7: {
                this.entities[index].applyDamage(40, true);
                // Type 7 deals 40 damage and adds the jump speed upward when velY is zero or
                // positive, downward otherwise. It subtracts twice velX to turn the player back
                // horizontally.
                int vy = Entity.jumpSpeeds[this.entities[index].getKind()];

                if (this.entities[index].velY >= 0) {
                    vy *= -1;
                }
                this.entities[index].moveHorizontal(-this.entities[index].hitOffsetX, -this.entities[index].hitOffsetY);
                this.entities[index].addVelocity(-(this.entities[index].velX << 1), vy);
                return;
            }
            // Types 8 and 19 undo the hit and velocity and then launch straight up by the jump
            // acceleration. Type 9 adds the walk acceleration in the positive x direction and type
            // 10 in the negative; all of them notify the entity with the type.
            case 8:
            case 19:
                this.entities[index].moveHorizontal(-this.entities[index].hitOffsetX, -this.entities[index].hitOffsetY);
                this.entities[index].addVelocity(-this.entities[index].velX, -this.entities[index].velY);
                this.entities[index].addVelocity(0, -Entity.jumpAccels[this.entities[index].getKind()]);
                this.entities[index].notify(kind);
                return;
            case 9:
                this.entities[index].moveHorizontal(-this.entities[index].hitOffsetX, -this.entities[index].hitOffsetY);
                this.entities[index].addVelocity(-this.entities[index].velX, -this.entities[index].velY);
                this.entities[index].addVelocity(Entity.walkAccels[this.entities[index].getKind()], -Entity.jumpAccels[this.entities[index].getKind()]);
                this.entities[index].notify(kind);
                break;
            case 10:
                this.entities[index].moveHorizontal(-this.entities[index].hitOffsetX, -this.entities[index].hitOffsetY);
                this.entities[index].addVelocity(-this.entities[index].velX, -this.entities[index].velY);
                this.entities[index].addVelocity(-Entity.walkAccels[this.entities[index].getKind()], -Entity.jumpAccels[this.entities[index].getKind()]);
                this.entities[index].notify(kind);
                return;
            default:
                break;
        }
    }

    /**
     * Returns true only for a nonzero value that is not in the list, and callers treat true as a
     * hit. E.g. with {5, 7}, 6 gives true while 5 and 0 give false, so an empty tile never
     * collides.
     */
    private final boolean isNotBlockedBy(int value, int[] values) {
        if (value != 0) {
            for (int i = values.length - 1; i >= 0; i--) {
                if (value == values[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles one entity only while its timer is zero and it is active; kind 0 uses the renderer's
     * current frame size and other kinds their draw size.
     */
    private final void updateEntity(int i) {
        if (this.entities == null) {
            return;
        }
        int width, height;
        Entity entity;

        if ((entity = this.entities[i]).getTimer() == 0 && entity.isActive()) {
            int kind;
            if ((kind = entity.getKind()) == 0) {
                width = board.getFrameWidth(i);
                height = board.getFrameHeight(i);
            } else {
                width = entity.drawWidth;
                height = entity.drawHeight;
            }

            // With collisions on, a non-player entity touching the player plays contact animations
            // and fires triggerEvent for its kind.
            if (collisionsEnabled && i != playerIndex && entity.getState() != 16
                    && intersects(entity, this.entities[playerIndex], true)) {
                triggerEvent(kind, i);
            }

            // Kinds 6, 7, 9, 10, 11 and 15 skip tile collision; for the rest, the result fans out
            // to the collision response, dialog tiles (player only) and item tiles.
            if (kind != 15 && kind != 9 && kind != 11 && kind != 7 && kind != 6 && kind != 10) {
                int[] collisionResult = computeMoveResult(entity, width, height);
                if (collisionResult[0] != 0) {
                    entity.applyCollision(collisionResult[0], false);
                }
                if (i == playerIndex && collisionResult[1] != 0) {
                    showDialog(collisionResult[1]);
                }
                if (collisionResult[2] != 0) {
                    onEntityTouch(i, collisionResult[2], collisionResult[3], collisionResult[4]);
                }
            }

            // hazards hit the player at most once every 500 ms
            if (kind == 15 && (!hazardCooldown || System.currentTimeMillis() - hazardTime > 500L)) {
                // Once the cooldown has expired, it is cleared here; a hit then fires the hazard
                // and restarts the 500 ms window.
                hazardCooldown = false;
                hazardTime = 0;
                if (intersects(this.entities[playerIndex], entity, false)) {
                    if (!hazardCooldown) {
                        this.triggerEvent(15, playerIndex);
                    }
                    hazardCooldown = true;
                    hazardTime = System.currentTimeMillis();
                }
            }
        }
    }

    private final void updateEntities() {
        int lastIndex = this.entities.length - 1;
        int height;
        Entity entity;

        // with many entities, levels 3, 4 and 6 update them in chunks of 30 per frame
        if (lastIndex > 30) {
            int numChunks = this.entities.length / 30 + 1;
            if (updateChunk >= numChunks) {
                updateChunk = 0;
            } else {
                ++updateChunk;
            }
        } else {
            updateChunk = 0;
        }
        // The player is always updated first and in full; its pass can reach code outside this
        // class, so entities is checked again afterwards.
        updateEntity(playerIndex);
        if (this.entities == null) {
            return;
        }
        // Other levels update every entity each frame and test each one against projectiles, with
        // a fixed width of 2 px; a hit switches it to animation 11.
        if (Toolkit.savedLevel != 3 && Toolkit.savedLevel != 4 && Toolkit.savedLevel != 6) {
            for (int i = 0; i <= lastIndex; i++) {
                if (i != playerIndex) updateEntity(i);
                entity = entities[i];

                if (entity.getKind() == 0) {
                    height = board.getFrameHeight(i);
                } else {
                    height = entity.drawHeight;
                }

                if (entity.getState() != 7 && projectileHitsEntity(entity, 2, height, i == playerIndex)) {
                    entity.setAnimation(11);
                }
            }
        } else {
            // Levels 3, 4 and 6 update only the current slice of 30, and level 6 also skips the
            // projectile tests.
            for (int i = updateChunk * 30; i < (updateChunk + 1) * 30 && i <= lastIndex; ++i) {
                if (i != playerIndex) {
                    updateEntity(i);
                }
            }

            if (Toolkit.savedLevel != 6) {
                for (int i = 0; i <= lastIndex; i++) {
                    entity = entities[i];

                    if (entity.getKind() == 0) {
                        height = board.getFrameHeight(i);
                    } else {
                        height = entity.drawHeight;
                    }

                    if (entity.getState() != 7 && projectileHitsEntity(entity, 2, height, i == playerIndex)) {
                        entity.setAnimation(11);
                    }
                }
            }
        }
        // Projectiles that touch a blocking tile are dropped after all entity work is done.
        for (int i = projectiles.size() - 1; i >= 0; --i) {
            if (projectileHitsTile((Projectile) projectiles.elementAt(i))) {
                projectiles.removeElementAt(i);
            }
        }
    }

    /**
     * Compares the counters with the threshold column for the current level. Where both thresholds
     * are 0, this always passes.
     */
    private final boolean canFinishLevel() {
        int badgesNeeded;
        if (alternateMode) {
            badgesNeeded = LevelManager.thresholdsAlt[0][Toolkit.savedLevel];
        } else {
            badgesNeeded = LevelManager.thresholdsNormal[0][Toolkit.savedLevel];
        }
        int tokensNeeded;
        if (alternateMode) {
            tokensNeeded = LevelManager.thresholdsAlt[1][Toolkit.savedLevel];
        } else {
            tokensNeeded = LevelManager.thresholdsNormal[1][Toolkit.savedLevel];
        }

        return this.badgeCount >= badgesNeeded && this.tokenCount >= tokensNeeded;
    }

    /**
     * The variant is a dialog-layer tile value: 1 is the exit, 2 a checkpoint, and 11 or more a
     * one-time message; 3 to 10 do nothing.
     */
    private final void showDialog(int variant) {
        if (variant == 1) {
            if (Toolkit.savedLevel == 2 || Toolkit.savedLevel == 7) {
                // On levels 2 and 7, the exit is ignored within 5000 ms of a nonzero timerStart;
                // after that, the timer is cleared.
                if (timerStart != 0 && System.currentTimeMillis() - timerStart < 5000) {
                    return;
                } else {
                    timerStart = 0;
                }
            }

            // Status 1 ends the level; update passes it back to its caller.
            if (this.canFinishLevel()) {
                this.status = 1;
            } else {
                // With too few items, the first touch shows message 66 (68 on level 7), the second
                // shows 67, and every later touch switches the display to state 24 without a
                // message.
                if (!this.firstFailShown) {
                    if (Toolkit.savedLevel == 7) {
                        this.messageId = 68;
                        this.display.stepLimit = this.board.paginateDialogText(123);
                    } else {
                        this.messageId = 66;
                        this.display.stepLimit = this.board.paginateDialogText(121);
                    }
                    this.firstFailShown = true;
                } else if (this.secondFailShown) {
                    this.display.setState(24);
                    return;
                } else {
                    this.messageId = 67;
                    this.display.stepLimit = this.board.paginateDialogText(122);
                    this.secondFailShown = true;
                }

                // A dialog opens in display state 22 and sets pending so the next update only
                // clears input states. The soft key texts depend on whether paginating left
                // stepLimit above zero.
                this.display.stepIndex = 0;
                this.pending = true;
                this.display.setState(22);
                if (this.display.stepLimit > 0) {
                    this.display.screen.setSoftKeyLeft(this.display.strings.getText(33));
                    this.display.screen.setSoftKeyRight(this.display.strings.getText(34));
                } else {
                    this.display.screen.setSoftKeyLeft(this.display.strings.getText(31));
                    this.display.screen.setSoftKeyRight(this.display.strings.getText(34));
                }
                SoundManager.queueSound(9, false);
            }
        } else if (variant == 2) {
            this.spawnX = this.entities[playerIndex].posX;
        } else if (variant >= 11) {
            // Tile 11 + n shows message n once, using text n + 55, e.g. tile 14 gives messageId 3
            // and text 58.
            if (!this.dialogShown[variant - 11]) {
                this.messageId = variant - 11;
                this.dialogShown[variant - 11] = true;
                this.pending = true;
                this.display.setState(22);
                this.display.stepIndex = 0;
                this.display.stepLimit = this.board.paginateDialogText(this.messageId + 55);
                if (this.display.stepLimit > 0) {
                    this.display.screen.setSoftKeyLeft(this.display.strings.getText(33));
                    this.display.screen.setSoftKeyRight(this.display.strings.getText(34));
                } else {
                    this.display.screen.setSoftKeyLeft(this.display.strings.getText(31));
                    this.display.screen.setSoftKeyRight(this.display.strings.getText(34));
                }
                SoundManager.queueSound(9, false);
            }
        }
    }

    /**
     * The type is the item tile value, and x and y are that tile's row and column as returned by
     * computeMoveResult.
     */
    private final void onEntityTouch(int entityIndex, int type, int x, int y) {
        switch (type) {
            // Tokens and badges are removed from the layer whoever touches them, but only the
            // player's touches are counted.
            case 1:
                if (entityIndex == playerIndex) {
                    this.tokenCount++;
                }
                this.tileLayers[6].setTile(x, y, 0);
                SoundManager.queueSound(8, false);
                break;
            case 2:
                if (entityIndex == playerIndex) {
                    this.badgeCount++;
                }
                this.tileLayers[6].setTile(x, y, 0);
                SoundManager.queueSound(8, false);
                break;
            // Types 3 to 6 and 20 react only to the player: they notify it and remove the tile,
            // and type 6 also counts as a badge.
            case 3:
            case 4:
            case 5:
            case 6:
            case 20:
                if (entityIndex == playerIndex) {
                    if (type == 6) {
                        this.badgeCount++;
                    }
                    this.entities[entityIndex].notify(type);
                    this.tileLayers[6].setTile(x, y, 0);
                    SoundManager.queueSound(8, false);
                }
                break;
            // Bounce tiles play sound 3 and then share the impulse path with type 7, which has no
            // sound; these tiles stay in the layer.
            case 8:
            case 9:
            case 10:
            case 19:
                if (entityIndex == playerIndex) {
                    SoundManager.queueSound(3, false);
                }
                // fall through
            case 7:
                if (entityIndex == playerIndex) {
                    applyImpulse(type, entityIndex);
                }
                break;
            default:
                break;
        }

        // On levels 2 and 7, the first touch after the thresholds are met shows a completion
        // message once: 62 in display state 22 on level 2, and 64 in state 37 on level 7.
        if ((Toolkit.savedLevel == 2 || Toolkit.savedLevel == 7) && !this.levelCompleteShown && this.canFinishLevel()) {
            this.levelCompleteShown = true;
            if (Toolkit.savedLevel == 1 || Toolkit.savedLevel == 2) {
                this.messageId = 62;
                this.display.stepLimit = this.board.paginateDialogText(117);
                this.display.setState(22);
            } else if (Toolkit.savedLevel == 7) {
                this.messageId = 64;
                this.display.stepLimit = this.board.paginateDialogText(119);
                this.display.setState(37);
            }
            this.display.stepIndex = 0;
            this.pending = true;
            if (this.display.stepLimit > 0) {
                this.display.screen.setSoftKeyLeft(this.display.strings.getText(33));
                this.display.screen.setSoftKeyRight(this.display.strings.getText(34));
            } else {
                this.display.screen.setSoftKeyLeft(this.display.strings.getText(31));
                this.display.screen.setSoftKeyRight(this.display.strings.getText(34));
            }
            SoundManager.queueSound(9, false);
        }
    }

    // checks the entity box against live projectiles; when own is true the player's shots are ignored
    private final boolean projectileHitsEntity(Entity entity, int width, int height, boolean own) {
        // The entity box runs right from posX by width and up from posY by height, in pixels. The
        // shot box is widened 3 px right and 3 px up, and edges that only touch still count.
        int left;
        int right = (left = entity.posX >> 9) + width;
        int bottom;
        int top = (bottom = entity.posY >> 9) - height;
        for (int i = projectiles.size() - 1; i >= 0; i--) {
            Projectile projectile = (Projectile) projectiles.elementAt(i);
            // Only projectiles in state 0 can hit, and when own is set, shots from kinds 0, 1 and
            // 4 are skipped; the first hit turns the shot into an explosion and ends the search.
            if ((!own || projectile.ownerKind != 0 && projectile.ownerKind != 1 && projectile.ownerKind != 4) && projectile.state == 0) {
                int pLeft = projectile.getLeft();
                int pRight = projectile.getRight() + 3;
                int pTop = projectile.getTop() - 3;
                int pBottom = projectile.getBottom();
                if (bottom >= pTop && top <= pBottom && right >= pLeft && left <= pRight) {
                    projectile.state = 1;
                    projectile.animation = board.explosionSprites[3];
                    projectile.animation.restart();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans every cell the shot covers, skipping negative columns. E.g. left 30 and right 37 with
     * 16 px cells cover columns 1 and 2; any nonzero tile not in hazardTiles stops the shot.
     */
    private final boolean projectileHitsTile(Projectile projectile) {
        int topRow = projectile.getTop() / CellSize.cellHeight;
        int bottomRow = projectile.getBottom() / CellSize.cellHeight;
        int leftCol = projectile.getLeft() / CellSize.cellWidth;
        int rightCol = projectile.getRight() / CellSize.cellWidth;
        for (int row = bottomRow; row >= topRow; row--) {
            for (int col = rightCol; col >= leftCol; col--) {
                if (col >= 0 && isNotBlockedBy(collisionLayer.getTile(row, col), hazardTiles)) {
                    return true;
                }
            }
        }
        projectile.setTileState(0);
        return false;
    }

    // resolves tile collisions for the entity and reports the touched tiles:
    // [0] collision flags, [1] dialog tile, [2] item tile, [3] item row, [4] item column
    private final int[] computeMoveResult(Entity entity, int width, int height) {
        // Next-frame edges are converted to pixels and then to rows and columns, while the current
        // position gives topRow, bottomRow and a single column at posX.
        int left = entity.getNextLeft() >> 9;
        int bottom = entity.getNextBottom() >> 9;
        int right = entity.getNextRight() >> 9;
        int top = (entity.getNextTop() >> 9) - height;
        int x = entity.posX >> 9;
        int y;
        int topRow = ((y = entity.posY >> 9) - height) / CellSize.cellHeight;
        int bottomRow = y / CellSize.cellHeight;
        int firstCol = x / CellSize.cellWidth;
        int lastCol = x / CellSize.cellWidth;
        int nextTopRow = top / CellSize.cellHeight;
        int nextBottomRow = bottom / CellSize.cellHeight;
        int leftCol = left / CellSize.cellWidth;
        int rightCol = right / CellSize.cellWidth;
        int vertical = 0;
        int horizontal = 0;
        int dialogTile = 0;
        int itemTile = 0;
        int itemRow = 0;
        int itemCol = 0;
        int hitRow = -1;
        // The vertical pass checks the next rows from the bottom up. A blocked row at or above the
        // current top is a ceiling (flag 8) and ends the scan. A blocked row below it is a floor
        // (flag 16), and scanning goes on, so the highest such row wins.
        for (int col = lastCol; col >= firstCol && vertical == 0; col--) {
            for (int row = nextBottomRow; row >= nextTopRow; row--) {
                if (itemTile == 0 && (itemTile = tileLayers[6].getTile(row, col)) != 0) {
                    itemRow = row;
                    itemCol = col;
                }
                if (dialogTile == 0) {
                    dialogTile = tileLayers[2].getTile(row, col);
                }
                if (isNotBlockedBy(collisionLayer.getTile(row, col), solidTiles)) {
                    if (row <= topRow) {
                        hitRow = row;
                        vertical = 8;
                        break;
                    }
                    hitRow = row;
                    vertical = 16;
                }
            }
        }
        int hitCol = -1;
        // The horizontal pass checks the current rows across the next columns from right to left.
        // Move direction 1 stops at the first blocked column (flag 2), while direction 2 keeps
        // going and records the leftmost (flag 4).
        for (int row = bottomRow; row >= topRow && horizontal == 0; row--) {
            for (int col = rightCol; col >= leftCol; col--) {
                if (itemTile == 0 && (itemTile = tileLayers[6].getTile(row, col)) != 0) {
                    itemRow = row;
                    itemCol = col;
                }
                if (dialogTile == 0) {
                    dialogTile = tileLayers[2].getTile(row, col);
                }
                if (isNotBlockedBy(collisionLayer.getTile(row, col), solidTiles)) {
                    if (entity.getMoveDirection() == 2) {
                        hitCol = col;
                        horizontal = 4;
                    } else if (entity.getMoveDirection() == 1) {
                        hitCol = col;
                        horizontal = 2;
                        break;
                    }
                }
            }
        }
        if ((horizontal & 4) != 0) {
            // Snaps x next to the blocked column, e.g. hitCol 5, 16 px cells and width 20 give 64
            // + 5 - 1 = 68 px for flag 4, and 6 * 16 + 1 = 97 px for flag 2.
            entity.setPosX((hitCol - 1) * CellSize.cellWidth + (width >> 2) - 1 << 9);
        } else if ((horizontal & 2) != 0) {
            entity.setPosX((hitCol + 1) * CellSize.cellWidth + 1 << 9);
        }
        // A floor sets the bottom one pixel above the hit row, e.g. row 10 of 16 px gives 159 px.
        // A ceiling puts the entity's top one pixel below the row.
        if ((vertical & 0x10) != 0) {
            entity.setPosY(hitRow * CellSize.cellHeight - 1 << 9);
        } else if ((vertical & 8) != 0) {
            entity.setPosY((hitRow + 1) * CellSize.cellHeight + height + 1 << 9);
            // After a ceiling hit, the entity lands if its action is 13 or 0 <= velY < 4096 while
            // the tile above its top row is filled. Landing also cancels the horizontal flags.
            if ((entity.getAction() == 13 || entity.velY >> 12 == 0) && collisionLayer.getTile(topRow - 1, firstCol) != 0) {
                entity.land();
                entity.setPosY(entity.posY);
                horizontal = 0;
            }
        }
        if (entity.collided) {
            entity.collided = false;
        }
        // Packed as flags, dialog tile, item tile, item row and item column; zeros mean nothing
        // was touched.
        int[] result = new int[5];
        result[0] = horizontal | vertical;
        result[1] = dialogTile;
        result[2] = itemTile;
        result[3] = itemRow;
        result[4] = itemCol;
        return result;
    }

    // kinds 9 and 11 collide over their full height
    private final boolean intersects(Entity e1, Entity e2, boolean collide) {
        // Boxes start at each position minus its draw offset; edges that only touch count as
        // overlapping.
        int e1Width = e1.drawWidth;
        int e1Height = e1.drawHeight;
        int e2Width = e2.drawWidth;
        int e2Height = e2.drawHeight;
        int e1Y = (e1.posY >> 9) - e1.drawY;
        int e1X = (e1.posX >> 9) - e1.drawX;
        int e2Y = (e2.posY >> 9) - e2.drawY;
        int e2X = (e2.posX >> 9) - e2.drawX;

        // The second stretch uses e1's values after any change above, so two stretched entities
        // reach from 0 to each other's bottom.
        if (e1.getKind() == 11 || e1.getKind() == 9) {
            e1Y = 0;
            e1Height = e2Y + e2Height;
        }
        if (e2.getKind() == 11 || e2.getKind() == 9) {
            e2Y = 0;
            e2Height = e1Y + e1Height;
        }

        int e1Right = e1X + e1Width;
        int e2Right = e2X + e2Width;

        if (e1Right < e2X) {
            return false;
        }

        if (e1X > e2Right) {
            return false;
        }

        if (e1Y + e1Height < e2Y) {
            return false;
        }

        if (e1Y > e2Y + e2Height) {
            return false;
        }

        // With collide set, both entities switch to animation 10 on overlap.
        if (collide) {
            e1.setAnimation(10);
            e2.setAnimation(10);
        }

        return true;
    }

    /**
     * Maps input types to player state bits: 1 sets 4, 2 sets 1 (not on levels 3, 4, 5, 6, 8), 5
     * sets 2 (not on 5, 8), 6 sets 8, and 8 sets 16. Type -11 is ignored, and any other type sets
     * state 0 with the value.
     */
    public final void onInput(int type, int value) {
        switch (type) {
            case -11:
                return;
            case 1:
                this.entities[playerIndex].setStateWith(4, 0);
                return;
            case 2:
                if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 6 && Toolkit.savedLevel != 3
                        && Toolkit.savedLevel != 4 && Toolkit.savedLevel != 8) {
                    this.entities[playerIndex].setStateWith(1, 0);
                    return;
                }
                break;
            case 5:
                if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8) {
                    this.entities[playerIndex].setStateWith(2, 0);
                    return;
                }
                break;
            case 6:
                // A kind-0 player in state 4 also starts looking down, which makes updateCamera
                // aim the view lower.
                if (this.entities[playerIndex].getKind() == 0 && this.entities[playerIndex].getState() == 4) {
                    this.lookingDown = true;
                }
                this.entities[playerIndex].setStateWith(8, 0);
                return;
            case 8:
                // On levels 5 and 8, input 8 works only from state 0, turns the player to facing 1
                // unless it is in state 16, and needs charges left.
                if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8 || this.entities[playerIndex].getState() == 0) {
                    if (this.entities[playerIndex].getState() != 16 && (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8)) {
                        this.entities[playerIndex].setFacing(1);
                    }
                    if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8 || this.entities[playerIndex].charges > 0) {
                        this.entities[playerIndex].setStateWith(16, 0);
                        return;
                    }
                    return;
                }
                return;
            default:
                this.entities[playerIndex].setStateWith(0, value);
                break;
        }
    }

    /**
     * Clears the same state bits onInput sets, with the same level limits, and stops looking down
     * on release of 6.
     */
    public final void onInputRelease(int type) {
        switch (type) {
            case 1:
                this.entities[playerIndex].clearState(4);
                return;
            case 2:
                if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 6 && Toolkit.savedLevel != 3
                        && Toolkit.savedLevel != 4 && Toolkit.savedLevel != 8) {
                    this.entities[playerIndex].clearState(1);
                    return;
                }
                break;
            case 5:
                if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8) {
                    this.entities[playerIndex].clearState(2);
                    return;
                }
                break;
            case 6:
                this.lookingDown = false;
                this.entities[playerIndex].clearState(8);
                return;
            case 8:
                this.entities[playerIndex].clearState(16);
                break;
            default:
                break;
        }
    }

    public final int getCameraX() {
        return this.cameraX >> 9;
    }

    public final int getCameraY() {
        return this.cameraY >> 9;
    }

    /**
     * Converts the fixed-point spawn point to pixels and the speed down by 7 bits, e.g. x = 51200
     * becomes 100 px.
     */
    public final void addProjectile(int x, int y, int direction, int speed, int entityIndex, int team) {
        this.createProjectile(x >> 9, y >> 9, direction, speed >> 7, entityIndex, team);
    }

    /**
     * A target below minCameraX snaps to 0, not to minCameraX. The upper limit leaves one screen
     * and one cell, e.g. 1600 px map, 240 px screen, 16 px cell gives 1344 px.
     */
    private final void clampCameraX(int targetX) {
        int maxX = this.mapPixelWidth - (Toolkit.screenWidth << 9) - (CellSize.cellWidth << 9);
        if (targetX < this.minCameraX) {
            this.cameraX = 0;
        } else if (targetX > maxX) {
            this.cameraX = maxX;
        } else {
            this.cameraX = targetX;
        }
    }

    /**
     * As clampCameraX, except the upper limit leaves only one screen height.
     */
    private final void clampCameraY(int targetY) {
        int maxY = this.mapPixelHeight - (Toolkit.screenHeight << 9);
        if (targetY < this.minCameraY) {
            this.cameraY = 0;
        } else if (targetY > maxY) {
            this.cameraY = maxY;
        } else {
            this.cameraY = targetY;
        }
    }

    // moves the camera towards the player, limited to (70 + speed) * delta per frame
    private final void updateCamera(int deltaTime) {
        // The horizontal target depends on kind. Kind 8 centres the player. Kinds 1, 4 and 5
        // follow the frame centre, and in state 14 the view only moves forward. Other kinds keep
        // the player LEFT_MARGIN from the edge it faces, or from the left edge on levels 5 and 8.
        int facing = this.entities[playerIndex].getFacing();
        int state = this.entities[playerIndex].getState();
        int playerX = this.entities[playerIndex].posX, playerY = this.entities[playerIndex].posY;
        int frameHeight = this.board.getFrameHeight(playerIndex) << 9;
        int frameWidth = this.board.getFrameWidth(playerIndex) << 9;
        int kind = this.entities[playerIndex].getKind();
        int newX = 0;
        int rightMargin = (Toolkit.screenWidth << 9) - LEFT_MARGIN;
        int velX = Toolkit.abs(this.entities[playerIndex].velX >> 7);
        int velY = Toolkit.abs(this.entities[playerIndex].velY >> 7);
        int offset = 0;
        int offsetY = 0;
        if (kind == 8) {
            newX = playerX - (Toolkit.screenWidth << 8);
        } else if (kind != 1 && kind != 4 && kind != 5) {
            if (Toolkit.savedLevel != 5 && Toolkit.savedLevel != 8) {
                if (facing == 2) {
                    newX = playerX - LEFT_MARGIN;
                    offset = 1;
                } else if (facing == 1) {
                    newX = playerX - rightMargin;
                }
            } else {
                newX = playerX - LEFT_MARGIN;
            }
        } else {
            if (state == 14) {
                lowerBoundX = playerX - (Toolkit.screenWidth << 8);
                if (this.cameraX < lowerBoundX) {
                    newX = lowerBoundX;
                } else {
                    newX = this.cameraX;
                }
            } else {
                offset = 1;
                newX = playerX - (frameWidth >> 1);
            }
            cameraCatchUp = true;
        }

        // Kind 1 keeps its frame plus TOP_MARGIN under the top edge, and kinds 4, 5 and 8 sit near
        // mid-screen. Others keep BOTTOM_MARGIN above the bottom edge, except that states 1 and 9
        // hold the view while rising and never let the player come closer than TOP_MARGIN to the
        // top.
        int newY;
        if (kind == 1) {
            newY = playerY - (this.board.getFrameHeight(playerIndex) << 9) - TOP_MARGIN;
        } else if (kind != 8 && kind != 4 && kind != 5) {
            newY = playerY - ((Toolkit.screenHeight << 9) - BOTTOM_MARGIN);
            if (state != 1 && state != 9) {
                if (this.lookingDown) {
                    newY = playerY - frameHeight - TOP_MARGIN;
                    offsetY = 1;
                } else if (this.cameraY < newY) {
                    offsetY = 1;
                }
            } else {
                int limit = playerY - TOP_MARGIN;
                if (this.cameraY > limit) {
                    newY = limit;
                } else if (this.entities[playerIndex].velY < 0 || this.entities[playerIndex].velY > 0 && this.cameraY > newY) {
                    newY = this.cameraY;
                }
            }
        } else {
            newY = playerY - (this.board.getFrameHeight(playerIndex) << 8) - (Toolkit.screenHeight << 8);
        }

        // Turning around restarts the horizontal catch-up even if it had finished.
        if (this.lastFacing != facing) {
            cameraCatchUp = true;
        }

        // During catch-up, the camera moves at most (70 + speed) * delta units per frame, e.g.
        // speed 30 and delta 16 give 1600 units, about 3 px. Once the target is reached, catch-up
        // stops and the camera follows the target directly.
        if (cameraCatchUp) {
            int stepX = (70 + velX) * deltaTime;
            if (offset != 0) {
                if (this.cameraX + stepX < newX) {
                    newX = this.cameraX + stepX;
                } else {
                    cameraCatchUp = false;
                }
            } else if (this.cameraX - stepX > newX) {
                newX = this.cameraX - stepX;
            } else {
                cameraCatchUp = false;
            }
        }
        // Vertical motion is always rate limited, moving down only when offsetY is set and up only
        // otherwise.
        int stepY = (70 + velY) * deltaTime;
        if (offsetY != 0) {
            if (this.cameraY + stepY < newY) {
                newY = this.cameraY + stepY;
            }
        } else if (this.cameraY - stepY > newY) {
            newY = this.cameraY - stepY;
        }

        this.clampCameraY(newY);
        this.clampCameraX(newX);
        this.lastFacing = facing;
    }

    private final void createProjectile(int x, int y, int direction, int speed, int entityIndex, int team) {
        // Before adding, shots past the right side of the view or at negative x are pruned.
        for (int i = this.projectiles.size() - 1; i >= 0; i--) {
            Projectile projectile = (Projectile) this.projectiles.elementAt(i);

            if (projectile.getX() - this.getCameraX() > Toolkit.screenWidth || projectile.getX() < 0) {
                this.projectiles.removeElementAt(i);
            }
        }

        int frameWidth = board.getFrameWidth(entityIndex);
        int startX;
        // The shot starts half the shooter's frame width ahead in its direction; the level picks
        // the sprite, and otherwise team 0 gets a different one from every other team.
        if (direction == 1) {
            startX = x - (frameWidth >> 1);
        } else {
            startX = x + (frameWidth >> 1);
        }
        Animation animation;
        if (Toolkit.savedLevel == 5) {
            animation = new Animation(board.explosionSprites[4]);
        } else if (Toolkit.savedLevel == 8) {
            animation = new Animation(board.explosionSprites[5]);
        } else if (team == 0) {
            animation = new Animation(board.explosionSprites[2]);
        } else {
            animation = new Animation(board.explosionSprites[1]);
        }
        animation.restart();

        Projectile projectile = new Projectile(startX, y, direction, speed, animation, team);
        this.projectiles.addElement(projectile);
    }

    public final void finish() {
        this.status = 1;
    }

    /**
     * Picks an entity kind by level, loads its sheet and the path file for every chunk, and builds
     * defaults for chunks without data. It then shrinks entities to the spawn pool. Any exception
     * gives null, which turns waypoint updates off.
     */
    private final PathSegment[][] loadWaypoints() {
        Animation[] entitySprites = null;
        int entityKind = -1;
        PathSegment[][] segments;
        try {
            switch (Toolkit.savedLevel) {
                case 3:
                    entityKind = 6;
                    break;
                case 4:
                case 7:
                    entityKind = 7;
                    break;
                case 6:
                    entityKind = 10;
                    break;
                default:
                    break;
            }
            if (entityKind == 6) {
                entitySprites = Toolkit.loadAnimations("entities_robot_scooter");
            } else if (entityKind == 7) {
                entitySprites = Toolkit.loadAnimations("asteroids");
            } else if (entityKind == 10) {
                entitySprites = Toolkit.loadAnimations("entities_sound_waves");
            }
            segments = PathSegment.loadPaths("/generator" + Toolkit.savedLevel + ".txt", mapWidthUnits / CHUNK_WIDTH + 1);
            for (int i = segments.length - 1; i >= 0; --i) {
                if (segments[i] == null) {
                    segments[i] = PathSegment.buildPaths(entityKind, Toolkit.savedLevel, i * 3);
                }
            }
            this.initWaypointChunks();
            for (int i = this.entities.length - 1; i >= 0; i--) {
                if (i != playerIndex) {
                    this.entities[i].sprites = entitySprites;
                }
            }
        } catch (Exception ex) {
            segments = null;
        }
        if (segments != null) {
            this.collisionsEnabled = true;
        }
        return segments;
    }

    // keeps the player plus two reusable entities for waypoint spawning
    private final void initWaypointChunks() {
        // Slot 0 keeps the player, and the two other slots start disabled at the origin as kind 6,
        // ready for spawnWaypointEntity to reuse.
        Entity[] chunkEntities = new Entity[3];
        chunkEntities[0] = this.entities[playerIndex];

        for (int i = 1; i < chunkEntities.length; i++) {
            chunkEntities[i] = new Entity(0, 0, 6, this, i);
            chunkEntities[i].setEnabled(false);
        }

        this.entities = chunkEntities;
        this.waypointIndex = new int[mapWidthUnits / CHUNK_WIDTH + 1];
        playerIndex = 0;
    }

    private final int currentChunk() {
        return this.entities[playerIndex].getCenterX() / CHUNK_WIDTH;
    }

    // aims the segment at the player's predicted position
    private final void computeWaypointVelocity(PathSegment segment) {
        int vx, vy, delay;
        if ((delay = 2000 / Math.max(currentChunk(), 1)) < 1500) {
            delay = 1500;
        }

        vx = this.entities[playerIndex].posX + ((this.entities[playerIndex].velX >> 7) * delay);
        vy = this.entities[playerIndex].posY + ((this.entities[playerIndex].velY >> 7) * delay);
        int startX = this.cameraX + (segment.offsetX << 9);
        int startY = this.cameraY + (segment.offsetY << 9);
        segment.velocityX = (vx - startX) / delay;
        segment.velocityY = (vy - startY) / delay;
        segment.velocityX <<= 7;
        segment.velocityY <<= 7;
    }

    /**
     * Reuses the first pool slot in state 7 or 8, never slot 0. If none is free, this segment is
     * skipped, although updateWaypoints still moves on to the next one.
     */
    private final void spawnWaypointEntity(int chunk, int index) {
        int entityIndex = 0;
        for (int i = 0; i < this.entities.length && entityIndex == 0; i++) {
            int entityState;
            if ((entityState = this.entities[i].getState()) == 8 || entityState == 7) {
                entityIndex = i;
            }
        }

        if (entityIndex > 0) {
            PathSegment segment = this.waypoints[chunk][index];
            this.entities[entityIndex].place(this.cameraX + (segment.offsetX << 9), this.cameraY + (segment.offsetY << 9), segment.kind, entityIndex);

            // A velocity of -1 asks for aiming at the player; the computed value is stored in the
            // segment and kept for any later use.
            if (segment.velocityX == -1 || segment.velocityY == -1) {
                this.computeWaypointVelocity(segment);
            }

            this.entities[entityIndex].addVelocity(segment.velocityX, segment.velocityY);

            this.entities[entityIndex].setEnabled(true);
        }
    }

    /**
     * Returns the index of a live entity of kind 2, 3, 12, 13 or 14 within one frame height
     * vertically. It must be within the two frame widths ahead of the player, or one cell on the
     * other side. Among those, the one with the smallest deltaX wins; -1 means none.
     */
    public final int findTargetEntity() {
        Entity player = this.entities[playerIndex];
        int nearest = -1, nearestX = 0;
        for (int i = this.entities.length - 1; i >= 0; --i) {
            Entity target;
            if (i != playerIndex && (target = this.entities[i]).getState() != 8 && target.getState() != 7 && target.getState() != 6
                    && (target.getKind() == 2 || target.getKind() == 13 || target.getKind() == 12 || target.getKind() == 3 || target.getKind() == 14)) {
                boolean closeVertically = target.getDeltaY() < board.getFrameHeight(playerIndex);
                boolean canTravel;
                if (player.getFacing() == 2 && target.getDeltaX() <= 0) {
                    canTravel = board.getFrameWidth(playerIndex) + board.getFrameWidth(i) > -target.getDeltaX();
                } else if (player.getFacing() == 1 && target.getDeltaX() >= 0) {
                    canTravel = board.getFrameWidth(playerIndex) + board.getFrameWidth(i) > target.getDeltaX();
                } else {
                    canTravel = Toolkit.abs(target.getDeltaX()) <= CellSize.cellWidth;
                }
                if (canTravel && closeVertically) {
                    if (nearest == -1) {
                        nearest = i;
                        nearestX = target.getDeltaX();
                    } else if (nearestX > target.getDeltaX()) {
                        nearest = i;
                        nearestX = target.getDeltaX();
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Activates every non-player entity in state 17.
     */
    public final void wakeEntities() {
        for (int i = this.entities.length - 1; i >= 0; --i) {
            if (i != playerIndex && this.entities[i].getState() == 17) {
                this.entities[i].activate();
            }
        }
    }

    private final void updateWaypoints(int delta) {
        if (this.waypoints == null) {
            return;
        }
        // The chunk comes from the player's centre. When the running timer passes the next
        // segment's delay, that segment spawns and the timer restarts, e.g. a delay of 800 with 50
        // ms frames spawns on the 17th frame; a used-up chunk spawns nothing more.
        this.waypointTimer += delta;
        int i = this.entities[playerIndex].getCenterX() / CHUNK_WIDTH;

        if (this.waypointIndex[i] < this.waypoints[i].length) {
            int delay = this.waypoints[i][this.waypointIndex[i]].delay;
            if (this.waypointTimer > delay) {
                this.waypointTimer = 0;
                this.spawnWaypointEntity(i, this.waypointIndex[i]);
                this.waypointIndex[i]++;
            }
        }
    }
}
