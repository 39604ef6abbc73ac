/*
 * Loads the images and scroll layers for the current level, then draws each game frame in a fixed
 * order: sky, far and parallax layers, backdrop, shadow, mid and overlay layers, static map tiles,
 * entities, projectiles, front effect layers and finally the HUD. It also draws the logo, loading
 * bar, dialog boxes, pause-menu pages and the briefing shell screen. updateCamera copies the
 * camera and each entity's position into fields that the paint methods then read, and frame sizes
 * read from the atlases feed layoutEntities. session must be assigned, and setBuffer and
 * loadLevelAssets called, before drawFrame can draw anything. The ready flag gates drawing, and
 * unloadLevelAssets clears it first.
 */
package main;

import common.Animation;
import common.CellSize;
import common.DirectionalSprite;
import common.ScrollLayer;
import common.BaseSprite;
import common.Toolkit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LevelRenderer {
    /**
     * Enemy-atlas frame drawn for kind 2 when that kind has no animation; it also supplies kind
     * 2's pivot and width. The constructor replaces the initial 13 with 7.
     */
    private static int spriteIndexA = 13;
    /**
     * Enemy-atlas frame drawn for kind 3 when it has no animation; the constructor replaces the
     * initial 10 with 5.
     */
    private static int spriteIndexB = 10;
    private static final int dialogX = CellSize.cellWidth >> 1;
    private static final int dialogY = CellSize.cellHeight;
    /**
     * Dialog text width is thirteen half-cells, e.g. 104 for a 16-pixel cell; paginateDialogText
     * overrides it for 11- and 21-pixel cells.
     */
    private static int textWidth = (CellSize.cellWidth * 13) / 2;
    /**
     * Dialog text height is 60/16 of a cell width, so 60 for a 16-pixel cell; the constructor
     * raises it to at least three small-font lines.
     */
    private static int textHeight = ((60 * CellSize.cellWidth) >> 4);
    /**
     * Text origin in sixteenths of a cell width: with a 16-pixel cell, x is 66 and y is 18.
     * drawDialogText shifts the text and its box 16 pixels left of this x.
     */
    private static int textX = (66 * CellSize.cellWidth) >> 4;
    private static int textY = (18 * CellSize.cellWidth) >> 4;
    /**
     * Icon value meaning no static-atlas icon; drawBar then uses half a cell as the bar height and
     * draws no icon.
     */
    private static int noIcon = -1;
    public static final int tileSize = CellSize.cellWidth;
    public static final int cellWidth = CellSize.cellWidth;
    public static final int cellHeight = CellSize.cellHeight;
    /**
     * Far and parallax layers move by camera * scaleX / 8, so 8 tracks the camera exactly and 4
     * moves them at half speed; scaleY does the same vertically.
     */
    public static int scaleX;
    /**
     * Divisor for the two fx layer offsets, which move by camera * 8 / mapWidth; it must be
     * nonzero whenever an fx layer exists, or the division throws.
     */
    public static int mapWidth;
    public static int scaleY;
    public static int mapHeight;
    /**
     * Passed unchanged to every ScrollLayer that loadLevelAssets builds.
     */
    public static int tileOffset = 120;
    /**
     * Entity-atlas frame indexes for kind 0, read by pickFallbackFrame, getFrameSize,
     * getFrameWidth and getFrameHeight. The array is static, so each constructor call replaces the
     * one shared by every instance.
     */
    public static byte[] bettyFrames;
    /**
     * Must be set before loadLevelAssets or drawFrame runs: map layers, entities, projectiles,
     * dialog data and HUD counters are all read through session.game.
     */
    public LevelController session;
    private GameFlow game;
    private DirectionalSprite backgroundImage;
    private DirectionalSprite logoImage;
    private DirectionalSprite loadingImage;
    private DirectionalSprite entityAtlas;
    private DirectionalSprite enemyAtlas;
    private DirectionalSprite tileAtlas;
    private DirectionalSprite shellBackImage;
    private DirectionalSprite shellDegillImage;
    private DirectionalSprite envAtlas;
    private DirectionalSprite explosionAtlas;
    private DirectionalSprite staticAtlas;
    private DirectionalSprite skyImage;
    public DirectionalSprite dialogImage;
    private Animation[] shellSprites;
    private Animation[] staticSprites;
    private ScrollLayer midLayer;
    private ScrollLayer farLayer;
    private ScrollLayer fxLayerA;
    private ScrollLayer backdropLayer;
    private ScrollLayer overlayLayer;
    private ScrollLayer parallaxLayer;
    private ScrollLayer fxLayerB;
    private ScrollLayer shadowLayer;
    /**
     * Set true only as the last step of loadLevelAssets and cleared first in unloadLevelAssets;
     * drawFrame draws nothing while it is false.
     */
    private boolean ready;
    /**
     * True between onShow and onHide; drawSplash returns false without drawing while it is false.
     */
    public boolean shellActive;
    /**
     * Animation index and state each entity had on the previous paintEntities pass, indexed like
     * the entity array; a change in either restarts the animation. setBuffer sizes these arrays.
     */
    private int[] prevFrames;
    private int[] prevStates;
    /**
     * Copied from the game each frame by updateCamera; every world-to-screen conversion subtracts
     * cameraX and cameraY.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Entity positions snapshotted by updateCamera at the start of a frame, so that all drawing in
     * that frame uses one consistent set of coordinates.
     */
    private int[] entityX;
    private int[] entityY;
    public Animation[] explosionSprites;
    public Animation[] envSprites;
    public int pageIndex;
    public int pageCount;
    public boolean flashing = false;
    /**
     * Ring buffer of five past world positions for the kind 8 trail; trailHead is the next slot to
     * write and trailTimer holds milliseconds not yet spent.
     */
    private int[][] trailPoints = new int[5][2];
    private int trailHead;
    private int trailTimer;
    /**
     * Milliseconds the splash animation has played while flashing; once it passes 2500 the
     * animation stops on frame 0.
     */
    int textTimer = 0;
    /**
     * Once true, drawLoadingBar redraws only the progress bar instead of the whole loading screen.
     */
    public boolean loadingDrawn = false;
    /**
     * Screen width less a margin of width/16 + 2 on each side: for a 240-pixel screen, 240 - 2 *
     * 17 = 206.
     */
    public int panelWidth = Toolkit.screenWidth - ((Toolkit.screenWidth / 16) + 2) * 2;

    public LevelRenderer(GameFlow game) {
        this.game = game;
        this.ready = false;
        bettyFrames = new byte[6];
        // Keeps at least three small-font lines: with a 14-pixel font, max(42, 60) stays 60.
        textHeight = Math.max(this.game.smallFont.getHeight() * 3, textHeight);
        spriteIndexA = 7;
        spriteIndexB = 5;
        // These values are frame numbers in the entity atlas, not animation indexes; slot 4 serves
        // states 1 and 9, slot 2 states 12 and 13, slot 5 state 0, slot 0 state 4.
        bettyFrames[0] = 18;
        bettyFrames[1] = 6;
        bettyFrames[2] = 23;
        bettyFrames[3] = 20;
        bettyFrames[4] = 8;
        bettyFrames[5] = 0;
    }

    /**
     * Draws the visible part of map layer 6 from the static atlas. Each map code is mapped to an
     * index into staticSprites, whose animation supplies the atlas frame to draw.
     */
    private final void paintTiles(Graphics g) {
        if (this.staticAtlas == null) {
            return;
        }
        int row;
        // Visible cell range, e.g. cameraX 37 with 16-pixel cells and a 176-pixel screen gives
        // columns 2 to 13.
        int firstCol = (this.cameraX / CellSize.cellWidth);
        int lastCol = (firstCol + Toolkit.screenWidth / CellSize.cellWidth);
        int firstRow = (this.cameraY / CellSize.cellHeight);
        int lastRow = (firstRow + Toolkit.screenHeight / CellSize.cellHeight);
        // Both bounds are inclusive, so one extra row and column are drawn to cover cells cut off
        // at the screen edge.
        for (row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = this.session.game.tileLayers[6].getTile(row, col);
                // By default a code selects animation code - 1; the chain below replaces that
                // index for codes 8 to 18 and 20.
                int frame = tile - 1;
                // Codes 0, 7 and 19 are not drawn; some codes map to a different frame of the static atlas
                if (tile != 0 && tile != 7 && tile != 19) {
                    // The direction is reset for every tile because code 10 switches it to 4, and
                    // the next tile would otherwise keep that direction.
                    this.staticAtlas.setDirection(0);
                    if (tile == 8) {
                        frame = 15;
                    } else if (tile == 9) {
                        frame = 16;
                    } else if (tile == 10) {
                        frame = 16;
                        this.staticAtlas.setDirection(4);
                    } else if (tile == 13) {
                        frame = 14;
                    } else if (tile == 14) {
                        frame = 13;
                    } else if (tile == 11) {
                        frame = 7;
                    } else if (tile == 12) {
                        frame = 8;
                    } else if (tile == 15) {
                        frame = 9;
                    } else if (tile == 16) {
                        frame = 10;
                    } else if (tile == 17) {
                        frame = 11;
                    } else if (tile == 18) {
                        frame = 12;
                    } else if (tile == 20) {
                        frame = 17;
                    }
                    // The animation's current frame is drawn, so animated map tiles advance as
                    // updateAnimations updates staticSprites.
                    this.staticAtlas.drawFrame(g, -this.cameraX + col * CellSize.cellWidth, -this.cameraY + row * CellSize.cellHeight, this.staticSprites[frame].frame(), true);
                }
            }
        }
    }

    /**
     * Draws every visible entity from the atlas matching its kind or state, using an animation
     * when pickAnimationFrame returns one and a static frame otherwise, with the kind 8 trail and
     * any explosion overlay on top.
     */
    private final void paintEntities(Graphics g, int ms) {
        int x = 0;
        Entity entity = null;
        int y = 0;
        DirectionalSprite directionalSprite = null;
        Entity[] entities;
        if ((entities = this.session.game.entities) == null || this.entityAtlas == null || this.enemyAtlas == null)
            return;
        if (this.explosionAtlas == null)
            return;
        // Walks the array from its last index down, so lower-indexed entities are painted later
        // and appear on top.
        for (int j = entities.length - 1; j >= 0; j--) {
            if ((entity = entities[j]) != null) {
                int facing;
                int state;
                // Kind 0 entities are clamped or pinned vertically here, before their snapshot
                // positions are read for drawing.
                if (entity.getKind() == 0 && entity.getState() == 16)
                    entity.posY = this.session.game.targetY;
                if (entity.getKind() == 0 && (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) && entity.posY > this.session.game.limitY)
                    entity.posY = this.session.game.limitY;
                // Uses the positions snapshotted by updateCamera, not the entity's live position.
                x = this.entityX[j] - this.cameraX;
                y = this.entityY[j] - this.cameraY;
                // Skips entities fully off screen; y is treated as the bottom edge, so the frame
                // height is subtracted before it is compared with the screen height.
                if (x + getFrameWidth(j) < 0 || x > Toolkit.screenWidth + CellSize.cellWidth || y < 0 || y - getFrameHeight(j) > Toolkit.screenHeight)
                    continue;
                int kind = entity.getKind();
                // State 7 entities are not drawn at all, and their prevFrames and prevStates
                // entries are left unchanged.
                if ((state = entity.getState()) == 7)
                    continue;
                facing = entity.getFacing();
                // State 6 overrides kind and draws from the explosion atlas.
                if (state != 6) {
                    if (kind == 0 || kind == 5 || kind == 8 || kind == 4 || kind == 1) {
                        directionalSprite = this.entityAtlas;
                    } else if (kind == 2 || kind == 3 || kind == 6 || kind == 7 || kind == 9 || kind == 10 || kind == 12 || kind == 13 || kind == 11) {
                        directionalSprite = this.enemyAtlas;
                    } else if (kind == 14 || kind == 15) {
                        directionalSprite = this.envAtlas;
                    }
                } else {
                    directionalSprite = this.explosionAtlas;
                }
                // Facing 1 selects direction 4 on whichever atlas was chosen; any other facing
                // selects 0.
                if (facing == 1) {
                    directionalSprite.setDirection(4);
                } else {
                    directionalSprite.setDirection(0);
                }
                int animationIndex;
                // The explosion atlas uses explosionSprites slot 8 for kind 9 and slot 0 for
                // others; these are the two slots updateAnimations advances.
                if (directionalSprite != this.explosionAtlas) {
                    animationIndex = pickAnimationFrame(entity, kind, state);
                } else if (kind == 9) {
                    animationIndex = 8;
                } else {
                    animationIndex = 0;
                }
                // The trail is drawn before the entity, so the entity's frame covers the newest
                // trail point.
                if (kind == 8)
                    paintTrail(g, ms, this.entityX[j], this.entityY[j], state);
                if (animationIndex != -1) {
                    Animation animation;
                    if (directionalSprite == this.explosionAtlas) {
                        animation = this.explosionSprites[animationIndex];
                    } else {
                        animation = entity.sprites[animationIndex];
                    }
                    // An animation restarts only when its index or the entity state differs from
                    // the last pass, so a continuing animation keeps its progress across frames.
                    if (this.prevFrames[j] != animationIndex || this.prevStates[j] != state)
                        animation.restart();
                    directionalSprite.drawFrame(g, x, y, animation.frame(), true);
                    // The entity is notified each frame its animation reports finished, not only
                    // on the first such frame.
                    if (animation.isFinished())
                        entity.onAnimationEnd();
                    entity.lastFrame = animationIndex;
                } else if (kind != 15) {
                    directionalSprite.drawFrame(g, x, y, pickFallbackFrame(entity, kind, state), true);
                }
                // The overlay plays once when overlayPending is set, or while state 17 lasts and
                // its animation is unfinished; it restarts on entering the state or on a new
                // request.
                if (entity.overlayPending || (state == 17 && this.explosionAtlas != null && directionalSprite != null && !entity.overlay.isFinished())) {
                    Animation animation = entity.overlay;
                    if (this.prevStates[j] != state || entity.overlayPending) {
                        animation.restart();
                        entity.overlayPending = false;
                    }
                    if (!animation.isFinished())
                        if (animationIndex != -1) {
                            this.explosionAtlas.drawFrame(g, x, y, animation.frame(), true);
                        } else {
                            this.explosionAtlas.drawFrame(g, x, y, animation.frame(), true);
                        }
                }
                // Recorded for every drawn entity, including those with index -1, so that the next
                // animation change is detected.
                this.prevFrames[j] = animationIndex;
                this.prevStates[j] = state;
            }
        }
    }

    /**
     * Fills each entity's draw box (pivot, width, height) from atlas frame sizes and then adjusts
     * the box for some kinds. It reads frames by index through session.game.entities, so the
     * passed array must line up with that array and have no null entries.
     */
    public final void layoutEntities(Entity[] entities) {
        int i;
        if (entities == null)
            return;
        for (i = 0; i < entities.length; i++) {
            Entity entity = entities[i];
            int width = getFrameWidth(i);
            int height = getFrameHeight(i);
            int[] pivot;
            // The pivot becomes the box offset; the kinds below replace it where their box differs
            // from the frame.
            entity.drawX = (pivot = getFrameSize(i))[0];
            entity.drawY = pivot[1];
            entity.drawHeight = height;
            entity.drawWidth = width;
            // Kind 15 gets a fixed 13-pixel width anchored at x 0.
            if (entity.getKind() == 15) {
                entity.drawWidth = 13;
                entity.drawX = 0;
                continue;
            }
            // Kinds 9 and 11 span the full screen height in a 30-pixel-wide column.
            if (entity.getKind() == 11 || entity.getKind() == 9) {
                entity.drawHeight = Toolkit.screenHeight;
                entity.drawWidth = 30;
                continue;
            }
            // Kind 10's box is four frame widths by three heights, centred on the pivot: a 20x16
            // frame gives an 80x48 box offset by 40 and 24.
            if (entity.getKind() == 10) {
                entity.drawX = width << 1;
                entity.drawY = (height * 3) >> 1;
                entity.drawWidth = width << 2;
                entity.drawHeight = height * 3;
                continue;
            }
            if (entity.getKind() == 7) {
                // (height * 2) / 2 equals height, so the offset is one frame height for a box two
                // frames tall.
                entity.drawY = (height * 2) / 2;
                entity.drawHeight = height * 2;
                continue;
            }
            // Kind 6 with a positive counter uses a box of 5/8 of the frame, centred: a 32x32
            // frame gives a 20x20 box offset by 10.
            if (entity.getKind() == 6 && entity.counter > 0) {
                entity.drawX = (width * 5) >> 4;
                entity.drawY = (height * 5) >> 4;
                entity.drawWidth = (width * 5) >> 3;
                entity.drawHeight = (height * 5) >> 3;
            }
        }
    }

    /**
     * Draws and updates the five-point trail behind a kind 8 entity; state 14 wipes every stored
     * point to the origin instead of drawing.
     */
    private final void paintTrail(Graphics g, int ms, int x, int y, int state) {
        int j;
        if (state == 14) {
            for (j = this.trailPoints.length - 1; j >= 0; j--) {
                this.trailPoints[j][0] = 0;
                this.trailPoints[j][1] = 0;
            }
            return;
        }
        // Draw the stored trail points, then record a new one once enough time has accumulated
        int point = this.trailHead - 1;
        // Trail atlas frames 1, 2, 3, 3, 3, from the newest stored point back to the oldest.
        int frame = 1;
        // Visits all five slots, starting two behind trailHead: with trailHead 3 the order is 1,
        // 0, 4, 3, 2.
        for (j = 0; j < 5; j++) {
            if (point > 0) {
                point--;
            } else {
                point = 4;
            }
            this.entityAtlas.drawFrame(g, this.trailPoints[point][0] - this.cameraX, this.trailPoints[point][1] - this.cameraY, frame, true);
            if (frame < 3)
                frame++;
        }
        // At most one point is stored per call, and the remainder over 200 ms is carried over; 250
        // ms stores one point and leaves 50.
        this.trailTimer += ms;
        if (this.trailTimer < 200)
            return;
        this.trailTimer -= 200;
        this.trailPoints[this.trailHead][0] = x;
        this.trailPoints[this.trailHead++][1] = y;
        if (this.trailHead >= this.trailPoints.length)
            this.trailHead = 0;
    }

    /**
     * Maps kind and state, or a kind's velocity sign or counter, to an index into entity.sprites.
     * It returns -1 when nothing matches, and paintEntities then uses pickFallbackFrame.
     */
    private final int pickAnimationFrame(Entity entity, int kind, int state) {
        int index = -1;
        if (kind == 0) {
            if (state == 0) {
                index = 0;
            } else if (state == 9) {
                // State 9 uses animation 1 while hitCount is below 2 and animation 7 after that.
                if (entity.hitCount < 2) {
                    index = 1;
                } else {
                    index = 7;
                }
            } else if (state == 2) {
                index = 5;
            } else if (state == 5) {
                index = 3;
            } else if (state == 12) {
                index = 6;
            } else if (state == 13) {
                index = 7;
            } else if (state == 18) {
                index = 8;
            } else if (state == 23) {
                index = 2;
            } else if (state == 24) {
                index = 3;
            } else if (state == 25) {
                index = 4;
            } else if (state == 27) {
                index = 9;
            } else if (state == 28) {
                index = 10;
            } else if (state == 26) {
                index = 11;
            }
        } else if (kind == 1) {
            // Kinds 1, 5 and 10 choose the animation by the sign of velocity; zero selects 0.
            if (entity.velocity == 0) {
                index = 0;
            } else if (entity.velocity < 0) {
                index = 1;
            } else {
                index = 2;
            }
        } else if (kind == 5) {
            if (state == 2) {
                index = 0;
            } else if (state == 14) {
                index = 2;
            } else {
                int velocity = 0;
                if ((velocity = entity.velocity) != 0) {
                    if (velocity > 0) {
                        index = 2;
                    } else {
                        index = 1;
                    }
                } else {
                    index = 0;
                }
            }
        } else if (kind == 9 || kind == 11) {
            // On saved level 5, kinds 9 and 11 always use animation 0; elsewhere state 30 selects
            // 1.
            if (Toolkit.savedLevel == 5) {
                index = 0;
            } else if (state == 30) {
                index = 1;
            } else {
                index = 0;
            }
        } else if (kind == 10) {
            if (entity.velocity == 0) {
                index = 0;
            } else if (entity.velocity > 0) {
                index = 2;
            } else {
                index = 1;
            }
        } else if (kind == 4) {
            // Kind 4 with zero velocity returns -1 and is drawn from atlas frame 0 by the
            // fallback.
            if (entity.velocity < 0) {
                index = 1;
            } else if (entity.velocity > 0) {
                index = 2;
            }
        } else if (kind == 12 || kind == 13) {
            index = 0;
        } else if (kind == 15) {
            // Kind 15 animates only in state 19; in any other state it is not drawn.
            if (state == 19) {
                index = 0;
            } else {
                index = -1;
            }
        } else if (kind == 2) {
            // Kind 2 returns -1 outside states 2 and 6 while charge is 0, and so shows its static
            // frame spriteIndexA.
            if (state == 2) {
                index = 1;
            } else if (state == 6) {
                index = 0;
            } else if (entity.charge != 0) {
                index = 0;
            }
        } else if (kind == 3) {
            if (state == 2)
                index = 2;
        } else if (kind == 6) {
            // Kinds 6 and 7 use the counter directly as the animation index, so it must stay
            // within entity.sprites.
            if (entity.counter > 0) {
                index = entity.counter;
            } else {
                index = 0;
            }
        } else if (kind == 7) {
            index = entity.counter;
        }
        return index;
    }

    /**
     * Gives an atlas frame number, not an animation index, for an entity with no animation; any
     * unlisted kind or kind 0 state gets frame 0.
     */
    private final int pickFallbackFrame(Entity entity, int kind, int state) {
        if (kind == 2)
            return spriteIndexA;
        if (kind == 3)
            return spriteIndexB;
        if (kind == 8)
            return 0;
        if (kind == 4)
            return 0;
        if (kind == 14)
            return 0;
        if (kind == 0) {
            if (state == 4)
                return bettyFrames[0];
            if (state == 1)
                return bettyFrames[4];
            if (state == 11)
                return bettyFrames[1];
            if (state == 16 || state == 17)
                return bettyFrames[3];
        }
        return 0;
    }

    /**
     * Draws every projectile except kind 2 from the explosion atlas, advancing its animation by ms
     * and expiring it when the animation finishes.
     */
    private final void paintProjectiles(Graphics g, int ms) {
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        // Iterates from the last element down, so removals done by expire do not shift elements
        // still to be visited.
        for (int i = this.session.game.projectiles.size() - 1; i >= 0; i--) {
            Projectile projectile;
            if ((projectile = (Projectile) this.session.game.projectiles.elementAt(i)) == null || projectile.kind == 2)
                continue;
            projectile.animation.update(ms);
            // Phase 2 draws with direction 0 and every other phase with direction 4.
            if (projectile.getPhase() == 2) {
                this.explosionAtlas.setDirection(0);
            } else {
                this.explosionAtlas.setDirection(4);
            }
            this.explosionAtlas.drawFrame(g, projectile.getX() - this.cameraX, projectile.getY() - this.cameraY, projectile.animation.frame(), true);
            if (projectile.animation.isFinished())
                projectile.expire();
        }
    }

    /**
     * Takes the camera position from the game, snapshots each entity's position, then offsets each
     * scroll layer by the camera scaled to that layer's speed.
     */
    private final void updateCamera() {
        this.cameraX = this.session.game.getCameraX();
        this.cameraY = this.session.game.getCameraY();
        // Null slots keep whatever position they last had.
        for (int i = this.session.game.entities.length - 1; i >= 0; i--) {
            if (this.session.game.entities[i] != null) {
                this.entityX[i] = this.session.game.entities[i].getX();
                this.entityY[i] = this.session.game.entities[i].getY();
            }
        }
        if (this.backdropLayer != null)
            this.backdropLayer.setOffset(-this.cameraX, -this.cameraY);
        if (this.farLayer != null) {
            // Example: cameraX 100 with scaleX 4 gives an offset of -(400 >> 3) = -50, so the
            // layer scrolls at half speed.
            this.farLayer.setOffset(-((this.cameraX * scaleX) >> 3), -((this.cameraY * scaleY) >> 3));
        }
        if (this.parallaxLayer != null) {
            this.parallaxLayer.setOffset(-((this.cameraX * scaleX) >> 3), -((this.cameraY * scaleY) >> 3));
        }
        if (this.fxLayerA != null) {
            // Example: cameraX 400 and mapWidth 160 give -(3200 / 160) = -20.
            this.fxLayerA.setOffset(-(this.cameraX << 3) / mapWidth, -(this.cameraY << 3) / mapHeight);
        }
        if (this.fxLayerB != null) {
            this.fxLayerB.setOffset(-(this.cameraX << 3) / mapWidth, -(this.cameraY << 3) / mapHeight);
        }
        if (this.shadowLayer != null) {
            this.shadowLayer.setOffset(-this.cameraX, -this.cameraY);
        }
        // The clamp to zero runs after the backdrop, far, parallax, fx and shadow offsets are set,
        // so only the mid and overlay layers and the later paint calls see the clamped value.
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.midLayer != null)
            this.midLayer.setOffset(-this.cameraX, -this.cameraY);
        if (this.overlayLayer != null)
            this.overlayLayer.setOffset(-this.cameraX, -this.cameraY);
    }

    /**
     * Advances every entity, explosion slots 0 and 8, and all static-tile animations by ms; every
     * entity slot must be non-null here.
     */
    private final void updateAnimations(int ms) {
        for (int i = this.session.game.entities.length - 1; i >= 0; i--) {
            this.session.game.entities[i].advance(ms);
        }
        // Slots 0 and 8 are the only explosion animations paintEntities selects, so they advance
        // once per frame here.
        this.explosionSprites[0].update(ms);
        this.explosionSprites[8].update(ms);
        for (int j = this.staticSprites.length - 1; j >= 0; j--) {
            this.staticSprites[j].update(ms);
        }
    }

    /**
     * Several levels share a tile set: levels 1 and 2 use set 1, levels 3 to 5 set 2, 6 and 7 set
     * 3, and 8 set 4. Any other level number is used as the set number, so level 9 gives
     * game_tiles_set_9.png.
     */
    private final String tilesSetFileName(int level) {
        int set = level;
        StringBuffer stringBuffer = new StringBuffer();
        switch (level) {
            case 4:
                set = 2;
                break;
            case 1:
            case 2:
                set = 1;
                break;
            case 3:
                set = 2;
                break;
            case 5:
                set = 2;
                break;
            case 6:
                set = 3;
                break;
            case 7:
                set = 3;
                break;
            case 8:
                set = 4;
                break;
        }
        stringBuffer.append("game_tiles_set_");
        stringBuffer.append(set);
        stringBuffer.append(".png");
        return stringBuffer.toString();
    }

    /**
     * Prepares the shell screen that drawSplash shows. The level 8 case entered from state 26
     * loads only the winner background, with no animated sprite.
     */
    public final void onShow() {
        // drawSplash tests the same pair against game.state rather than prevState before it
        // touches the sprites that this branch leaves unloaded.
        if (Toolkit.savedLevel == 8 && this.game.prevState == 26) {
            this.shellBackImage = new DirectionalSprite("shell_winner.png", 0);
        } else {
            this.shellBackImage = new DirectionalSprite("shell_brief_back.png", 0);
            this.shellDegillImage = Toolkit.loadSprite("shell_brief_degill");
            this.shellSprites = Toolkit.loadAnimations("shell_brief_degill");
            this.shellSprites[0].restart();
        }
        this.shellActive = true;
    }

    /**
     * Drops the shell images and the paginated text pages, so drawSplash stops drawing until
     * onShow runs again.
     */
    public final void onHide() {
        this.shellActive = false;
        this.shellBackImage = null;
        this.shellDegillImage = null;
        this.shellSprites = null;
        Toolkit.clearPages();
    }

    /**
     * Maps levels to background sets 1 to 3; any level not listed keeps set 1.
     */
    private final String backSetFileName(int level) {
        byte set = 1;
        switch (level) {
            case 1:
            case 2:
            case 4:
            case 5:
                set = 1;
                break;
            case 3:
            case 6:
            case 7:
                set = 2;
                break;
            case 8:
                set = 3;
                break;
        }
        return "game_back_set_" + set + ".png";
    }

    /**
     * Sprite sheet base name for the player character of each level; levels outside 1 to 8 give
     * null.
     */
    public final String characterSheetName(int level) {
        String name = null;
        switch (level) {
            case 1:
            case 2:
            case 5:
            case 8:
                name = "entities_betty";
                break;
            case 3:
                name = "entities_x5";
                break;
            case 4:
                name = "entities_betty_scooter";
                break;
            case 6:
                name = "entities_ship";
                break;
            case 7:
                name = "entities_sparky";
                break;
        }
        return name;
    }

    /**
     * Sprite sheet base name for each level's enemies; levels 4 and 7 share one sheet, and other
     * levels give null.
     */
    public final String entitySheetName(int level) {
        String name = null;
        switch (level) {
            case 1:
            case 2:
                name = "entities_robot_platform";
                break;
            case 3:
                name = "entities_robot_scooter";
                break;
            case 5:
                name = "entities_drill";
                break;
            case 6:
                name = "entities_sound_waves";
                break;
            case 4:
            case 7:
                name = "asteroids";
                break;
            case 8:
                name = "entities_dragon";
                break;
        }
        return name;
    }

    /**
     * Loads every atlas and scroll layer for Toolkit.savedLevel, reporting progress from 55 to 90,
     * and sets ready last. session.game must already hold its tile layers and entities, since
     * layers are built from them and entity boxes are measured from the loaded atlases.
     */
    public final void loadLevelAssets() {
        this.staticAtlas = Toolkit.loadSprite("entities_static");
        this.skyImage = new DirectionalSprite(backSetFileName(Toolkit.savedLevel), 0);
        this.dialogImage = Toolkit.loadSprite("dialog_gui");
        this.entityAtlas = Toolkit.loadSprite(characterSheetName(Toolkit.savedLevel));
        this.tileAtlas = new DirectionalSprite(tilesSetFileName(Toolkit.savedLevel), 241);
        this.tileAtlas.mirrored = true;
        this.game.setLoadingProgress(55);
        // Collections run between large allocations, after each image or layer is created.
        System.gc();
        // Cell ids start at 1 and run row by row: a 128x64 image with 16-pixel cells gives 32
        // cells numbered 1 to 32.
        int j = 1;
        int width = this.tileAtlas.image.getWidth();
        int height = this.tileAtlas.image.getHeight();
        // Split the tile set image into cells of one map tile each
        for (int i = 0; i < height / CellSize.cellHeight; i++) {
            for (int m = 0; m < width / CellSize.cellWidth; m++) {
                this.tileAtlas.frames.addCell(m * CellSize.cellWidth, i * CellSize.cellHeight, CellSize.cellWidth, CellSize.cellHeight, j++);
            }
        }
        System.gc();
        // Only these levels get a far layer, and only levels 5 and 8 get the first fx layer; the
        // shadow, overlay, parallax and second fx layers are not built here.
        if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8 || Toolkit.savedLevel == 3 || Toolkit.savedLevel == 4 || Toolkit.savedLevel == 6 || Toolkit.savedLevel == 7)
            this.farLayer = new ScrollLayer(this.session.game.tileLayers[1], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, tileOffset, Toolkit.savedLevel, false);
        System.gc();
        if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8)
            this.fxLayerA = new ScrollLayer(this.session.game.tileLayers[7], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, tileOffset, Toolkit.savedLevel, false);
        System.gc();
        this.midLayer = new ScrollLayer(this.session.game.tileLayers[4], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, tileOffset, Toolkit.savedLevel, false);
        System.gc();
        this.backdropLayer = new ScrollLayer(this.session.game.tileLayers[3], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, tileOffset, Toolkit.savedLevel, false);
        System.gc();
        this.game.setLoadingProgress(60);
        this.explosionAtlas = Toolkit.loadSprite("entities_explotions");
        this.explosionSprites = Toolkit.loadAnimations("entities_explotions");
        this.staticSprites = Toolkit.loadAnimations("entities_static");
        for (int i = this.staticSprites.length - 1; i >= 0; i--) {
            this.staticSprites[i].restart();
        }
        // The explosion atlas and its animations are loaded before this point; paintEntities
        // returns early without them.
        this.enemyAtlas = Toolkit.loadSprite(entitySheetName(Toolkit.savedLevel));
        this.game.setLoadingProgress(70);
        // The environment atlas for kinds 14 and 15 is loaded only when the player entity is kind
        // 0.
        if (this.session.game.entities[LevelManager.playerIndex].getKind() == 0) {
            this.envAtlas = Toolkit.loadSprite("entities_enviroment");
            this.envSprites = Toolkit.loadAnimations("entities_enviroment");
            for (int i = this.envSprites.length - 1; i >= 0; i--) {
                this.envSprites[i].restart();
            }
        }
        // Map layers 0, 1 and 7 are released after the layers built from them exist; layer 6 is
        // kept because paintTiles reads it every frame.
        this.session.game.tileLayers[1] = null;
        this.session.game.tileLayers[0] = null;
        this.session.game.tileLayers[7] = null;
        this.game.setLoadingProgress(80);
        // Must follow loading the atlases, since the box sizes are read from their frames.
        layoutEntities(this.session.game.entities);
        this.game.setLoadingProgress(90);
        // Shift binds looser than addition, so the whole sum is scaled by 512: widths 30 and 20
        // with 16-pixel cells give (30 + 10 + 48 + 8) << 9 = 49152. Height uses the same widths.
        this.session.game.actorWidth = this.session.game.entities[LevelManager.targetIndex].drawWidth + this.session.game.entities[LevelManager.playerIndex].drawWidth / 2 + CellSize.cellWidth * 3 + CellSize.cellWidth / 2 << 9;
        this.session.game.actorHeight = this.session.game.entities[LevelManager.targetIndex].drawWidth + this.session.game.entities[LevelManager.playerIndex].drawWidth / 2 + CellSize.cellWidth * 3 + CellSize.cellWidth / 2 << 9;
        this.ready = true;
    }

    /**
     * Clears ready first so drawFrame stops, then drops the level images and layers; the explosion
     * atlas, animations and dialog image are left loaded.
     */
    public final void unloadLevelAssets() {
        this.ready = false;
        this.entityAtlas = null;
        this.logoImage = null;
        this.enemyAtlas = null;
        this.tileAtlas = null;
        this.backdropLayer = null;
        this.midLayer = null;
        this.skyImage = null;
        this.farLayer = null;
        this.fxLayerA = null;
        this.shadowLayer = null;
        this.overlayLayer = null;
        this.parallaxLayer = null;
        this.fxLayerB = null;
        this.loadingImage = null;
        this.entityAtlas = null;
        this.staticAtlas = null;
        this.envAtlas = null;
        System.gc();
    }

    /**
     * Fixes the text width for 11- and 21-pixel cells, then splits the text into pages within
     * textWidth by textHeight and returns what Toolkit.paginateText returns.
     */
    public final int paginateDialogText(int textId) {
        Toolkit.clearPages();
        switch (CellSize.cellWidth) {
            case 11:
                textWidth = 80;
                break;
            case 21:
                textWidth = 135;
                break;
        }
        return Toolkit.paginateText(this.game.strings.getText(textId), textWidth, textHeight, this.game.smallFont, 0);
    }

    /**
     * Draws the dialog frame chosen from dialogData for the current message and page, then a
     * rounded text box behind the given page of paginated text.
     */
    public final void drawDialogText(Graphics g, int page) {
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        int message = this.session.game.messageId;
        g.setFont(this.game.smallFont);
        int dialog;
        if ((dialog = message) > this.session.game.dialogData.length)
            dialog = 0;
        int frame = 0;
        // A page beyond this message's frame list reuses its first frame.
        if (page < this.session.game.dialogData[dialog].length) {
            frame = this.session.game.dialogData[dialog][page];
        } else {
            frame = this.session.game.dialogData[dialog][0];
        }
        this.dialogImage.drawFrame(g, dialogX, dialogY, frame, true);
        int offsetX = 0;
        int textColor = 0;
        int offsetY = 0;
        // With 21-pixel cells the text sits 3 pixels lower inside its box.
        if (CellSize.cellWidth == 21)
            offsetY = 3;
        g.setColor(15658734);
        // The box pads the text by 6 pixels sideways and 3 vertically: with a 16-pixel cell it
        // starts at (44, 15) and is 116 wide.
        g.fillRoundRect(textX - 6 - 16, textY - 3, textWidth + 12, textHeight + 6 + 0, 8, 8);
        g.setColor(0);
        g.drawRoundRect(textX - 6 - 16, textY - 3, textWidth + 12, textHeight + 6 + 0, 8, 8);
        Toolkit.drawPage(g, page, textX - 16 + offsetX, textY + offsetY, textColor, Graphics.TOP | Graphics.LEFT, false);
    }

    /**
     * Loads the logo and its background once; later calls do nothing until unloadLogo clears them.
     */
    public final void loadLogo() {
        if (this.logoImage == null) {
            this.logoImage = new DirectionalSprite("gflogo.png", 0);
            this.backgroundImage = new DirectionalSprite("bk_logo.png", 0);
        }
    }

    public final void unloadLogo() {
        this.logoImage = null;
        this.backgroundImage = null;
    }

    public final void drawLogoScreen(Graphics g) {
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        clearScreen(g);
        // Centres the logo image on a screen cleared to black.
        if (this.logoImage != null)
            this.logoImage.drawAt(g, (Toolkit.screenWidth >> 1) - (this.logoImage.image.getWidth() >> 1), (Toolkit.screenHeight >> 1) - (this.logoImage.image.getHeight() >> 1));
    }

    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        // Shift binds looser than subtraction, so this centres the image: a 240-pixel screen and a
        // 200-pixel image give x 20.
        if (this.backgroundImage != null)
            this.backgroundImage.drawAt(g, Toolkit.screenWidth - this.backgroundImage.image.getWidth() >> 1, Toolkit.screenHeight - this.backgroundImage.image.getHeight() >> 1);
    }

    public final void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
    }

    /**
     * Draws the shell screen with its background bottom-aligned and centred, an animated sprite
     * except on the level 8 winner screen, and the given text page. It returns false, drawing
     * nothing, when no shell is active.
     */
    public final boolean drawSplash(Graphics g, int page, int ms) {
        if (!this.shellActive)
            return false;
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        g.setColor(16740);
        g.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        this.shellBackImage.drawAt(g, Toolkit.screenWidth - this.shellBackImage.imageWidth() >> 1, Toolkit.screenHeight - this.shellBackImage.imageHeight());
        if (Toolkit.savedLevel != 8 || this.game.state != 26) {
            // textTimer advances only while flashing is set, and flashing clears itself once the
            // timer passes 2500 ms; nothing in this method resets textTimer.
            if (this.flashing) {
                this.textTimer += ms;
                if (this.textTimer > 2500)
                    this.flashing = false;
            }
            if (this.textTimer < 2500) {
                this.shellSprites[0].update(ms);
                this.shellDegillImage.drawFrame(g, 0, 0, this.shellSprites[0].frame(), true);
            } else {
                this.shellDegillImage.drawFrame(g, 0, 0, 0, true);
            }
        }
        boolean shadow = false;
        int color = 0;
        // The level 8 state 26 screen uses white shadowed text; every other shell uses unshadowed
        // text.
        if (Toolkit.savedLevel == 8 && this.game.state == 26) {
            shadow = true;
            g.setFont(this.game.font);
            color = 16777215;
        } else {
            shadow = false;
            g.setFont(this.game.font);
            color = 65535;
        }
        Toolkit.drawPage(g, page, Toolkit.screenWidth >> 1, cellHeight, color, Graphics.TOP | Graphics.HCENTER, shadow);
        return true;
    }

    /**
     * Draws one level frame when loaded and the session is running: camera and animations update
     * first, then layers are drawn from back to front, with the HUD last.
     */
    public final void drawFrame(Graphics g, int ms) {
        if (!this.ready || !this.session.isRunning())
            return;
        // The camera and the position snapshot are refreshed before anything is drawn, so every
        // layer and entity uses the same camera.
        updateCamera();
        updateAnimations(ms);
        // A sky image shorter than the screen is tiled in 16-pixel steps, with counts rounded up:
        // a 180-pixel screen gives (195 >> 4) = 12 rows.
        if (this.skyImage.imageHeight() < Toolkit.screenHeight) {
            for (int i = 0; i < Toolkit.screenHeight + 15 >> 4; i++) {
                for (byte b = 0; b < Toolkit.screenWidth + 15 >> 4; b++) {
                    this.skyImage.drawAt(g, b << 4, i << 4);
                }
            }
        } else {
            this.skyImage.draw(g);
        }
        if (this.farLayer != null)
            this.farLayer.draw(g);
        if (this.parallaxLayer != null)
            this.parallaxLayer.draw(g);
        // Levels 6 and 7 skip the backdrop, shadow, mid and overlay layers; level 4 also skips mid
        // and overlay.
        if (Toolkit.savedLevel != 6 && Toolkit.savedLevel != 7) {
            if (this.backdropLayer != null)
                this.backdropLayer.draw(g);
            if (this.shadowLayer != null)
                this.shadowLayer.draw(g);
            if (this.midLayer != null && Toolkit.savedLevel != 4)
                this.midLayer.draw(g);
            if (this.overlayLayer != null && Toolkit.savedLevel != 4)
                this.overlayLayer.draw(g);
        }
        // Static tiles, then entities, then projectiles, so projectiles appear over entities.
        paintTiles(g);
        paintEntities(g, ms);
        paintProjectiles(g, ms);
        // Front effect layers draw over the entities only on levels other than 1, 2, 4, 6 and 7.
        if (Toolkit.savedLevel != 1 && Toolkit.savedLevel != 2 && Toolkit.savedLevel != 4 && Toolkit.savedLevel != 6 && Toolkit.savedLevel != 7) {
            if (this.fxLayerA != null)
                this.fxLayerA.draw(g);
            if (this.fxLayerB != null)
                this.fxLayerB.draw(g);
        }
        if (this.ready && this.session.isRunning())
            drawHud(g, this.session.game.entities[LevelManager.playerIndex].getKind());
    }

    /**
     * Returns a new two-element array with the pivot of the frame used for entity index's kind and
     * state: fixed frames for most kinds, otherwise the atlas's current frame.
     */
    public final int[] getFrameSize(int index) {
        int[] pivot = new int[2];
        pivot[0] = 0;
        pivot[1] = 0;
        int kind = this.session.game.entities[index].getKind();
        int state = this.session.game.entities[index].getState();
        // Kind 0 uses bettyFrames slots by state; any other kind 0 state takes the entity atlas's
        // current frame.
        if (kind == 0) {
            if (state == 1 || state == 9) {
                pivot[0] = this.entityAtlas.frames.frames[bettyFrames[4]].pivotX;
                pivot[1] = this.entityAtlas.frames.frames[bettyFrames[4]].pivotY;
            } else if (state == 12 || state == 13) {
                pivot[0] = this.entityAtlas.frames.frames[bettyFrames[2]].pivotX;
                pivot[1] = this.entityAtlas.frames.frames[bettyFrames[2]].pivotY;
            } else if (state == 0) {
                pivot[0] = this.entityAtlas.frames.frames[bettyFrames[5]].pivotX;
                pivot[1] = this.entityAtlas.frames.frames[bettyFrames[5]].pivotY;
            } else {
                pivot[0] = this.entityAtlas.currentFrame().pivotX;
                pivot[1] = this.entityAtlas.currentFrame().pivotY;
            }
        } else if (kind == 8) {
            pivot[0] = this.entityAtlas.frames.frames[0].pivotX;
            pivot[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (kind == 1) {
            pivot[0] = this.entityAtlas.frames.frames[0].pivotX;
            pivot[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (kind == 4) {
            pivot[0] = this.entityAtlas.frames.frames[0].pivotX;
            pivot[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (kind == 5) {
            pivot[0] = this.entityAtlas.frames.frames[0].pivotX;
            pivot[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (kind == 2) {
            pivot[0] = this.enemyAtlas.frames.frames[spriteIndexA].pivotX;
            pivot[1] = this.enemyAtlas.frames.frames[spriteIndexA].pivotY;
        } else if (kind == 14) {
            pivot[0] = this.envAtlas.frames.frames[0].pivotX;
            pivot[1] = this.envAtlas.frames.frames[0].pivotY;
        } else if (kind == 15) {
            pivot[0] = this.envAtlas.frames.frames[1].pivotX;
            pivot[1] = this.envAtlas.frames.frames[1].pivotY;
        } else {
            pivot[0] = this.enemyAtlas.currentFrame().pivotX;
            pivot[1] = this.enemyAtlas.currentFrame().pivotY;
        }
        return pivot;
    }

    /**
     * Frame width for entity index, read from the same frames getFrameSize uses; kinds 3, 7 and 10
     * use 3/4 of the enemy frame, e.g. 40 becomes 30.
     */
    public final int getFrameWidth(int index) {
        int width = 0;
        int kind = this.session.game.entities[index].getKind();
        int state = this.session.game.entities[index].getState();
        if (kind == 0) {
            if (state == 1 || state == 9) {
                width = this.entityAtlas.frames.frames[bettyFrames[4]].width;
            } else if (state == 12 || state == 13) {
                width = this.entityAtlas.frames.frames[bettyFrames[2]].width;
            } else if (state == 0) {
                width = this.entityAtlas.frames.frames[bettyFrames[5]].width;
            } else {
                width = this.entityAtlas.frameWidth();
            }
        } else if (kind == 8) {
            width = this.entityAtlas.frames.frames[0].width;
        } else if (kind == 1) {
            width = this.entityAtlas.frames.frames[0].width;
        } else if (kind == 4) {
            width = this.entityAtlas.frames.frames[0].width;
        } else if (kind == 5) {
            width = this.entityAtlas.frames.frames[0].width;
        } else if (kind == 2) {
            width = this.enemyAtlas.frames.frames[spriteIndexA].width;
        } else if (kind == 14) {
            width = this.envAtlas.frames.frames[0].width;
        } else if (kind == 15) {
            width = this.envAtlas.frames.frames[1].width;
        } else if (kind == 3 || kind == 7 || kind == 10) {
            width = this.enemyAtlas.frameWidth() * 3 >> 2;
        } else {
            width = this.enemyAtlas.frameWidth();
        }
        return width;
    }

    /**
     * Frame height for entity index; kinds 9 and 11 use the whole screen height, matching their
     * box in layoutEntities.
     */
    public final int getFrameHeight(int index) {
        int state;
        int kind;
        int height = 0;
        if ((kind = this.session.game.entities[index].getKind()) == 0) {
            if ((state = this.session.game.entities[index].getState()) == 13 || state == 12 || state == 11) {
                // States 11 to 13 trim the frame by half a 21-pixel cell (10) or by three quarters
                // of any other cell, e.g. 12 for 16.
                if (CellSize.cellHeight == 21) {
                    height = this.entityAtlas.frameHeight() - (CellSize.cellHeight >> 1);
                } else {
                    height = this.entityAtlas.frameHeight() - CellSize.cellHeight * 3 / 4;
                }
            } else if (state == 0 || state == 4) {
                height = this.entityAtlas.frames.frames[bettyFrames[0]].height;
            } else {
                height = this.entityAtlas.frames.frames[8].height;
            }
        } else if (kind == 2 || kind == 6) {
            height = this.enemyAtlas.frameHeight();
        } else if (kind == 8) {
            height = this.entityAtlas.frames.frames[0].height;
        } else if (kind == 5 || kind == 1 || kind == 4) {
            height = this.entityAtlas.frames.frames[0].height;
        } else if (kind == 14) {
            height = this.envAtlas.frames.frames[0].height;
        } else if (kind == 15) {
            height = this.envAtlas.frames.frames[1].height;
        } else if (kind == 9 || kind == 11) {
            height = Toolkit.screenHeight;
        } else if (kind == 3 || kind == 7 || kind == 10) {
            height = this.enemyAtlas.frameHeight() * 3 >> 2;
        } else {
            height = this.enemyAtlas.frameHeight();
        }
        return height;
    }

    /**
     * Sizes the per-entity snapshot and previous-frame arrays to entities.length; this must run
     * before the first drawFrame and again whenever the entity count changes.
     */
    public final void setBuffer(Entity[] entities) {
        int count = entities.length;
        this.prevStates = new int[count];
        this.prevFrames = new int[count];
        this.entityX = new int[count];
        this.entityY = new int[count];
    }

    /**
     * Loads the loading-screen sprite once, keeping an existing one.
     */
    public final void loadLoadingImage() {
        if (this.loadingImage == null)
            this.loadingImage = Toolkit.loadSprite("loading");
    }

    public final void stopLoadingImage() {
        this.loadingImage = null;
    }

    public final void clearLoadingImageAndGc() {
        this.loadingImage = null;
        System.gc();
    }

    /**
     * Draws the loading screen. The first call paints the full screen, with the sprite if loaded
     * or else a plain fill and caption, and later calls redraw only the progress bar.
     */
    public final void drawLoadingBar(Graphics g, int ms) {
        int j;
        int i;
        if (this.loadingDrawn) {
            // Only the progress bar needs redrawing once the screen has been painted
            Font font = g.getFont();
            g.setColor(0);
            g.setFont(this.game.font);
            // Bar geometry: on a 240x320 screen it starts at (30, 246) and is 180 wide; 55 percent
            // fills (179 * 55) / 100 = 98 pixels.
            j = Toolkit.screenWidth / 8;
            i = (Toolkit.screenHeight * 10) / 13;
            int m = Toolkit.screenWidth - j * 2;
            int k = this.game.font.getHeight() + 4;
            g.drawRect(j, i, m, k);
            g.setColor(0, 0, 32);
            g.fillRect(j + 1, i + 1, m - 1, k - 1);
            g.setColor(0, 0, 128);
            g.fillRect(j + 1, i + 1, (m - 1) * this.game.loadingProgress / 100, k - 1);
            Toolkit.drawShadowText(g, String.valueOf(this.game.loadingProgress) + "%", j + m / 2, i + 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            g.setFont(font);
            g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
            this.loadingDrawn = true;
            return;
        }
        // With no sprite loaded, only the fill and the caption are drawn; the bar first appears on
        // the next call.
        if (this.loadingImage == null) {
            g.setColor(1278147);
            g.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
            Font font = g.getFont();
            g.setFont(this.game.font);
            Toolkit.drawShadowText(g, this.game.strings.getText(36), Toolkit.screenWidth >> 1, Toolkit.screenHeight >> 1, 0, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
            g.setFont(font);
            this.loadingDrawn = true;
            return;
        }
        // Tiles frame 1 down the left edge in steps of its own height, which must be positive for
        // the loop to end.
        i = this.loadingImage.frames.frames[1].height;
        for (j = 0; j < Toolkit.screenHeight; j += i) {
            this.loadingImage.drawFrame(g, 0, j, 1, true);
        }
        // The logo frame is placed two thirds of its height above the vertical centre of the
        // screen.
        j = Toolkit.screenHeight / 2 - this.loadingImage.frameHeightAt(0) * 10 / 15;
        this.loadingImage.drawFrame(g, Toolkit.screenWidth >> 1, j, 0, true);
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        Font font = g.getFont();
        g.setFont(this.game.font);
        Toolkit.drawShadowText(g, this.game.strings.getText(36), Toolkit.screenWidth >> 1, Toolkit.screenHeight, 0, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
        g.setFont(font);
        Font savedFont = g.getFont();
        g.setColor(0);
        g.setFont(this.game.font);
        int barX = Toolkit.screenWidth / 8;
        int barY = (Toolkit.screenHeight * 10) / 13;
        int barWidth = Toolkit.screenWidth - barX * 2;
        int barHeight = this.game.font.getHeight() + 4;
        g.drawRect(barX, barY, barWidth, barHeight);
        g.setColor(0, 0, 32);
        g.fillRect(barX + 1, barY + 1, barWidth - 1, barHeight - 1);
        g.setColor(0, 0, 128);
        g.fillRect(barX + 1, barY + 1, (barWidth - 1) * this.game.loadingProgress / 100, barHeight - 1);
        Toolkit.drawShadowText(g, String.valueOf(this.game.loadingProgress) + "%", barX + barWidth / 2, barY + 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        g.setFont(savedFont);
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        this.loadingDrawn = true;
    }

    /**
     * Draws a value/max bar: the fill width is value * width / max, e.g. 30 of 100 over 120 pixels
     * gives 36. max must be nonzero. The height comes from the icon frame, or half a cell without
     * one.
     */
    private final void drawBar(Graphics g, int x, int y, int icon, int borderColor, int fillColor, int width, int value, int max, boolean fullBorder) {
        int filled = (value * width) / max;
        int height;
        if (icon != noIcon) {
            height = this.staticAtlas.frames.frames[icon].height;
        } else {
            height = CellSize.cellHeight >> 1;
        }
        g.setColor(borderColor);
        // With fullBorder the outline spans the whole width; otherwise it hugs only the filled
        // part.
        if (fullBorder) {
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
        } else {
            g.drawRect(x - 1, y - 1, filled + 1, height + 1);
        }
        g.setColor(fillColor);
        g.fillRect(x, y, filled, height);
        // The icon is drawn at the right end of the fill, so it moves as the value changes.
        if (icon != noIcon)
            this.staticAtlas.drawFrame(g, x + filled, y - 1, icon, true);
    }

    /**
     * Same as drawBar with the outline around the filled part only.
     */
    private final void drawBarSimple(Graphics g, int x, int y, int icon, int borderColor, int fillColor, int width, int value, int max) {
        drawBar(g, x, y, icon, borderColor, fillColor, width, value, max, false);
    }

    /**
     * Draws a static-atlas icon followed by text at height y, against the left or right screen
     * edge depending on the LEFT and RIGHT bits of align.
     */
    private final void drawLabel(Graphics g, int y, int icon, Font font, int color, String text, int align) {
        g.setColor(color);
        g.setFont(font);
        int x;
        if ((align & Graphics.LEFT) != 0) {
            x = 1;
        } else {
            x = Toolkit.screenWidth - 1;
        }
        // With RIGHT the icon and text end at the last pixel column: a 10-pixel icon and 30-pixel
        // text on a 240-pixel screen start at x 199.
        if ((align & Graphics.RIGHT) != 0)
            x -= this.staticAtlas.frames.frames[icon].width + font.stringWidth(text);
        this.staticAtlas.drawFrame(g, x, y, icon, true);
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        g.drawString(text, x + this.staticAtlas.frames.frames[icon].width, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a panel inset by a tenth of the screen, less an 8-pixel border, and shortened by one
     * font height, then outlines it 2 pixels inside.
     */
    public final void drawPanelBack(Graphics g) {
        int x = Toolkit.screenWidth / 10 - 8;
        int y = Toolkit.screenHeight / 10 - 8;
        int width = Toolkit.screenWidth - Toolkit.screenWidth / 5;
        int height = Toolkit.screenHeight - Toolkit.screenHeight / 5 - this.game.font.getHeight();
        g.setColor(3886697);
        g.fillRect(x, y, width + 2 * 8, height + 2 * 8);
        g.setColor(7641807);
        g.drawRect(x + 2, y + 2, width + 11, height + 11);
    }

    /**
     * Draws the pause panel with its title, the current text page, an n/m page counter and arrows
     * to the previous and next pages; the arrows are hidden on the first and last page
     * respectively.
     */
    public final void drawPauseMenu(Graphics g) {
        int marginX = Toolkit.screenWidth / 16;
        int marginY = Toolkit.screenHeight / 8;
        int bottom = Toolkit.screenHeight - marginY;
        g.setColor(3886697);
        g.fillRect(marginX, marginY, Toolkit.screenWidth - marginX * 2, Toolkit.screenHeight - marginY * 2);
        g.setColor(7641807);
        g.drawRect(marginX + 2, marginY + 2, Toolkit.screenWidth - (marginX + 2) * 2, Toolkit.screenHeight - (marginY + 2) * 2);
        g.setFont(this.game.font);
        Toolkit.drawShadowText(g, this.game.strings.getText(136), Toolkit.screenWidth >> 1, marginY + bottom / 16, 16777215, 986895, Graphics.TOP | Graphics.HCENTER);
        g.setFont(this.game.smallFont);
        // Title-to-text spacing is two large-font lines, or one on screens 135 pixels tall or
        // less.
        int lineHeight = this.game.font.getHeight() * 2;
        if (Toolkit.screenHeight <= 135)
            lineHeight = this.game.font.getHeight();
        Toolkit.drawPage(g, this.pageIndex, Toolkit.screenWidth >> 1, marginY + bottom / 16 + lineHeight, 16777215, Graphics.TOP | Graphics.HCENTER, false);
        // lineHeight is reused from here as the arrow size, half a small-font line plus 2.
        lineHeight = this.game.smallFont.getHeight() / 2 + 2;
        int arrowWidth = this.game.smallFont.charWidth('O') + 3;
        // The previous arrow sits five arrow widths left of the right margin, and the next arrow
        // one width left of it, with the counter between them.
        int previousX = Toolkit.screenWidth - marginX - arrowWidth * 5;
        int arrowY = bottom - lineHeight;
        // Arrow pointing to the previous page
        if (this.pageIndex != 0) {
            g.setColor(7641807);
            g.drawLine(previousX - arrowWidth / 2, arrowY - lineHeight / 4, previousX + arrowWidth / 2, arrowY - lineHeight / 4 + lineHeight / 2);
            g.drawLine(previousX - arrowWidth / 2, arrowY - lineHeight / 4, previousX + arrowWidth / 2, arrowY - lineHeight / 4 - lineHeight / 2);
        }
        g.setColor(16777215);
        // pageIndex is zero-based, so the counter shows it plus one.
        Toolkit.drawShadowText(g, Integer.toString(this.pageIndex + 1) + "/" + Integer.toString(this.pageCount), previousX + arrowWidth, arrowY - lineHeight, 16777215, 0, Graphics.TOP | Graphics.LEFT);
        int nextX = Toolkit.screenWidth - Toolkit.screenWidth / 16 - arrowWidth * 1;
        // Arrow pointing to the next page
        if (this.pageIndex != this.pageCount - 1) {
            g.setColor(7641807);
            g.drawLine(nextX - arrowWidth / 2, arrowY - lineHeight / 4 + lineHeight / 2, nextX + arrowWidth / 2, arrowY - lineHeight / 4);
            g.drawLine(nextX - arrowWidth / 2, arrowY - lineHeight / 4 - lineHeight / 2, nextX + arrowWidth / 2, arrowY - lineHeight / 4);
        }
    }

    /**
     * Prints an 'x' then the ten-thousands to tens digits with a point after the second: 12345
     * gives x12.34, and the units digit is dropped. A score of 100000 or more widens the first
     * group, e.g. 123456 gives x123.45.
     */
    private final void drawScoreText(Graphics g, int score) {
        StringBuffer stringBuffer = new StringBuffer();
        int divisor = 10000;
        stringBuffer.append("x");
        int digits;
        for (digits = 4; digits > 0; digits--) {
            int digit = 0;
            digit = score / divisor;
            stringBuffer.append(digit);
            score -= digit * divisor;
            divisor /= 10;
            if (digits == 3)
                stringBuffer.append('.');
        }
        // Placed just below the energy bar, whose icon is static frame 20.
        drawLabel(g, 1 + this.staticAtlas.frames.frames[20].height, 1, this.game.smallFont, 65280, stringBuffer.toString(), Graphics.LEFT);
    }

    /**
     * Draws the player's energy bar and score, then kind- and level-specific counters and bars.
     */
    private final void drawHud(Graphics g, int kind) {
        // On levels 5 and 8 the HUD draws only in game state 10.
        if (this.game.state != 10)
            if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8)
                return;
        StringBuffer stringBuffer = new StringBuffer();
        g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        g.setFont(this.game.smallFont);
        // Energy bar across half the screen, scaled by the maximum energy for the player's kind.
        drawBarSimple(g, 2, 1, 20, 1348550, 4506614, Toolkit.screenWidth >> 1, this.session.game.entities[LevelManager.playerIndex].energy, Entity.maxEnergy[this.session.game.entities[LevelManager.playerIndex].getKind()]);
        int score = 0;
        // The score is shown only when it is above zero.
        if ((score = this.session.game.entities[LevelManager.playerIndex].score) > 0)
            drawScoreText(g, score);
        if (kind == 1 || kind == 4 || kind == 5 || kind == 8) {
            if (kind == 8) {
                int color = 0;
                // The counter changes colour once badgeCount reaches its threshold; level 2 uses
                // the alternate table once levelDone is set for it.
                if (this.session.game.badgeCount < (Toolkit.savedLevel == 2 && this.session.levelDone[Toolkit.savedLevel] ? LevelManager.thresholdsAlt[0][Toolkit.savedLevel] : LevelManager.thresholdsNormal[0][Toolkit.savedLevel])) {
                    color = 16777215;
                } else {
                    color = 65280;
                }
                stringBuffer.delete(0, stringBuffer.length());
                stringBuffer.append('x');
                stringBuffer.append(this.session.game.badgeCount);
                stringBuffer.append('/');
                if (Toolkit.savedLevel == 2 && this.session.levelDone[Toolkit.savedLevel]) {
                    stringBuffer.append(LevelManager.thresholdsAlt[0][Toolkit.savedLevel]);
                } else {
                    stringBuffer.append(LevelManager.thresholdsNormal[0][Toolkit.savedLevel]);
                }
                drawLabel(g, 1, 23, this.game.smallFont, color, stringBuffer.toString(), Graphics.RIGHT);
            } else if (!this.session.game.pending) {
                // The stamina bar's maximum is the map pixel width less (2 * screenWidth) << 9,
                // e.g. 245760 for a 240-pixel screen.
                drawBar(g, 1, Toolkit.screenHeight - this.staticAtlas.frames.frames[23].height, noIcon, 13133575, 16291623, Toolkit.screenWidth >> 1, this.session.game.entities[LevelManager.playerIndex].stamina, this.session.game.mapPixelWidth - (Toolkit.screenWidth * 2 << 9), true);
                Toolkit.drawShadowText(g, this.game.strings.getText(41), (Toolkit.screenWidth >> 1) + 3, Toolkit.screenHeight, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (Toolkit.savedLevel == 2) {
            boolean alternate = false;
            if (Toolkit.savedLevel == 2 && this.session.levelDone[Toolkit.savedLevel])
                alternate = true;
            int color = 0;
            if (alternate) {
                if (this.session.game.badgeCount < LevelManager.thresholdsAlt[0][Toolkit.savedLevel]) {
                    color = 16777215;
                } else {
                    color = 65280;
                }
            } else if (this.session.game.badgeCount < LevelManager.thresholdsNormal[0][Toolkit.savedLevel]) {
                color = 16777215;
            } else {
                color = 65280;
            }
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append('x');
            stringBuffer.append(this.session.game.badgeCount);
            stringBuffer.append('/');
            if (alternate) {
                stringBuffer.append(LevelManager.thresholdsAlt[0][Toolkit.savedLevel]);
            } else {
                stringBuffer.append(LevelManager.thresholdsNormal[0][Toolkit.savedLevel]);
            }
            drawLabel(g, 1, 10, this.game.smallFont, color, stringBuffer.toString(), Graphics.RIGHT);
            if (alternate) {
                if (this.session.game.tokenCount < LevelManager.thresholdsAlt[1][Toolkit.savedLevel]) {
                    color = 16777215;
                } else {
                    color = 65280;
                }
            } else if (this.session.game.tokenCount < LevelManager.thresholdsNormal[1][Toolkit.savedLevel]) {
                color = 16777215;
            } else {
                color = 65280;
            }
            // Deleting from index 1 keeps the leading 'x' for the token counter.
            stringBuffer.delete(1, stringBuffer.length());
            stringBuffer.append(this.session.game.tokenCount);
            stringBuffer.append('/');
            if (alternate) {
                stringBuffer.append(LevelManager.thresholdsAlt[1][Toolkit.savedLevel]);
            } else {
                stringBuffer.append(LevelManager.thresholdsNormal[1][Toolkit.savedLevel]);
            }
            // The second row sits below whichever is taller, icon 10 or a small-font line.
            drawLabel(g, 1 + Math.max(this.staticAtlas.frames.frames[10].height, this.game.smallFont.getHeight()), 13, this.game.smallFont, color, stringBuffer.toString(), Graphics.RIGHT);
        }
        // While the game is not pending, levels 5 and 8 add the target's energy bar with its label
        // above the player's stamina bar.
        if (!this.session.game.pending)
            if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) {
                g.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
                g.setColor(16777215);
                String label = null;
                if (Toolkit.savedLevel == 5) {
                    label = this.game.strings.getText(128);
                } else {
                    label = this.game.strings.getText(129);
                }
                g.drawString(label, 4 + CellSize.cellHeight * 3 + 2, Toolkit.screenHeight - Math.max(10, this.game.smallFont.getHeight()) - 3, Graphics.BOTTOM | Graphics.LEFT);
                drawBar(g, 4, Toolkit.screenHeight - Math.max(10, this.game.smallFont.getHeight()) - this.staticAtlas.frames.frames[23].height - 3, noIcon, 13565952, 16711680, CellSize.cellHeight * 3, this.session.game.entities[LevelManager.targetIndex].energy, Entity.maxEnergy[this.session.game.entities[LevelManager.targetIndex].getKind()], false);
                int preferredWidth = this.session.game.mapPixelWidth;
                // Here the stamina bar uses the full map pixel width as its maximum, unlike the
                // bar drawn for kinds 1, 4 and 5.
                drawBar(g, 4, Toolkit.screenHeight - this.staticAtlas.frames.frames[23].height, noIcon, 13133575, 16291623, Toolkit.screenWidth >> 1, this.session.game.entities[LevelManager.playerIndex].stamina, preferredWidth, true);
                g.setColor(16777215);
                g.drawString(this.game.strings.getText(41), 4 + (Toolkit.screenWidth >> 1) + 2, Toolkit.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
    }
}
