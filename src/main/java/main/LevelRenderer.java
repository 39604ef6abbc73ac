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
    private static int spriteIndexA = 13;
    private static int spriteIndexB = 10;
    private static final int dialogX = CellSize.cellWidth >> 1;
    private static final int dialogY = CellSize.cellHeight;
    private static int textWidth = (CellSize.cellWidth * 13) / 2;
    private static int textHeight = ((60 * CellSize.cellWidth) >> 4);
    private static int logoX = (66 * CellSize.cellWidth) >> 4;
    private static int logoY = (18 * CellSize.cellWidth) >> 4;
    private static int noPage = -1;
    public static final int tileSize = CellSize.cellWidth;
    public static final int cellWidth = CellSize.cellWidth;
    public static final int cellHeight = CellSize.cellHeight;
    public static int scaleX;
    public static int mapWidth;
    public static int scaleY;
    public static int mapHeight;
    public static int frameRate = 120;
    public static byte[] frameDelays;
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
    private boolean ready;
    public boolean shellActive;
    private int[] prevFrames;
    private int[] prevStates;
    public int cameraX;
    public int cameraY;
    private int[] entityX;
    private int[] entityY;
    public Animation[] explosionSprites;
    public Animation[] envSprites;
    public int pageIndex;
    public int pageCount;
    public boolean flashing = false;
    private int[][] trailPoints = new int[5][2];
    private int trailHead;
    private int trailTimer;
    int textTimer = 0;
    public boolean loadingDrawn = false;
    public int panelHeight = Toolkit.screenWidth - ((Toolkit.screenWidth / 16) + 2) * 2;

    public LevelRenderer(GameFlow paramGameFlow) {
        this.game = paramGameFlow;
        this.ready = false;
        frameDelays = new byte[6];
        textHeight = Math.max(this.game.smallFont.getHeight() * 3, textHeight);
        spriteIndexA = 7;
        spriteIndexB = 5;
        frameDelays[0] = 18;
        frameDelays[1] = 6;
        frameDelays[2] = 23;
        frameDelays[3] = 20;
        frameDelays[4] = 8;
        frameDelays[5] = 0;
    }

    private final void paintTiles(Graphics paramGraphics) {
        if (this.staticAtlas == null) {
            return;
        }
        int j;
        int i = (this.cameraX / CellSize.cellWidth);
        int k = (i + Toolkit.screenWidth / CellSize.cellWidth);
        int n = (this.cameraY / CellSize.cellHeight);
        int m = (n + Toolkit.screenHeight / CellSize.cellHeight);
        for (j = n; j <= m; j++) {
            for (int i1 = i; i1 <= k; i1++) {
                int i2 = this.session.game.tileLayers[6].getTile(j, i1);
                int i4 = i2 - 1;
                // Codes 0, 7 and 19 are not drawn; some codes map to a different frame of the static atlas
                if (i2 != 0 && i2 != 7 && i2 != 19) {
                    this.staticAtlas.setDirection(0);
                    if (i2 == 8) {
                        i4 = 15;
                    } else if (i2 == 9) {
                        i4 = 16;
                    } else if (i2 == 10) {
                        i4 = 16;
                        this.staticAtlas.setDirection(4);
                    } else if (i2 == 13) {
                        i4 = 14;
                    } else if (i2 == 14) {
                        i4 = 13;
                    } else if (i2 == 11) {
                        i4 = 7;
                    } else if (i2 == 12) {
                        i4 = 8;
                    } else if (i2 == 15) {
                        i4 = 9;
                    } else if (i2 == 16) {
                        i4 = 10;
                    } else if (i2 == 17) {
                        i4 = 11;
                    } else if (i2 == 18) {
                        i4 = 12;
                    } else if (i2 == 20) {
                        i4 = 17;
                    }
                    this.staticAtlas.drawFrame(paramGraphics, -this.cameraX + i1 * CellSize.cellWidth, -this.cameraY + j * CellSize.cellHeight, this.staticSprites[i4].frame(), true);
                }
            }
        }
    }

    private final void paintEntities(Graphics paramGraphics, int paramInt) {
        int k = 0;
        Entity entity = null;
        int i = 0;
        BaseSprite sprite1 = this.explosionAtlas;
        DirectionalSprite directionalSprite = null;
        Entity[] arrayOfEntity;
        if ((arrayOfEntity = this.session.game.entities) == null || this.entityAtlas == null || this.enemyAtlas == null)
            return;
        if (this.explosionAtlas == null)
            return;
        for (int j = arrayOfEntity.length - 1; j >= 0; j--) {
            if ((entity = arrayOfEntity[j]) != null) {
                int i1;
                int i2;
                if (entity.getKind() == 0 && entity.getState() == 16)
                    entity.posY = this.session.game.targetY;
                if (entity.getKind() == 0 && (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) && entity.posY > this.session.game.limitY)
                    entity.posY = this.session.game.limitY;
                k = this.entityX[j] - this.cameraX;
                i = this.entityY[j] - this.cameraY;
                if (k + getFrameWidth(j) < 0 || k > Toolkit.screenWidth + CellSize.cellWidth || i < 0 || i - getFrameHeight(j) > Toolkit.screenHeight)
                    continue;
                int m = entity.getKind();
                if ((i2 = entity.getState()) == 7)
                    continue;
                i1 = entity.getFacing();
                if (i2 != 6) {
                    if (m == 0 || m == 5 || m == 8 || m == 4 || m == 1) {
                        directionalSprite = this.entityAtlas;
                    } else if (m == 2 || m == 3 || m == 6 || m == 7 || m == 9 || m == 10 || m == 12 || m == 13 || m == 11) {
                        directionalSprite = this.enemyAtlas;
                    } else if (m == 14 || m == 15) {
                        directionalSprite = this.envAtlas;
                    }
                } else {
                    directionalSprite = this.explosionAtlas;
                }
                if (i1 == 1) {
                    directionalSprite.setDirection(4);
                } else {
                    directionalSprite.setDirection(0);
                }
                int n;
                if (directionalSprite != this.explosionAtlas) {
                    n = pickAnimationFrame(entity, m, i2);
                } else if (m == 9) {
                    n = 8;
                } else {
                    n = 0;
                }
                if (m == 8)
                    paintTrail(paramGraphics, paramInt, this.entityX[j], this.entityY[j], i2);
                if (n != -1) {
                    Animation animation;
                    if (directionalSprite == this.explosionAtlas) {
                        animation = this.explosionSprites[n];
                    } else {
                        animation = entity.sprites[n];
                    }
                    if (this.prevFrames[j] != n || this.prevStates[j] != i2)
                        animation.restart();
                    directionalSprite.drawFrame(paramGraphics, k, i, animation.frame(), true);
                    if (animation.isFinished())
                        entity.onAnimationEnd();
                    entity.lastFrame = n;
                } else if (m != 15) {
                    directionalSprite.drawFrame(paramGraphics, k, i, pickFallbackFrame(entity, m, i2), true);
                }
                if (entity.overlayPending || (i2 == 17 && this.explosionAtlas != null && directionalSprite != null && !entity.overlay.isFinished())) {
                    Animation animation = entity.overlay;
                    if (this.prevStates[j] != i2 || entity.overlayPending) {
                        animation.restart();
                        entity.overlayPending = false;
                    }
                    if (!animation.isFinished())
                        if (n != -1) {
                            sprite1.drawFrame(paramGraphics, k, i, animation.frame(), true);
                        } else {
                            sprite1.drawFrame(paramGraphics, k, i, animation.frame(), true);
                        }
                }
                this.prevFrames[j] = n;
                this.prevStates[j] = i2;
            }
        }
    }

    public final void layoutEntities(Entity[] paramArrayOfEntity) {
        int i;
        if (paramArrayOfEntity == null)
            return;
        for (i = 0; i < paramArrayOfEntity.length; i++) {
            Entity entity = paramArrayOfEntity[i];
            int k = getFrameWidth(i);
            int m = getFrameHeight(i);
            int[] arrayOfInt;
            entity.drawX = (arrayOfInt = getFrameSize(i))[0];
            entity.drawY = arrayOfInt[1];
            entity.drawHeight = m;
            entity.drawWidth = k;
            if (entity.getKind() == 15) {
                entity.drawWidth = 13;
                entity.drawX = 0;
                continue;
            }
            if (entity.getKind() == 11 || entity.getKind() == 9) {
                entity.drawHeight = Toolkit.screenHeight;
                entity.drawWidth = 30;
                continue;
            }
            if (entity.getKind() == 10) {
                entity.drawX = k << 1;
                entity.drawY = (m * 3) >> 1;
                entity.drawWidth = k << 2;
                entity.drawHeight = m * 3;
                continue;
            }
            if (entity.getKind() == 7) {
                entity.drawY = (m * 2) / 2;
                entity.drawHeight = m * 2;
                continue;
            }
            if (entity.getKind() == 6 && entity.counter > 0) {
                entity.drawX = (k * 5) >> 4;
                entity.drawY = (m * 5) >> 4;
                entity.drawWidth = (k * 5) >> 3;
                entity.drawHeight = (m * 5) >> 3;
            }
        }
    }

    private final void paintTrail(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        int j;
        if (paramInt4 == 14) {
            for (j = this.trailPoints.length - 1; j >= 0; j--) {
                this.trailPoints[j][0] = 0;
                this.trailPoints[j][1] = 0;
            }
            return;
        }
        // Draw the stored trail points, then record a new one once enough time has accumulated
        int i = this.trailHead - 1;
        int k = 1;
        for (j = 0; j < 5; j++) {
            if (i > 0) {
                i--;
            } else {
                i = 4;
            }
            this.entityAtlas.drawFrame(paramGraphics, this.trailPoints[i][0] - this.cameraX, this.trailPoints[i][1] - this.cameraY, k, true);
            if (k < 3)
                k++;
        }
        this.trailTimer += paramInt1;
        if (this.trailTimer < 200)
            return;
        this.trailTimer -= 200;
        this.trailPoints[this.trailHead][0] = paramInt2;
        this.trailPoints[this.trailHead++][1] = paramInt3;
        if (this.trailHead >= this.trailPoints.length)
            this.trailHead = 0;
    }

    private final int pickAnimationFrame(Entity paramEntity, int paramInt1, int paramInt2) {
        int i = -1;
        if (paramInt1 == 0) {
            if (paramInt2 == 0) {
                i = 0;
            } else if (paramInt2 == 9) {
                if (paramEntity.hitCount < 2) {
                    i = 1;
                } else {
                    i = 7;
                }
            } else if (paramInt2 == 2) {
                i = 5;
            } else if (paramInt2 == 5) {
                i = 3;
            } else if (paramInt2 == 12) {
                i = 6;
            } else if (paramInt2 == 13) {
                i = 7;
            } else if (paramInt2 == 18) {
                i = 8;
            } else if (paramInt2 == 23) {
                i = 2;
            } else if (paramInt2 == 24) {
                i = 3;
            } else if (paramInt2 == 25) {
                i = 4;
            } else if (paramInt2 == 27) {
                i = 9;
            } else if (paramInt2 == 28) {
                i = 10;
            } else if (paramInt2 == 26) {
                i = 11;
            }
        } else if (paramInt1 == 1) {
            if (paramEntity.velocity == 0) {
                i = 0;
            } else if (paramEntity.velocity < 0) {
                i = 1;
            } else {
                i = 2;
            }
        } else if (paramInt1 == 5) {
            if (paramInt2 == 2) {
                i = 0;
            } else if (paramInt2 == 14) {
                i = 2;
            } else {
                int j = 0;
                if ((j = paramEntity.velocity) != 0) {
                    if (j > 0) {
                        i = 2;
                    } else {
                        i = 1;
                    }
                } else {
                    i = 0;
                }
            }
        } else if (paramInt1 == 9 || paramInt1 == 11) {
            if (Toolkit.savedLevel == 5) {
                i = 0;
            } else if (paramInt2 == 30) {
                i = 1;
            } else {
                i = 0;
            }
        } else if (paramInt1 == 10) {
            if (paramEntity.velocity == 0) {
                i = 0;
            } else if (paramEntity.velocity > 0) {
                i = 2;
            } else {
                i = 1;
            }
        } else if (paramInt1 == 4) {
            if (paramEntity.velocity < 0) {
                i = 1;
            } else if (paramEntity.velocity > 0) {
                i = 2;
            }
        } else if (paramInt1 == 12 || paramInt1 == 13) {
            i = 0;
        } else if (paramInt1 == 15) {
            if (paramInt2 == 19) {
                i = 0;
            } else {
                i = -1;
            }
        } else if (paramInt1 == 2) {
            if (paramInt2 == 2) {
                i = 1;
            } else if (paramInt2 == 6) {
                i = 0;
            } else if (paramEntity.charge != 0) {
                i = 0;
            }
        } else if (paramInt1 == 3) {
            if (paramInt2 == 2)
                i = 2;
        } else if (paramInt1 == 6) {
            if (paramEntity.counter > 0) {
                i = paramEntity.counter;
            } else {
                i = 0;
            }
        } else if (paramInt1 == 7) {
            i = paramEntity.counter;
        }
        return i;
    }

    private final int pickFallbackFrame(Entity paramEntity, int paramInt1, int paramInt2) {
        if (paramInt1 == 2)
            return spriteIndexA;
        if (paramInt1 == 3)
            return spriteIndexB;
        if (paramInt1 == 8)
            return 0;
        if (paramInt1 == 4)
            return 0;
        if (paramInt1 == 14)
            return 0;
        if (paramInt1 == 0) {
            if (paramInt2 == 4)
                return frameDelays[0];
            if (paramInt2 == 1)
                return frameDelays[4];
            if (paramInt2 == 11)
                return frameDelays[1];
            if (paramInt2 == 16 || paramInt2 == 17)
                return frameDelays[3];
        }
        return 0;
    }

    private final void drawEntityFrame(Graphics paramGraphics, int paramInt) {
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        for (int i = this.session.game.projectiles.size() - 1; i >= 0; i--) {
            Projectile projectile;
            if ((projectile = (Projectile) this.session.game.projectiles.elementAt(i)) == null || projectile.kind == 2)
                continue;
            projectile.animation.update(paramInt);
            if (projectile.getPhase() == 2) {
                this.explosionAtlas.setDirection(0);
            } else {
                this.explosionAtlas.setDirection(4);
            }
            this.explosionAtlas.drawFrame(paramGraphics, projectile.getX() - this.cameraX, projectile.getY() - this.cameraY, projectile.animation.frame(), true);
            if (projectile.animation.isFinished())
                projectile.expire();
        }
    }

    private final void updateCamera() {
        this.cameraX = this.session.game.getCameraX();
        this.cameraY = this.session.game.getCameraY();
        for (int i = this.session.game.entities.length - 1; i >= 0; i--) {
            if (this.session.game.entities[i] != null) {
                this.entityX[i] = this.session.game.entities[i].getX();
                this.entityY[i] = this.session.game.entities[i].getY();
            }
        }
        if (this.backdropLayer != null)
            this.backdropLayer.setOffset(-this.cameraX, -this.cameraY);
        if (this.farLayer != null) {
            this.farLayer.setOffset(-((this.cameraX * scaleX) >> 3), -((this.cameraY * scaleY) >> 3));
        }
        if (this.parallaxLayer != null) {
            this.parallaxLayer.setOffset(-((this.cameraX * scaleX) >> 3), -((this.cameraY * scaleY) >> 3));
        }
        if (this.fxLayerA != null) {
            this.fxLayerA.setOffset(-(this.cameraX << 3) / mapWidth, -(this.cameraY << 3) / mapHeight);
        }
        if (this.fxLayerB != null) {
            this.fxLayerB.setOffset(-(this.cameraX << 3) / mapWidth, -(this.cameraY << 3) / mapHeight);
        }
        if (this.shadowLayer != null) {
            this.shadowLayer.setOffset(-this.cameraX, -this.cameraY);
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.midLayer != null)
            this.midLayer.setOffset(-this.cameraX, -this.cameraY);
        if (this.overlayLayer != null)
            this.overlayLayer.setOffset(-this.cameraX, -this.cameraY);
    }

    private final void updateAnimations(int paramInt) {
        for (int i = this.session.game.entities.length - 1; i >= 0; i--) {
            this.session.game.entities[i].advance(paramInt);
        }
        this.explosionSprites[0].update(paramInt);
        this.explosionSprites[8].update(paramInt);
        for (int j = this.staticSprites.length - 1; j >= 0; j--) {
            this.staticSprites[j].update(paramInt);
        }
    }

    private final String tilesSetFileName(int paramInt) {
        int i = paramInt;
        StringBuffer stringBuffer = new StringBuffer();
        switch (paramInt) {
            case 4:
                i = 2;
                break;
            case 1:
            case 2:
                i = 1;
                break;
            case 3:
                i = 2;
                break;
            case 5:
                i = 2;
                break;
            case 6:
                i = 3;
                break;
            case 7:
                i = 3;
                break;
            case 8:
                i = 4;
                break;
        }
        stringBuffer.append("game_tiles_set_");
        stringBuffer.append(i);
        stringBuffer.append(".png");
        return stringBuffer.toString();
    }

    public final void onShow() {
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

    public final void onHide() {
        this.shellActive = false;
        this.shellBackImage = null;
        this.shellDegillImage = null;
        this.shellSprites = null;
        Toolkit.clearPages();
    }

    private final String backSetFileName(int paramInt) {
        byte b = 1;
        switch (paramInt) {
            case 1:
            case 2:
            case 4:
            case 5:
                b = 1;
                break;
            case 3:
            case 6:
            case 7:
                b = 2;
                break;
            case 8:
                b = 3;
                break;
        }
        return "game_back_set_" + b + ".png";
    }

    public final String characterSheetName(int paramInt) {
        String str = null;
        switch (paramInt) {
            case 1:
            case 2:
            case 5:
            case 8:
                str = "entities_betty";
                break;
            case 3:
                str = "entities_x5";
                break;
            case 4:
                str = "entities_betty_scooter";
                break;
            case 6:
                str = "entities_ship";
                break;
            case 7:
                str = "entities_sparky";
                break;
        }
        return str;
    }

    public final String entitySheetName(int paramInt) {
        String str = null;
        switch (paramInt) {
            case 1:
            case 2:
                str = "entities_robot_platform";
                break;
            case 3:
                str = "entities_robot_scooter";
                break;
            case 5:
                str = "entities_drill";
                break;
            case 6:
                str = "entities_sound_waves";
                break;
            case 4:
            case 7:
                str = "asteroids";
                break;
            case 8:
                str = "entities_dragon";
                break;
        }
        return str;
    }

    public final void loadLevelAssets() {
        this.staticAtlas = Toolkit.loadSprite("entities_static");
        this.skyImage = new DirectionalSprite(backSetFileName(Toolkit.savedLevel), 0);
        this.dialogImage = Toolkit.loadSprite("dialog_gui");
        this.entityAtlas = Toolkit.loadSprite(characterSheetName(Toolkit.savedLevel));
        this.tileAtlas = new DirectionalSprite(tilesSetFileName(Toolkit.savedLevel), 241);
        this.tileAtlas.mirrored = true;
        this.game.setPendingTicks(55);
        System.gc();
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
        if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8 || Toolkit.savedLevel == 3 || Toolkit.savedLevel == 4 || Toolkit.savedLevel == 6 || Toolkit.savedLevel == 7)
            this.farLayer = new ScrollLayer(this.session.game.tileLayers[1], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, frameRate, Toolkit.savedLevel, false);
        System.gc();
        if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8)
            this.fxLayerA = new ScrollLayer(this.session.game.tileLayers[7], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, frameRate, Toolkit.savedLevel, false);
        System.gc();
        this.midLayer = new ScrollLayer(this.session.game.tileLayers[4], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, frameRate, Toolkit.savedLevel, false);
        System.gc();
        this.backdropLayer = new ScrollLayer(this.session.game.tileLayers[3], this.tileAtlas, CellSize.cellWidth, CellSize.cellHeight, 2, 0, frameRate, Toolkit.savedLevel, false);
        System.gc();
        this.game.setPendingTicks(60);
        this.explosionAtlas = Toolkit.loadSprite("entities_explotions");
        this.explosionSprites = Toolkit.loadAnimations("entities_explotions");
        this.staticSprites = Toolkit.loadAnimations("entities_static");
        for (int i1 = this.staticSprites.length - 1; i1 >= 0; i1--) {
            this.staticSprites[i1].restart();
        }
        this.enemyAtlas = Toolkit.loadSprite(entitySheetName(Toolkit.savedLevel));
        this.game.setPendingTicks(70);
        if (this.session.game.entities[LevelManager.playerIndex].getKind() == 0) {
            this.envAtlas = Toolkit.loadSprite("entities_enviroment");
            this.envSprites = Toolkit.loadAnimations("entities_enviroment");
            for (int i1 = this.envSprites.length - 1; i1 >= 0; i1--) {
                this.envSprites[i1].restart();
            }
        }
        this.session.game.tileLayers[1] = null;
        this.session.game.tileLayers[0] = null;
        this.session.game.tileLayers[7] = null;
        this.game.setPendingTicks(80);
        layoutEntities(this.session.game.entities);
        this.game.setPendingTicks(90);
        this.session.game.actorWidth = this.session.game.entities[LevelManager.targetIndex].drawWidth + this.session.game.entities[LevelManager.playerIndex].drawWidth / 2 + CellSize.cellWidth * 3 + CellSize.cellWidth / 2 << 9;
        this.session.game.actorHeight = this.session.game.entities[LevelManager.targetIndex].drawWidth + this.session.game.entities[LevelManager.playerIndex].drawWidth / 2 + CellSize.cellWidth * 3 + CellSize.cellWidth / 2 << 9;
        this.ready = true;
    }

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

    public final int getTextHeight(int paramInt) {
        Toolkit.clearPages();
        switch (CellSize.cellWidth) {
            case 11:
                textWidth = 80;
                break;
            case 21:
                textWidth = 135;
                break;
        }
        return Toolkit.paginateText(this.game.strings.getText(paramInt), textWidth, textHeight, this.game.smallFont, 0);
    }

    public final void drawDialogText(Graphics paramGraphics, int paramInt) {
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        int j = this.session.game.messageId;
        paramGraphics.setFont(this.game.smallFont);
        int i;
        if ((i = j) > this.session.game.dialogData.length)
            i = 0;
        int k = 0;
        if (paramInt < this.session.game.dialogData[i].length) {
            k = this.session.game.dialogData[i][paramInt];
        } else {
            k = this.session.game.dialogData[i][0];
        }
        this.dialogImage.drawFrame(paramGraphics, dialogX, dialogY, k, true);
        int n = 0;
        int m = 0;
        int i1 = 0;
        if (CellSize.cellWidth == 21)
            i1 = 3;
        paramGraphics.setColor(15658734);
        paramGraphics.fillRoundRect(logoX - 6 - 16, logoY - 3, textWidth + 12, textHeight + 6 + 0, 8, 8);
        paramGraphics.setColor(0);
        paramGraphics.drawRoundRect(logoX - 6 - 16, logoY - 3, textWidth + 12, textHeight + 6 + 0, 8, 8);
        Toolkit.drawPage(paramGraphics, paramInt, logoX - 16 + n, logoY + i1, m, 20, false);
    }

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

    public final void drawLogoScreen(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        clearScreen(paramGraphics);
        if (this.logoImage != null)
            this.logoImage.drawAt(paramGraphics, (Toolkit.screenWidth >> 1) - (this.logoImage.image.getWidth() >> 1), (Toolkit.screenHeight >> 1) - (this.logoImage.image.getHeight() >> 1));
    }

    public final void drawBackground(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        paramGraphics.setColor(16777215);
        paramGraphics.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        if (this.backgroundImage != null)
            this.backgroundImage.drawAt(paramGraphics, Toolkit.screenWidth - this.backgroundImage.image.getWidth() >> 1, Toolkit.screenHeight - this.backgroundImage.image.getHeight() >> 1);
    }

    public final void clearScreen(Graphics paramGraphics) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
    }

    public final boolean drawSplash(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (!this.shellActive)
            return false;
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        paramGraphics.setColor(16740);
        paramGraphics.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        this.shellBackImage.drawAt(paramGraphics, Toolkit.screenWidth - this.shellBackImage.imageWidth() >> 1, Toolkit.screenHeight - this.shellBackImage.imageHeight());
        if (Toolkit.savedLevel != 8 || this.game.state != 26) {
            if (this.flashing) {
                this.textTimer += paramInt2;
                if (this.textTimer > 2500)
                    this.flashing = false;
            }
            if (this.textTimer < 2500) {
                this.shellSprites[0].update(paramInt2);
                this.shellDegillImage.drawFrame(paramGraphics, 0, 0, this.shellSprites[0].frame(), true);
            } else {
                this.shellDegillImage.drawFrame(paramGraphics, 0, 0, 0, true);
            }
        }
        boolean bool = false;
        int i = 0;
        if (Toolkit.savedLevel == 8 && this.game.state == 26) {
            bool = true;
            paramGraphics.setFont(this.game.font);
            i = 16777215;
        } else {
            bool = false;
            paramGraphics.setFont(this.game.font);
            i = 65535;
        }
        Toolkit.drawPage(paramGraphics, paramInt1, Toolkit.screenWidth >> 1, cellHeight, i, 17, bool);
        return true;
    }

    public final void drawFrame(Graphics paramGraphics, int paramInt) {
        if (!this.ready || !this.session.isRunning())
            return;
        updateCamera();
        updateAnimations(paramInt);
        if (this.skyImage.imageHeight() < Toolkit.screenHeight) {
            for (int i = 0; i < Toolkit.screenHeight + 15 >> 4; i++) {
                for (byte b = 0; b < Toolkit.screenWidth + 15 >> 4; b++) {
                    this.skyImage.drawAt(paramGraphics, b << 4, i << 4);
                }
            }
        } else {
            this.skyImage.draw(paramGraphics);
        }
        if (this.farLayer != null)
            this.farLayer.draw(paramGraphics);
        if (this.parallaxLayer != null)
            this.parallaxLayer.draw(paramGraphics);
        if (Toolkit.savedLevel != 6 && Toolkit.savedLevel != 7) {
            if (this.backdropLayer != null)
                this.backdropLayer.draw(paramGraphics);
            if (this.shadowLayer != null)
                this.shadowLayer.draw(paramGraphics);
            if (this.midLayer != null && Toolkit.savedLevel != 4)
                this.midLayer.draw(paramGraphics);
            if (this.overlayLayer != null && Toolkit.savedLevel != 4)
                this.overlayLayer.draw(paramGraphics);
        }
        paintTiles(paramGraphics);
        paintEntities(paramGraphics, paramInt);
        drawEntityFrame(paramGraphics, paramInt);
        if (Toolkit.savedLevel != 1 && Toolkit.savedLevel != 2 && Toolkit.savedLevel != 4 && Toolkit.savedLevel != 6 && Toolkit.savedLevel != 7) {
            if (this.fxLayerA != null)
                this.fxLayerA.draw(paramGraphics);
            if (this.fxLayerB != null)
                this.fxLayerB.draw(paramGraphics);
        }
        if (this.ready && this.session.isRunning())
            drawHud(paramGraphics, this.session.game.entities[LevelManager.playerIndex].getKind());
    }

    public final int[] getFrameSize(int paramInt) {
        int[] arrayOfInt = new int[2];
        arrayOfInt[0] = 0;
        arrayOfInt[1] = 0;
        int i = this.session.game.entities[paramInt].getKind();
        int j = this.session.game.entities[paramInt].getState();
        if (i == 0) {
            if (j == 1 || j == 9) {
                arrayOfInt[0] = this.entityAtlas.frames.frames[frameDelays[4]].pivotX;
                arrayOfInt[1] = this.entityAtlas.frames.frames[frameDelays[4]].pivotY;
            } else if (j == 12 || j == 13) {
                arrayOfInt[0] = this.entityAtlas.frames.frames[frameDelays[2]].pivotX;
                arrayOfInt[1] = this.entityAtlas.frames.frames[frameDelays[2]].pivotY;
            } else if (j == 0) {
                arrayOfInt[0] = this.entityAtlas.frames.frames[frameDelays[5]].pivotX;
                arrayOfInt[1] = this.entityAtlas.frames.frames[frameDelays[5]].pivotY;
            } else {
                arrayOfInt[0] = this.entityAtlas.currentFrame().pivotX;
                arrayOfInt[1] = this.entityAtlas.currentFrame().pivotY;
            }
        } else if (i == 8) {
            arrayOfInt[0] = this.entityAtlas.frames.frames[0].pivotX;
            arrayOfInt[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (i == 1) {
            arrayOfInt[0] = this.entityAtlas.frames.frames[0].pivotX;
            arrayOfInt[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (i == 4) {
            arrayOfInt[0] = this.entityAtlas.frames.frames[0].pivotX;
            arrayOfInt[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (i == 5) {
            arrayOfInt[0] = this.entityAtlas.frames.frames[0].pivotX;
            arrayOfInt[1] = this.entityAtlas.frames.frames[0].pivotY;
        } else if (i == 2) {
            arrayOfInt[0] = this.enemyAtlas.frames.frames[spriteIndexA].pivotX;
            arrayOfInt[1] = this.enemyAtlas.frames.frames[spriteIndexA].pivotY;
        } else if (i == 14) {
            arrayOfInt[0] = this.envAtlas.frames.frames[0].pivotX;
            arrayOfInt[1] = this.envAtlas.frames.frames[0].pivotY;
        } else if (i == 15) {
            arrayOfInt[0] = this.envAtlas.frames.frames[1].pivotX;
            arrayOfInt[1] = this.envAtlas.frames.frames[1].pivotY;
        } else {
            arrayOfInt[0] = this.enemyAtlas.currentFrame().pivotX;
            arrayOfInt[1] = this.enemyAtlas.currentFrame().pivotY;
        }
        return arrayOfInt;
    }

    public final int getFrameWidth(int paramInt) {
        int i = 0;
        int j = this.session.game.entities[paramInt].getKind();
        int k = this.session.game.entities[paramInt].getState();
        if (j == 0) {
            if (k == 1 || k == 9) {
                i = this.entityAtlas.frames.frames[frameDelays[4]].width;
            } else if (k == 12 || k == 13) {
                i = this.entityAtlas.frames.frames[frameDelays[2]].width;
            } else if (k == 0) {
                i = this.entityAtlas.frames.frames[frameDelays[5]].width;
            } else {
                i = this.entityAtlas.frameWidth();
            }
        } else if (j == 8) {
            i = this.entityAtlas.frames.frames[0].width;
        } else if (j == 1) {
            i = this.entityAtlas.frames.frames[0].width;
        } else if (j == 4) {
            i = this.entityAtlas.frames.frames[0].width;
        } else if (j == 5) {
            i = this.entityAtlas.frames.frames[0].width;
        } else if (j == 2) {
            i = this.enemyAtlas.frames.frames[spriteIndexA].width;
        } else if (j == 14) {
            i = this.envAtlas.frames.frames[0].width;
        } else if (j == 15) {
            i = this.envAtlas.frames.frames[1].width;
        } else if (j == 3 || j == 7 || j == 10) {
            i = this.enemyAtlas.frameWidth() * 3 >> 2;
        } else {
            i = this.enemyAtlas.frameWidth();
        }
        return i;
    }

    public final int getFrameHeight(int paramInt) {
        int k;
        int j;
        int i = 0;
        if ((j = this.session.game.entities[paramInt].getKind()) == 0) {
            if ((k = this.session.game.entities[paramInt].getState()) == 13 || k == 12 || k == 11) {
                if (CellSize.cellHeight == 21) {
                    i = this.entityAtlas.frameHeight() - (CellSize.cellHeight >> 1);
                } else {
                    i = this.entityAtlas.frameHeight() - CellSize.cellHeight * 3 / 4;
                }
            } else if (k == 0 || k == 4) {
                i = this.entityAtlas.frames.frames[frameDelays[0]].height;
            } else {
                i = this.entityAtlas.frames.frames[8].height;
            }
        } else if (j == 2 || j == 6) {
            i = this.enemyAtlas.frameHeight();
        } else if (j == 8) {
            i = this.entityAtlas.frames.frames[0].height;
        } else if (j == 5 || j == 1 || j == 4) {
            i = this.entityAtlas.frames.frames[0].height;
        } else if (j == 14) {
            i = this.envAtlas.frames.frames[0].height;
        } else if (j == 15) {
            i = this.envAtlas.frames.frames[1].height;
        } else if (j == 9 || j == 11) {
            i = Toolkit.screenHeight;
        } else if (j == 3 || j == 7 || j == 10) {
            i = this.enemyAtlas.frameHeight() * 3 >> 2;
        } else {
            i = this.enemyAtlas.frameHeight();
        }
        return i;
    }

    public final void setBuffer(Entity[] paramArrayOfEntity) {
        int i = paramArrayOfEntity.length;
        this.prevStates = new int[i];
        this.prevFrames = new int[i];
        this.entityX = new int[i];
        this.entityY = new int[i];
    }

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

    public final void drawLoadingBar(Graphics paramGraphics, int paramInt) {
        int j;
        int i;
        if (this.loadingDrawn) {
            // Only the progress bar needs redrawing once the screen has been painted
            Font font = paramGraphics.getFont();
            paramGraphics.setColor(0);
            paramGraphics.setFont(this.game.font);
            j = Toolkit.screenWidth / 8;
            i = (Toolkit.screenHeight * 10) / 13;
            int m = Toolkit.screenWidth - j * 2;
            int k = this.game.font.getHeight() + 4;
            paramGraphics.drawRect(j, i, m, k);
            paramGraphics.setColor(0, 0, 32);
            paramGraphics.fillRect(j + 1, i + 1, m - 1, k - 1);
            paramGraphics.setColor(0, 0, 128);
            paramGraphics.fillRect(j + 1, i + 1, (m - 1) * this.game.pendingTicks / 100, k - 1);
            Toolkit.drawShadowText(paramGraphics, String.valueOf(this.game.pendingTicks) + "%", j + m / 2, i + 2, 16777215, 0, 17);
            paramGraphics.setFont(font);
            paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
            this.loadingDrawn = true;
            return;
        }
        if (this.loadingImage == null) {
            paramGraphics.setColor(1278147);
            paramGraphics.fillRect(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
            Font font = paramGraphics.getFont();
            paramGraphics.setFont(this.game.font);
            Toolkit.drawShadowText(paramGraphics, this.game.strings.getText(36), Toolkit.screenWidth >> 1, Toolkit.screenHeight >> 1, 0, 16777215, 33);
            paramGraphics.setFont(font);
            this.loadingDrawn = true;
            return;
        }
        i = this.loadingImage.frames.frames[1].height;
        for (j = 0; j < Toolkit.screenHeight; j += i) {
            this.loadingImage.drawFrame(paramGraphics, 0, j, 1, true);
        }
        j = Toolkit.screenHeight / 2 - this.loadingImage.frameHeightAt(0) * 10 / 15;
        this.loadingImage.drawFrame(paramGraphics, Toolkit.screenWidth >> 1, j, 0, true);
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        Font font = paramGraphics.getFont();
        paramGraphics.setFont(this.game.font);
        Toolkit.drawShadowText(paramGraphics, this.game.strings.getText(36), Toolkit.screenWidth >> 1, Toolkit.screenHeight, 0, 16777215, 33);
        paramGraphics.setFont(font);
        Font font1 = paramGraphics.getFont();
        paramGraphics.setColor(0);
        paramGraphics.setFont(this.game.font);
        int k = Toolkit.screenWidth / 8;
        int n = (Toolkit.screenHeight * 10) / 13;
        int i1 = Toolkit.screenWidth - k * 2;
        int i2 = this.game.font.getHeight() + 4;
        paramGraphics.drawRect(k, n, i1, i2);
        paramGraphics.setColor(0, 0, 32);
        paramGraphics.fillRect(k + 1, n + 1, i1 - 1, i2 - 1);
        paramGraphics.setColor(0, 0, 128);
        paramGraphics.fillRect(k + 1, n + 1, (i1 - 1) * this.game.pendingTicks / 100, i2 - 1);
        Toolkit.drawShadowText(paramGraphics, String.valueOf(this.game.pendingTicks) + "%", k + i1 / 2, n + 2, 16777215, 0, 17);
        paramGraphics.setFont(font1);
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        this.loadingDrawn = true;
    }

    private final void drawBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, boolean paramBoolean) {
        int i = (paramInt7 * paramInt6) / paramInt8;
        int j;
        if (paramInt3 != noPage) {
            j = this.staticAtlas.frames.frames[paramInt3].height;
        } else {
            j = CellSize.cellHeight >> 1;
        }
        paramGraphics.setColor(paramInt4);
        if (paramBoolean) {
            paramGraphics.drawRect(paramInt1 - 1, paramInt2 - 1, paramInt6 + 1, j + 1);
        } else {
            paramGraphics.drawRect(paramInt1 - 1, paramInt2 - 1, i + 1, j + 1);
        }
        paramGraphics.setColor(paramInt5);
        paramGraphics.fillRect(paramInt1, paramInt2, i, j);
        if (paramInt3 != noPage)
            this.staticAtlas.drawFrame(paramGraphics, paramInt1 + i, paramInt2 - 1, paramInt3, true);
    }

    private final void drawBarSimple(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8) {
        drawBar(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8, false);
    }

    private final void drawLabel(Graphics paramGraphics, int paramInt1, int paramInt2, Font paramFont, int paramInt3, String paramString, int paramInt4) {
        paramGraphics.setColor(paramInt3);
        paramGraphics.setFont(paramFont);
        int i;
        if ((paramInt4 & 0x4) != 0) {
            i = 1;
        } else {
            i = Toolkit.screenWidth - 1;
        }
        if ((paramInt4 & 0x8) != 0)
            i -= this.staticAtlas.frames.frames[paramInt2].width + paramFont.stringWidth(paramString);
        this.staticAtlas.drawFrame(paramGraphics, i, paramInt1, paramInt2, true);
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        paramGraphics.drawString(paramString, i + this.staticAtlas.frames.frames[paramInt2].width, paramInt1, 20);
    }

    public final void drawPanelBack(Graphics paramGraphics) {
        int i = Toolkit.screenWidth / 10 - 8;
        int j = Toolkit.screenHeight / 10 - 8;
        int k = Toolkit.screenWidth - Toolkit.screenWidth / 5;
        int m = Toolkit.screenHeight - Toolkit.screenHeight / 5 - this.game.font.getHeight();
        paramGraphics.setColor(3886697);
        paramGraphics.fillRect(i, j, k + 2 * 8, m + 2 * 8);
        paramGraphics.setColor(7641807);
        paramGraphics.drawRect(i + 2, j + 2, k + 11, m + 11);
    }

    public final void drawPauseMenu(Graphics paramGraphics) {
        int k = Toolkit.screenWidth / 16;
        int j = Toolkit.screenHeight / 8;
        int m = Toolkit.screenHeight - j;
        paramGraphics.setColor(3886697);
        paramGraphics.fillRect(k, j, Toolkit.screenWidth - k * 2, Toolkit.screenHeight - j * 2);
        paramGraphics.setColor(7641807);
        paramGraphics.drawRect(k + 2, j + 2, Toolkit.screenWidth - (k + 2) * 2, Toolkit.screenHeight - (j + 2) * 2);
        paramGraphics.setFont(this.game.font);
        Toolkit.drawShadowText(paramGraphics, this.game.strings.getText(136), Toolkit.screenWidth >> 1, j + m / 16, 16777215, 986895, 17);
        paramGraphics.setFont(this.game.smallFont);
        int i = this.game.font.getHeight() * 2;
        if (Toolkit.screenHeight <= 135)
            i = this.game.font.getHeight();
        Toolkit.drawPage(paramGraphics, this.pageIndex, Toolkit.screenWidth >> 1, j + m / 16 + i, 16777215, 17, false);
        i = this.game.smallFont.getHeight() / 2 + 2;
        int i1 = this.game.smallFont.charWidth('O') + 3;
        int i2 = Toolkit.screenWidth - k - i1 * 5;
        int n = m - i;
        this.game.smallFont.getHeight();
        // Arrow pointing to the previous page
        if (this.pageIndex != 0) {
            paramGraphics.setColor(7641807);
            paramGraphics.drawLine(i2 - i1 / 2, n - i / 4, i2 + i1 / 2, n - i / 4 + i / 2);
            paramGraphics.drawLine(i2 - i1 / 2, n - i / 4, i2 + i1 / 2, n - i / 4 - i / 2);
        }
        paramGraphics.setColor(16777215);
        Toolkit.drawShadowText(paramGraphics, String.valueOf(Integer.toString(this.pageIndex + 1)) + "/" + Integer.toString(this.pageCount), i2 + i1, n - i, 16777215, 0, 20);
        int i4 = Toolkit.screenWidth - Toolkit.screenWidth / 16 - i1 * 1;
        // Arrow pointing to the next page
        if (this.pageIndex != this.pageCount - 1) {
            paramGraphics.setColor(7641807);
            paramGraphics.setColor(7641807);
            paramGraphics.drawLine(i4 - i1 / 2, n - i / 4 + i / 2, i4 + i1 / 2, n - i / 4);
            paramGraphics.drawLine(i4 - i1 / 2, n - i / 4 - i / 2, i4 + i1 / 2, n - i / 4);
        }
    }

    private final void drawScoreText(Graphics paramGraphics, int paramInt) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 10000;
        stringBuffer.append("x");
        int j;
        for (j = 4; j > 0; j--) {
            int k = 0;
            k = paramInt / i;
            stringBuffer.append(k);
            paramInt -= k * i;
            i /= 10;
            if (j == 3)
                stringBuffer.append('.');
        }
        drawLabel(paramGraphics, 1 + this.staticAtlas.frames.frames[20].height, 1, this.game.smallFont, 65280, stringBuffer.toString(), 4);
    }

    private final void drawHud(Graphics paramGraphics, int paramInt) {
        if (this.game.state != 10)
            if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8)
                return;
        StringBuffer stringBuffer = new StringBuffer();
        paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        paramGraphics.setFont(this.game.smallFont);
        drawBarSimple(paramGraphics, 2, 1, 20, 1348550, 4506614, Toolkit.screenWidth >> 1, this.session.game.entities[LevelManager.playerIndex].energy, Entity.maxEnergy[this.session.game.entities[LevelManager.playerIndex].getKind()]);
        int j = 0;
        if ((j = this.session.game.entities[LevelManager.playerIndex].score) > 0)
            drawScoreText(paramGraphics, j);
        if (paramInt == 1 || paramInt == 4 || paramInt == 5 || paramInt == 8) {
            if (paramInt == 8) {
                int k = 0;
                if (this.session.game.badgeCount < (Toolkit.savedLevel == 2 && this.session.levelDone[Toolkit.savedLevel] ? LevelManager.thresholdsAlt[0][Toolkit.savedLevel] : LevelManager.thresholdsNormal[0][Toolkit.savedLevel])) {
                    k = 16777215;
                } else {
                    k = 65280;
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
                drawLabel(paramGraphics, 1, 23, this.game.smallFont, k, stringBuffer.toString(), 8);
            } else if (!this.session.game.pending) {
                drawBar(paramGraphics, 1, Toolkit.screenHeight - this.staticAtlas.frames.frames[23].height, noPage, 13133575, 16291623, Toolkit.screenWidth >> 1, this.session.game.entities[LevelManager.playerIndex].stamina, this.session.game.mapPixelWidth - (Toolkit.screenWidth * 2 << 9), true);
                Toolkit.drawShadowText(paramGraphics, this.game.strings.getText(41), (Toolkit.screenWidth >> 1) + 3, Toolkit.screenHeight, 16777215, 0, 36);
            }
        } else if (Toolkit.savedLevel == 2) {
            boolean bool = false;
            if (Toolkit.savedLevel == 2 && this.session.levelDone[Toolkit.savedLevel])
                bool = true;
            int i = 0;
            if (bool) {
                if (this.session.game.badgeCount < LevelManager.thresholdsAlt[0][Toolkit.savedLevel]) {
                    i = 16777215;
                } else {
                    i = 65280;
                }
            } else if (this.session.game.badgeCount < LevelManager.thresholdsNormal[0][Toolkit.savedLevel]) {
                i = 16777215;
            } else {
                i = 65280;
            }
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append('x');
            stringBuffer.append(this.session.game.badgeCount);
            stringBuffer.append('/');
            if (bool) {
                stringBuffer.append(LevelManager.thresholdsAlt[0][Toolkit.savedLevel]);
            } else {
                stringBuffer.append(LevelManager.thresholdsNormal[0][Toolkit.savedLevel]);
            }
            drawLabel(paramGraphics, 1, 10, this.game.smallFont, i, stringBuffer.toString(), 8);
            if (bool) {
                if (this.session.game.tokenCount < LevelManager.thresholdsAlt[1][Toolkit.savedLevel]) {
                    i = 16777215;
                } else {
                    i = 65280;
                }
            } else if (this.session.game.tokenCount < LevelManager.thresholdsNormal[1][Toolkit.savedLevel]) {
                i = 16777215;
            } else {
                i = 65280;
            }
            stringBuffer.delete(1, stringBuffer.length());
            stringBuffer.append(this.session.game.tokenCount);
            stringBuffer.append('/');
            if (bool) {
                stringBuffer.append(LevelManager.thresholdsAlt[1][Toolkit.savedLevel]);
            } else {
                stringBuffer.append(LevelManager.thresholdsNormal[1][Toolkit.savedLevel]);
            }
            drawLabel(paramGraphics, 1 + Math.max(this.staticAtlas.frames.frames[10].height, this.game.smallFont.getHeight()), 13, this.game.smallFont, i, stringBuffer.toString(), 8);
        }
        if (!this.session.game.pending)
            if (Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) {
                paramGraphics.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
                paramGraphics.setColor(16777215);
                String str = null;
                if (Toolkit.savedLevel == 5) {
                    str = this.game.strings.getText(128);
                } else {
                    str = this.game.strings.getText(129);
                }
                paramGraphics.drawString(str, 4 + CellSize.cellHeight * 3 + 2, Toolkit.screenHeight - Math.max(10, this.game.smallFont.getHeight()) - 3, 36);
                drawBar(paramGraphics, 4, Toolkit.screenHeight - Math.max(10, this.game.smallFont.getHeight()) - this.staticAtlas.frames.frames[23].height - 3, noPage, 13565952, 16711680, CellSize.cellHeight * 3, this.session.game.entities[LevelManager.targetIndex].energy, Entity.maxEnergy[this.session.game.entities[LevelManager.targetIndex].getKind()], false);
                int preferredWidth = 0;
                preferredWidth = this.session.game.mapPixelWidth;
                drawBar(paramGraphics, 4, Toolkit.screenHeight - this.staticAtlas.frames.frames[23].height, noPage, 13133575, 16291623, Toolkit.screenWidth >> 1, this.session.game.entities[LevelManager.playerIndex].stamina, preferredWidth, true);
                paramGraphics.setColor(16777215);
                paramGraphics.drawString(this.game.strings.getText(41), 4 + (Toolkit.screenWidth >> 1) + 2, Toolkit.screenHeight, 36);
            }
    }
}
