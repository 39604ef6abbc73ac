package main;

import static common.Emulator.*;

import org.junit.Test;

public class Probe {
    static String e(int i) throws Exception {
        String p = "canvas.game.levels.game.entities." + i + ".";
        return "k" + get(p + "kind") + " s" + get(p + "state") + " x" + (((Integer) get(p + "posX")).intValue() >> 9) + " y" + (((Integer) get(p + "posY")).intValue() >> 9)
            + " vx" + get(p + "velX") + " vy" + get(p + "velY") + " en" + get(p + "energy") + " d" + get(p + "drawWidth") + "x" + get(p + "drawHeight");
    }
    static void dump(String tag) throws Exception {
        int pi = ((Integer) getStatic("main.LevelManager", "playerIndex")).intValue();
        int ti = ((Integer) getStatic("main.LevelManager", "targetIndex")).intValue();
        System.out.println("PROBE " + tag + " st" + get("canvas.game.state") + " P " + e(pi) + " | T " + e(ti) + " proj " + ((java.util.Vector) get("canvas.game.levels.game.projectiles")).size() + " cam " + get("canvas.game.levels.game.cameraX") + " status " + get("canvas.game.levels.game.status"));
    }

    @Test
    public void probe() throws Exception {
        startLevel(Integer.getInteger("level", 1).intValue());
        Object[] ents = (Object[]) get("canvas.game.levels.game.entities");
        for (int i = 0; i < ents.length && i < 8; i++) System.out.println("PROBE " + i + " " + e(i));
        for (int t = 0; t < 12; t++) {
            if (t % 3 == 0) hold(SELECT, 150);
            if (t == 4) hold(UP, 300);
            Thread.sleep(400);
            dump("t" + t);
            if (get("canvas.game.state").equals(new Integer(22))) press(LEFT_SOFT);
        }
    }
}
