package main;

import common.Animation;

/**
 * A shot flying left (direction 1) or right (2); state 0 while it flies, 1 once it hit.
 * Kind 2 marks a shot whose animation ended: it is no longer drawn.
 */
public final class Projectile {
    public int ownerKind;
    public int state;
    public int kind;
    public Animation animation;
    private int posX, posY, lastX;
    private int direction;
    private int speed;

    public Projectile(int x, int y, int direction, int speed, Animation animation, int team) {
        this.posX = this.lastX = x << 9;
        this.posY = y << 9;
        this.direction = direction;
        this.speed = direction == 1 ? -speed : speed;
        this.animation = animation;
        this.ownerKind = team;
    }

    public final int getX() {
        return this.posX >> 9;
    }

    public final int getY() {
        return this.posY >> 9;
    }

    // the box spans the whole last step, so that a fast shot cannot pass through a thin target
    public final int getLeft() {
        return Math.min(getX(), this.lastX >> 9) - 2;
    }

    public final int getRight() {
        return Math.max(getX(), this.lastX >> 9) + 2;
    }

    public final int getTop() {
        return getY() - 2;
    }

    public final int getBottom() {
        return getY() + 2;
    }

    public final int getPhase() {
        return this.direction;
    }

    public final void setTileState(int tileState) {
        if (this.kind != 2) {
            this.kind = tileState;
        }
    }

    public final void expire() {
        this.state = 1;
        this.kind = 2;
    }

    public final void update(int ms) {
        this.lastX = this.posX;
        if (this.state == 0) {
            this.posX += this.speed * ms;
        }
    }
}
