package main;

import common.Toolkit;

/**
 * Takes turns among the enemies that shoot: every second the next one
 * near the player that is awake gets the fire flag.
 */
public final class EntityList {
    private Entity[] entities;
    private int next;
    private int time;

    public EntityList(LevelManager level) {
    }

    public final void setEntities(Entity[] entities) {
        this.entities = entities;
    }

    public final void update(int ms) {
        if ((this.time += ms) < 1000) {
            return;
        }
        this.time = 0;
        for (int i = this.entities.length; i > 0; i--) {
            Entity entity = this.entities[this.next = (this.next + 1) % this.entities.length];
            int kind = entity.getKind();
            if ((kind == 2 || kind == 3 || kind == 6 || kind == 11) && entity.isActive() && entity.getState() != 6
                    && entity.getState() != 17 && Toolkit.abs(entity.getDeltaX()) < Toolkit.screenWidth) {
                entity.setStateWith(16, 0);
                return;
            }
        }
    }
}
