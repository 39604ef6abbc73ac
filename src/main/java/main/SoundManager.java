/*
 * Manages a fixed table of ten static sound players addressed by index. Slots 0 and 1 are loaded
 * and released one at a time; slots 2–5 form the ambient group and 6–9 the enemy group, each
 * tracked by a loaded flag. playSound accepts at most one request per 100 ms and stops slots 2–9
 * before playing any of them. queueSound stores one request, which playQueued retries until the
 * rate limit lets it through. Load and unload methods return 0 when they acted and 1 otherwise;
 * loadLevelSounds instead returns 0xFF when sound is disabled.
 */
package main;

import common.Toolkit;

public final class SoundManager
{
    //{{{ Sound variables
    private static common.SoundPlayer[] sounds          = new common.SoundPlayer[10];
    
    /**
     * -1 lets the first play request pass the 100 ms check.
     */
    private static long                       lastPlayTime  = -1L;
    
    /**
     * -1 means nothing is queued.
     */
    private static int                        queuedIndex   = -1;
    private static boolean                    queuedLoop    = false;
    
    static boolean                    enemySoundsLoaded   = false;
    static boolean                    ambientSoundsLoaded = false;
    static boolean                    miscSoundsLoaded    = false;
    //}}}
    
    static
    {
        //Offset table, not used
        int[][] offsets =
        {
            {0, -1},
            {0, -1},
            {0, 1220},
            {3580, 4769},
            {7232, 7387},
            {11344, 11580},
            {15482, 16824},
            {19569, 19788},
            {21908, 22188},
            {25540, 25926}
        };
    }
    
    //{{{ queueSound() method
    public static final void queueSound(int index, boolean loop)
    {
        // Stops slots 2–9 at once and replaces any earlier queued request.
        stopAllSounds();
        queuedIndex = index;
        queuedLoop = loop;
    }
    //}}}
    
    //{{{ playSound() method
    public static final boolean playSound(int index, boolean loop)
    {
        //Allow at most one play request every 100 ms
        if (System.currentTimeMillis() - lastPlayTime < 100L) return false;
            
        // The timestamp is taken before the index and enabled checks, so out-of-range, empty or
        // disabled requests still use up the 100 ms window. true means the request was not
        // rate-limited, not that anything played.
        lastPlayTime = System.currentTimeMillis();
        
        if ((index < 0) || (index >= 10)) return true;
        
        if ((sounds[index] == null) || (!Toolkit.enabled)) return true;
        
        //Stop previous sound cues before playing new one
        //if value of index is above a certain threshold
        if (index > 1) stopAllSounds();
            
        sounds[index].play(-1, -1, loop);
        return true;
    }
    //}}}
    
    //{{{ stopSound() method
    public static final void stopSound(int index)
    {
        //Ignore
        if ((index < 0) || (index >= 10)) return;
        
        if (sounds[index] == null) return;
        
        //else stop sample
        sounds[index].stop();
    }
    //}}}
    
    //{{{ stopAllSounds() method
    public static final void stopAllSounds()
    {
        // Slots 0 and 1 are not stopped here.
        for (int index = 2; index < 10; index++) stopSound(index);
    }
    //}}}
    
    //{{{ playQueued() method
    public static final void playQueued()
    {
        // A rate-limited request stays queued for the next call; an accepted one is cleared even
        // if its slot held no player.
        if ((queuedIndex < 0) || (!playSound(queuedIndex, queuedLoop)))
            return;
            
        queuedIndex = -1;
    }
    //}}}
    
