/*
 * Each tick snapshots and clears onGround, copies state to action, counts down timer, charge and
 * stateTime, sets velocity by kind, fires when the fire flag is set and the cooldown is over, and
 * moves by velocity times ms. Only applyCollision sets onGround, so it must run between ticks for
 * an entity to count as standing. Input flags arrive through setStateWith, clearState and
 * clearInput. Damage, pick-ups and deaths change energy, score and the level's status, and shots
 * go to the level's projectiles.
 */
package main;

import common.Animation;
import common.CellSize;
import common.Toolkit;

/**
 * A creature of a level: a player (kinds 0, 1, 4, 5, 8), an enemy, a chaser (9, 11) or a hazard (15).
 * Positions are pixels << 9; velocities are (pixels << 9 per ms) << 7.
 * Entities are steered by input flags: 1 left, 2 right, 4 up, 8 down, 16 fire.
 * States: 0 on the ground, 1 rising, 2 striking, 4 crouching, 6 exploding, 7 gone, 8 asleep,
 * 9 falling, 11 hurt, 12 moving along a ceiling, 13 hanging, 14 cruising, 16 caught (back at the checkpoint),
 * 17 dormant, 19 switched on, 30 breathing fire.
 */
public final class Entity {
    /**
     * Tables indexed by kind; nothing here fills them, so they must be set before the first tick,
     * strike, fire or knockback.
     */
    public static int[] walkSpeeds, jumpSpeeds, walkAccels, jumpAccels, delays;
    public static final int[] fallDamage = {100, 100, 0, 0, 100, 100, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed by kind 0 to 15; gives energy at creation, on revival by place and on a full
     * pick-up.
     */
    public static final int[] maxEnergy = {100, 100, 40, 60, 100, 100, 40, 20, 100, 100, 20, 100, 40, 40, 20, 1};
    /**
     * Added to velY once per ms: from rest, MAX_FALL is reached after 26000 / 80 = 325 ms.
     */
    private static final int GRAVITY = 80;
    private static final int MAX_FALL = 26000;

    private LevelManager level;
    private int index;
    private int kind;
    private int state;
    private int action;
    private int facing;
    private int flags;
    /**
     * Ms left in a timed state; when it runs out, tick sets state 0, and for an exploding player
     * it ends the level with status 3.
     */
    private int stateTime;
    private int timer;
    /**
     * Ms gathered toward the next turn or bob, compared with the kind's delay.
     */
    private int patrolTime;
    /**
     * Set only by applyCollision on a floor; read and cleared by the next tick.
     */
    private boolean onGround;

    public int posX, posY, velX, velY;
    public int hitOffsetX, hitOffsetY;
    public int drawWidth, drawHeight, drawX, drawY;
    public int energy;
    public int anchorX;
    /**
     * Shots Betty fires back while frozen; pick-up 4 adds three.
     */
    public int charges = 5;
    /**
     * Ms until the next fire, set to the kind's delay and floored at 0.
     */
    public int charge;
    public int counter;
    public int velocity;
    public int hitCount;
    public int score;
    public int stamina;
    public int lastFrame = -1;
    // bound to the chase of levels 5 and 8: the chaser runs after Betty, who strikes back with her charges
    public boolean frozen;
    public boolean collided;
    public boolean overlayPending;
    public Animation overlay;
    public Animation[] sprites;

    public Entity(int x, int y, int kind, LevelManager level, int index) {
        this.level = level;
        this.posX = x;
        this.posY = y;
        this.kind = kind;
        this.index = index;
        this.energy = maxEnergy[kind];
        // Players and chasers start facing right (2); all others face left (1).
        this.facing = (kind == 0 || kind == 1 || kind == 4 || kind == 5 || kind == 8 || kind == 9 || kind == 11) ? 2 : 1;
        if (kind == 12 || kind == 13) {
            this.state = 17;
        } else if (kind == 15) {
            this.state = 19;
        } else if (kind == 1 || kind == 4 || kind == 5 || kind == 8) {
            this.state = 14;
        }
        // Kind 7 spreads its counter over 0 to 2 by index; index 7 gives 1.
        this.counter = kind == 7 ? index % 3 : 0;
    }

    // puts the entity at a new place; one that was gone or asleep comes back whole
    public final void place(int x, int y, int kind, int index) {
        // The old state decides revival, but energy comes from the new kind; state itself is kept,
        // so a gone entity stays gone until setEnabled or activate.
        if (this.state == 7 || this.state == 8) {
            this.energy = maxEnergy[kind];
            this.counter = kind == 7 ? index % 3 : 0;
        }
        this.posX = x;
        this.posY = y;
        this.kind = kind;
        this.index = index;
        this.velX = this.velY = this.hitOffsetX = this.hitOffsetY = 0;
        this.timer = 500;
    }

    // the player is back at the checkpoint, caught for a second
    public final void placeAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.velX = this.velY = this.hitOffsetX = this.hitOffsetY = 0;
        this.state = 16;
        // After 1000 ms, tick returns the player to state 0.
        this.stateTime = 1000;
    }

