/*
 * Checks the scrolling levels' rules: the waypoint file loaded by main.PathSegment, asteroid
 * spawning in level 7 as the player moves on, chunked entity updates, effect emitters, and which
 * side shots hurt. field() reads a public int field by reflection, since segments are only reached
 * as Object.
 */
package main;

import static common.Emulator.*;
import static main.PlatformLevelTest.*;
import static main.ScrollingLevelTest.enemyAhead;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The rules the scrolling levels rest on: the waypoint file, the spawning, firing and hits. */
public class ScrollingRulesTest {
    @After
    public void end() throws Exception {
        stop();
    }

    static int field(Object segment, String name) throws Exception {
        return segment.getClass().getField(name).getInt(segment);
    }

    @Test
    public void theWaypointFileGivesEachChunkItsSegments() throws Exception {
        start();
        // loadPaths returns one segment array per chunk asked for. generator7.txt gives the first
        // chunk three segments, and the second one is checked here.
        Object[] paths = (Object[]) callStatic("main.PathSegment", "loadPaths", new Object[] {"/generator7.txt", new Integer(3)});
        assertEquals(3, paths.length);
        Object[] first = (Object[]) paths[0];
        assertEquals(3, first.length);
        assertEquals(176, field(first[1], "offsetX"));
        assertEquals(120, field(first[1], "offsetY"));
        assertEquals(-6000, field(first[1], "velocityX"));
        assertEquals(800, field(first[1], "velocityY"));
        assertEquals(7, field(first[1], "kind"));
        assertEquals(1500, field(first[1], "delay"));
        assertEquals(-1, field(((Object[]) paths[1])[0], "velocityX"));
        assertEquals(3, ((Object[]) paths[2]).length);
        paths = (Object[]) callStatic("main.PathSegment", "loadPaths", new Object[] {"/generator7.txt", new Integer(4)});
        // Asking for four chunks leaves the fourth null, and a missing file still yields an array
        // of the length asked for.
        assertNull(paths[3]);
        assertEquals(4, ((Object[]) callStatic("main.PathSegment", "loadPaths", new Object[] {"/none.txt", new Integer(4)})).length);
        Object[] built = (Object[]) callStatic("main.PathSegment", "buildPaths", new Object[] {new Integer(7), new Integer(7), new Integer(9)});
        assertEquals(3, built.length);
        assertEquals(-1, field(built[0], "velocityY"));
        assertEquals(7, field(built[2], "kind"));
    }

    @Test
    public void levelSevenSpawnsAsteroidsFromTheWaypointsAsSparkyMovesOn() throws Exception {
        startLevel(7);
        assertEquals(3, ((Object[]) get(LEVEL + "entities")).length);
        // the first asteroid is aimed at Sparky, who is still in the first chunk
        set(LEVEL + "waypoints.0.0.velocityX", new Integer(-1));
        set(LEVEL + "waypoints.0.0.velocityY", new Integer(-1));
        // Entity 1 must become kind 7, and chunk 0's waypoint index must advance to 1.
        waitFor(entity(1) + "kind", new Integer(7), 3000);
        waitFor(LEVEL + "waypointIndex.0", new Integer(1), 1000);
        waitFor(entity(1) + "state", new Integer(0), 1000);
        int x = number(entity(1) + "posX");
        // The asteroid enters at least 170 pixels right of the camera and then moves left.
        assertTrue(x >= number(LEVEL + "cameraX") + (170 << 9));
        Thread.sleep(300);
        assertTrue(number(entity(1) + "posX") < x);
        place(betty(), 30, 7);
        // Moving the player to column 30 must advance chunk 1's waypoints within 4 s.
        waitFor(LEVEL + "waypointIndex.1", new Integer(1), 4000);
        assertTrue(number(entity(2) + "kind") == 7 || number(entity(1) + "velY") != 0);
    }

    /** Level 4 updates its entities 30 a frame: the last one too, and all of them where there are fewer. */
    @Test
    public void chunkedUpdatesReachEveryEntity() throws Exception {
        startLevel(4);
        String scooter = betty();
        Object[] all = (Object[]) get(LEVEL + "entities");
        String last = entity(all.length - 1);
        set(last + "posY", get(scooter + "posY"));
        set(last + "posX", new Integer(number(scooter + "posX") + (4 << 9)));
        // The last entity, placed 4 pixels ahead of the scooter, must hurt it, which shows the
        // chunked update reaches the end of the array.
        waitUntil(scooter + "energy", true, 100, 2000);
        // the same level with ten entities, as it starts
        Object[] few = (Object[]) Array.newInstance(all.getClass().getComponentType(), 10);
        System.arraycopy(all, 0, few, 0, few.length);
        set(LEVEL + "entities", few);
        set(LEVEL + "updateChunk", new Integer(-1));
        set(scooter + "energy", new Integer(100));
        enemyAhead(7, 4);
        waitUntil(scooter + "energy", true, 100, 2000);
    }

    @Test
    public void theEffectsLayerEmittersFireWhileOnScreen() throws Exception {
        startLevel(3);
        Vector shots = (Vector) get(LEVEL + "projectiles");
        long end = System.currentTimeMillis() + 3000;
        boolean emitted = false;
        while (!emitted && System.currentTimeMillis() < end) {
            place(betty(), 26, 7);
            // toArray takes a snapshot, so the loop does not index the Vector while the game
            // changes it. Betty is placed at column 26 again on each poll.
            Object[] flying = shots.toArray();
            for (int i = 0; i < flying.length; i++) {
                emitted |= field(flying[i], "ownerKind") == 15;
            }
            Thread.sleep(20);
        }
        assertTrue(emitted);
    }

    @Test
    public void shotsHitOnlyTheOtherSideAndTwoShotsDestroyARobotScooter() throws Exception {
        startLevel(3);
        String x5 = betty();
        hold(SELECT, 100);
        Vector shots = (Vector) get(LEVEL + "projectiles");
        assertEquals(1, shots.size());
        assertEquals(0, field(shots.elementAt(0), "ownerKind"));
        // Waits up to 2 s, in 20 ms steps, for the player's own shot to leave. Energy still at 100
        // shows the shot did not hurt its owner.
        for (int i = 0; i < 100 && shots.size() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(100, number(x5 + "energy"));
        String enemy = enemyAhead(6, 80);
        hold(SELECT, 100);
        waitUntil(enemy + "energy", true, 40, 2000);
        // One shot takes the robot scooter below 40 energy and sets counter to 1. A second shot is
        // fired only if it still has energy.
        assertEquals(1, number(enemy + "counter"));
        if (number(enemy + "energy") > 0) {
            hold(SELECT, 100);
        }
        waitFor(enemy + "state", new Integer(7), 2000);
        enemy = enemyAhead(6, 100);
        set(enemy + "charge", new Integer(0));
        // Dropping the final dot makes the path name the entity itself, so setStateWith(16, 0) is
        // called on it. With charge 0, its shot must cost the player 20 energy.
        call(enemy.substring(0, enemy.length() - 1), "setStateWith", new Object[] {new Integer(16), new Integer(0)});
        waitUntil(x5 + "energy", true, 100, 3000);
        assertEquals(80, number(x5 + "energy"));
    }
}