    //{{{ loadLogo() method
    public static final int loadLogo()
    {
        if (!Toolkit.enabled) return 1;
        
        // A second load while the player exists returns 1 and leaves it unchanged.
        if (sounds[0] == null)
        {
            sounds[0] = new common.SoundPlayer();
            sounds[0].load(0, 0, "gflogo");
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
    
    //{{{ loadIntro() method
    public static final int loadIntro()
    {
        if (!Toolkit.enabled) return 1;
        
        if (sounds[1] == null)
        {
            sounds[1] = new common.SoundPlayer();
            sounds[1].load(0, 0, "intro_betty");
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
    
    //{{{ loadLevelSounds() method
    public static final int loadLevelSounds(int level)
    {
        if (!Toolkit.enabled) return 0xFF;
        
        // Levels 3 and 4 return here while the enemy group is unloaded, so they load no ambient
        // sounds either.
        if (!enemySoundsLoaded)
        {
            //Enemies
            if ((level == 3) || (level == 4)) return 0;
            
            sounds[6] = new common.SoundPlayer();
            sounds[7] = new common.SoundPlayer();
            sounds[8] = new common.SoundPlayer();
            sounds[9] = new common.SoundPlayer();
            sounds[6].load(0, 0, "enemy_explode");
            sounds[7].load(70, 50, "enemy_shoot");
            sounds[8].load(40, 50, "item_pickup");
            sounds[9].load(90, 50, "watch_alarm");
            
            enemySoundsLoaded = true;
        }
        
        // Levels 3, 4, 6 and 7 only set the misc flag; levels 3 and 4 reach this point only once
        // the enemy group is already loaded.
        if ((level == 3) || (level == 4) || (level == 6) || (level == 7)) miscSoundsLoaded = true;
        else
        {
            //Ambient
            sounds[2] = new common.SoundPlayer();
            sounds[3] = new common.SoundPlayer();
            sounds[5] = new common.SoundPlayer();
            sounds[4] = new common.SoundPlayer();
            sounds[2].load(-1, -1, "amb_forcefield");
            sounds[3].load(-1, -1, "amb_jumper");
            sounds[5].load(-1, -1, "betty_punch");
            sounds[4].load(-1, -1, "betty_miss");
            ambientSoundsLoaded = true;
        }
        
        return 0;
    }
    //}}}
    
    //{{{ unloadAll() method
    public static final int unloadAll()
    {
        // Sub-results are ignored, so this returns 0 even when nothing was loaded.
        unloadLogo();
        unloadIntro();
        unloadGameSounds();
        return 0;
    }
    //}}}
    
    //{{{ unloadLogo() method
    public static final int unloadLogo()
    {
        if (sounds[0] != null)
        {
            sounds[0].release();
            sounds[0] = null;
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
    
    //{{{ unloadIntro() method
    public static final int unloadIntro()
    {
        if (sounds[1] != null)
        {
            sounds[1].stop();
            sounds[1].release();
            sounds[1] = null;
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
    
    //{{{ unloadGameSounds() method
    public static final int unloadGameSounds()
    {
        unloadEnemySounds();
        unloadAmbientSounds();
        resetMiscSounds();
        return 0;
    }
    //}}}
    
    //{{{ unloadEnemySounds
    private static final int unloadEnemySounds()
    {
        // The loaded flag guards the release calls, so empty slots are never released.
        if (enemySoundsLoaded)
        {
            sounds[6].release();
            sounds[7].release();
            sounds[8].release();
            sounds[9].release();
            sounds[6] = null;
            sounds[7] = null;
            sounds[8] = null;
            sounds[9] = null;
            
            enemySoundsLoaded = false;
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
    
    //{{{ unloadAmbientSounds method
    private static final int unloadAmbientSounds()
    {
        // Same guard as the enemy group, covering slots 2–5.
        if (ambientSoundsLoaded)
        {
            sounds[2].release();
            sounds[3].release();
            sounds[5].release();
            sounds[4].release();
            sounds[2] = null;
            sounds[3] = null;
            sounds[5] = null;
            sounds[4] = null;
            
            ambientSoundsLoaded = false;
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
    
    //{{{ resetMiscSounds() method
    private static final int resetMiscSounds()
    {
        if (miscSoundsLoaded)
        {
            // Only the flag is cleared; this group has no players of its own.
            miscSoundsLoaded = false;
        }
        else
            return 1;
            
        return 0;
    }
    //}}}
}