    public final void setPosX(int x) {
        this.posX = x;
    }

    public final void setPosY(int y) {
        this.posY = y;
    }

    public final void moveHorizontal(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    public final void addVelocity(int dx, int dy) {
        this.velX += dx;
        this.velY += dy;
    }

    public final int getX() {
        return this.posX >> 9;
    }

    public final int getY() {
        return this.posY >> 9;
    }

    public final int getCenterX() {
        // Pixel x of the box middle: x 100, drawX 8 and width 16 give 100.
        return getX() - this.drawX + (this.drawWidth >> 1);
    }

    public final int getCenterY() {
        return getY() - this.drawY + (this.drawHeight >> 1);
    }

    public final int getNextLeft() {
        return this.posX + this.hitOffsetX;
    }

    public final int getNextRight() {
        // drawWidth << 8 is half the width in position units: width 16 adds 8 pixels.
        return this.posX + this.hitOffsetX + (this.drawWidth << 8);
    }

    // the reference the caller measures the height up from: the feet after this step
    public final int getNextTop() {
        return this.posY + this.hitOffsetY;
    }

    public final int getNextBottom() {
        return this.posY + this.hitOffsetY;
    }

    public final int getMoveDirection() {
        return this.velX < 0 ? 1 : this.velX > 0 ? 2 : 0;
    }

    public final int getDeltaX() {
        return (this.level.entities[LevelManager.playerIndex].posX - this.posX) >> 9;
    }

    public final int getDeltaY() {
        return Toolkit.abs((this.level.entities[LevelManager.playerIndex].posY - this.posY) >> 9);
    }

    // Betty strikes as soon as fire is pressed
    public final void setStateWith(int flag, int value) {
        this.flags |= flag;
        // The flag stays set until cleared; a fire press while hanging, hurt or caught only sets
        // it.
        if (flag == 16 && this.kind == 0 && (this.state == 0 || this.state == 1 || this.state == 4 || this.state == 9)) {
            strike();
        }
    }

    public final void clearState(int flag) {
        this.flags &= ~flag;
    }

    public final void clearInput() {
        this.flags = 0;
    }

    public final int getState() {
        return this.state;
    }

    // the state of the previous frame
    public final int getAction() {
        return this.action;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getFacing() {
        return this.facing;
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    // the head met a ceiling: Betty hangs from it
    public final void land() {
        this.velY = 0;
        // A hurt or caught Betty only stops; other kinds just lose vertical speed.
        if (this.kind == 0 && this.state != 11 && this.state != 16) {
            this.state = 13;
        }
    }

    // 16 floor, 8 ceiling, 4 wall on the right, 2 wall on the left
    public final void applyCollision(int flags, boolean b) {
        // A floor counts only while the entity is not moving up, so a rising entity is not stopped
        // by it; landing also resets hitCount.
        if ((flags & 16) != 0 && this.velY >= 0) {
            this.velY = 0;
            this.onGround = true;
            this.hitCount = 0;
        }
        if ((flags & 8) != 0 && this.velY < 0) {
            this.velY = 0;
        }
        // 6 matches either wall; every kind but Betty turns away, so a wall on the right makes it
        // face left.
        if ((flags & 6) != 0) {
            this.velX = 0;
            if (this.kind != 0) {
                this.facing = (flags & 4) != 0 ? 1 : 2;
            }
        }
    }

    public final void applyDamage(int amount, boolean knock) {
        // No damage while exploding, gone, caught or hurt, which gives a hurt Betty 500 ms of
        // grace.
        if (this.state == 6 || this.state == 7 || this.state == 16 || this.state == 11) {
            return;
        }
        this.energy -= amount;
        this.overlayPending = true;
        this.hitCount++;
        if (this.energy <= 0) {
            this.energy = 0;
            explode();
        } else if (knock && this.kind == 0) {
            this.state = 11;
            this.stateTime = 500;
            // The knockback goes against her facing: facing right gives velX -walkAccels[0].
            this.velX = this.facing == 2 ? -walkAccels[0] : walkAccels[0];
        }
    }

    private final void explode() {
        this.state = 6;
        // The player's status changes when these 800 ms run out in tick.
        this.stateTime = 800;
        this.velX = this.velY = 0;
        SoundManager.playSound(6, false);
        // An enemy's death pays the player 100 points and calls wakeEntities on the level.
        if (!isPlayer()) {
            this.level.entities[LevelManager.playerIndex].score += 100;
            this.level.wakeEntities();
        }
    }

    private final boolean isPlayer() {
        return this.level.entities[LevelManager.playerIndex] == this;
    }

    // a pick-up (3 energy, 4 charges, 5 and 6 points, 20 full energy) or a bumper (8, 9, 10, 19)
    public final void notify(int item) {
        switch (item) {
            case 3:
                // Half the maximum, capped: kind 0 with 70 energy gets min(100, 120) = 100.
                this.energy = Math.min(maxEnergy[this.kind], this.energy + (maxEnergy[this.kind] >> 1));
                break;
            case 4:
                this.charges += 3;
                break;
            case 5:
                this.score += 100;
                break;
            case 6:
                this.score += 200;
                break;
            case 20:
                this.energy = maxEnergy[this.kind];
                break;
            default:
                // Only state and onGround change here; velocity is untouched.
                this.onGround = false;
                this.state = 1;
                break;
        }
    }

    // 10: touched by another entity, 11: hit by a shot
    public final void setAnimation(int cause) {
        // The player loses 20 and is knocked back by any cause; kinds 6, 7 and 10 lose all their
        // energy on touch.
        if (isPlayer()) {
            applyDamage(20, true);
        } else if (cause == 11) {
            applyDamage(20, false);
            this.counter = this.kind == 6 ? 1 : this.counter;
        } else if (this.kind == 6 || this.kind == 7 || this.kind == 10) {
            applyDamage(this.energy, false);
        }
    }

    public final void setAnimations(Animation[] animations) {
        this.overlay = animations[0];
    }

    public final void onAnimationEnd() {
        if (this.state == 6) {
            this.state = 7;
        }
    }

    public final void setEnabled(boolean enabled) {
        if (enabled) {
            this.state = this.kind == 15 ? 19 : 0;
            if (this.kind == 15) {
                SoundManager.playSound(2, false);
            }
        } else {
            // Disabling keeps an exploding or gone entity gone; any other becomes asleep.
            this.state = (this.state == 6 || this.state == 7) ? 7 : 8;
        }
    }

    public final boolean isActive() {
        return this.state != 6 && this.state != 7 && this.state != 8;
    }

    public final void activate() {
        this.state = 0;
        this.overlayPending = true;
    }

    public final void setTimer(int time) {
        this.timer = time;
    }

    public final int getTimer() {
        return this.timer;
    }

    public final void advance(int ms) {
        if (this.sprites != null && this.lastFrame >= 0 && this.lastFrame < this.sprites.length) {
            this.sprites[this.lastFrame].update(ms);
        }
        if (this.overlay != null) {
            this.overlay.update(ms);
        }
    }

    public final void tick(int ms) {
        // The snapshot taken before clearing is this step's ground contact.
        boolean grounded = this.onGround;
        this.onGround = false;
        this.action = this.state;
        this.timer = Math.max(0, this.timer - ms);
        this.charge = Math.max(0, this.charge - ms);
        // Exploding or gone entities do not move; only the player counts stateTime down to status
        // 3.
        if (this.state == 6 || this.state == 7) {
            if (isPlayer() && (this.stateTime -= ms) <= 0) {
                this.level.status = 3;
            }
            return;
        }
        // Asleep and dormant entities keep still, with stateTime paused.
        if (this.state == 8 || this.state == 17) {
            return;
        }
        // Only a running countdown resets state; states without one persist.
        if (this.stateTime > 0 && (this.stateTime -= ms) <= 0) {
            this.state = 0;
        }
        switch (this.kind) {
            case 0:
                if (!tickBetty(ms, grounded)) {
                    return;
                }
                break;
            case 1:
            case 4:
            case 5:
            case 8:
                tickRider();
                break;
            case 9:
            case 11:
                // Chasers move only right, and only while frozen with right held; they get no
                // gravity.
                this.velX = this.frozen && (this.flags & 2) != 0 ? walkAccels[this.kind] : 0;
                break;
            case 7:
                // Starts moving left only from rest, so a velocity set elsewhere is kept.
                if (this.velX == 0 && this.velY == 0) {
                    this.velX = -walkAccels[7];
                }
                break;
            case 6:
            case 10:
                this.velX = -walkAccels[this.kind];
                if (this.kind == 10 && (this.patrolTime += ms) > delays[10]) {
                    this.patrolTime = 0;
                    // Every delays[10] ms the vertical speed flips between half walk speed down
                    // and up, starting down from rest; velocity keeps its sign.
                    this.velY = this.velY > 0 ? -(walkAccels[10] >> 1) : walkAccels[10] >> 1;
                    this.velocity = this.velY > 0 ? 1 : -1;
                }
                break;
            case 2:
            case 12:
            case 13:
                if ((this.patrolTime += ms) > delays[this.kind]) {
                    this.patrolTime = 0;
                    this.facing = 3 - this.facing;
                }
                // Stands still while a timed state such as a strike runs.
                this.velX = this.stateTime > 0 ? 0 : this.facing == 2 ? walkAccels[this.kind] : -walkAccels[this.kind];
                // fall through
            case 3:
                this.velY = Math.min(MAX_FALL, this.velY + GRAVITY * ms);
                break;
            // Unlisted kinds, such as 14 and 15, neither fire nor move.
            default:
                return;
        }
        if ((this.flags & 16) != 0 && this.kind != 0 && this.charge == 0) {
            fire();
        }
        // velX >> 7 is units per ms: a velX of 12800 over 20 ms moves 2000 units, about 3.9
        // pixels.
        this.hitOffsetX = (this.velX >> 7) * ms;
        this.hitOffsetY = (this.velY >> 7) * ms;
        this.posX += this.hitOffsetX;
        // While standing, only a rising step moves vertically, so gravity building each tick does
        // not sink the entity.
        if (!grounded || this.velY < 0) {
            this.posY += this.hitOffsetY;
        }
    }

    // walks, jumps, crouches, hangs and strikes by the input flags; false while caught
    private final boolean tickBetty(int ms, boolean grounded) {
        int walk = walkAccels[0];
        // Caught: held still until placeAt's 1000 ms end.
        if (this.state == 16) {
            this.velX = this.velY = 0;
            return false;
        }
        if (this.state == 12 || this.state == 13) {
            this.velY = 0;
            // Hanging moves at half walking speed; state 12 is moving, 13 still.
            this.velX = (this.flags & 1) != 0 ? -(walk >> 1) : (this.flags & 2) != 0 ? walk >> 1 : 0;
            this.state = this.velX != 0 ? 12 : 13;
            // She drops when down is held or when layer 4 has no tile at row (y - drawHeight) /
            // cellHeight - 1 in her column.
            if ((this.flags & 8) != 0 || this.level.tileLayers[4].getTile((getY() - this.drawHeight) / CellSize.cellHeight - 1, getX() / CellSize.cellWidth) == 0) {
                this.state = 9;
            }
        } else if (this.state != 11) {
            if ((this.flags & 1) != 0) {
                this.velX = -walk;
                this.facing = 1;
            } else if ((this.flags & 2) != 0) {
                this.velX = walk;
                this.facing = 2;
            } else {
                this.velX = 0;
            }
            // Reads as (grounded and down) or striking: crouching or striking stops her.
            if (grounded && (this.flags & 8) != 0 || this.state == 2) {
                this.velX = 0;
            }
            if (grounded && (this.flags & 4) != 0) {
                this.velY = -jumpSpeeds[0];
                // So the state below becomes rising.
                grounded = false;
            }
        }
        if (this.state != 12 && this.state != 13) {
            this.velY = Math.min(MAX_FALL, this.velY + GRAVITY * ms);
        }
        // Strike, hurt and hanging keep their states; otherwise airborne means rising or falling
        // by velY, and grounded means crouching or standing.
        if (this.state != 2 && this.state != 11 && this.state != 12 && this.state != 13) {
            if (!grounded) {
                this.state = this.velY < 0 ? 1 : 9;
            } else {
                this.state = (this.flags & 8) != 0 ? 4 : 0;
            }
        }
        this.stamina = this.posX;
        return true;
    }

    // a punch at the nearest enemy in reach, or a charge fired back while chased
    private final void strike() {
        this.state = 2;
        // 300 ms before tick returns her to state 0.
        this.stateTime = 300;
        if (this.frozen) {
            if (this.charges > 0) {
                this.charges--;
                // The shot starts half of min(drawHeight, 24) pixels above posY: drawHeight 32
                // gives 12 pixels.
                this.level.addProjectile(this.posX, this.posY - (Math.min(this.drawHeight, 24) << 8), this.facing, walkSpeeds[0], this.index, 0);
            }
            return;
        }
        int target = this.level.findTargetEntity();
        // A hit plays sound 5, a miss sound 4.
        if (target >= 0) {
            this.level.entities[target].applyDamage(20, true);
            SoundManager.playSound(5, false);
        } else {
            SoundManager.playSound(4, false);
        }
    }

    // steers up and down (Sparky also left and right), goes on by itself and fires while fire is held
    private final void tickRider() {
        int speed = walkAccels[this.kind];
        this.velY = (this.flags & 4) != 0 ? -speed : (this.flags & 8) != 0 ? speed : 0;
        if (this.kind == 5) {
            this.velX = (this.flags & 1) != 0 ? -speed : (this.flags & 2) != 0 ? speed : 0;
            this.facing = this.velX < 0 ? 1 : this.velX > 0 ? 2 : this.facing;
            this.velocity = this.velX < 0 ? -1 : this.velX > 0 ? 1 : 0;
        } else {
            // Kinds other than 5 always move right, twice as fast with right held.
            this.velX = (this.flags & 2) != 0 ? speed << 1 : speed;
            this.velocity = this.velY < 0 ? -1 : this.velY > 0 ? 1 : 0;
        }
        // Cruising (14) when no direction is held.
        this.state = (this.flags & 15) == 0 ? 14 : 0;
        int top = this.drawHeight << 9;
        // posY stays at least drawHeight pixels from the top, and posX keeps the whole width
        // inside the map.
        this.posY = Math.max(top, Math.min(this.level.mapPixelHeight, this.posY));
        this.posX = Math.max(0, Math.min(this.level.mapPixelWidth - (this.drawWidth << 9), this.posX));
        this.stamina = this.posX;
    }

    private final void fire() {
        int team = this.kind;
        // Riders shoot for team 0 and keep the fire flag, so they shoot every delay of their kind
        // while it is held.
        if (this.kind == 1 || this.kind == 4 || this.kind == 5 || this.kind == 8) {
            team = 0;
        } else {
            // Others shoot once per flag, toward the player (kind 6 always left), and pose for 400
            // ms; kind 11 breathes fire.
            this.flags &= ~16;
            this.facing = this.kind == 6 || getDeltaX() < 0 ? 1 : 2;
            if (this.kind != 6) {
                this.state = this.kind == 11 ? 30 : 2;
                this.stateTime = 400;
            }
            SoundManager.playSound(7, false);
        }
        this.charge = delays[this.kind];
        this.level.addProjectile(this.posX, this.posY - (Math.min(this.drawHeight, 24) << 8), this.facing, walkSpeeds[this.kind], this.index, team);
    }
}
