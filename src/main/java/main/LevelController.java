/*
 * Runs one level's lifecycle on behalf of the display. start builds the LevelManager on first use,
 * loads the level named by Toolkit.savedLevel (or its bonus variant) and that level's sounds, and
 * reports loading progress. update feeds elapsed time to the manager and turns its result codes
 * into display state changes. Key events either go to the manager or switch the display state.
 * stop resets and drops the manager and unloads game sounds. update, keyPressed and keyReleased
 * all use game, which start creates.
 */
package main;

import common.Toolkit;

public final class LevelController
{
    //{{{ VARIABLES
    
    public boolean                      pendingBonus;
    
    /**
     * Completion flags indexed by savedLevel: set when a level's bonus variant is loaded, all
     * cleared when level 1 starts normally; savedLevel must stay in 0..12 when a bonus loads.
     */
    public boolean[]                    levelDone   = new boolean[13];

    private GameFlow                    display;
    
    private boolean                     running;
    
    public LevelManager                        game;
    
    //}}}
    
    //{{{ CONSTRUCTOR
    public LevelController(GameFlow display)
    {
        this.display = display;
        // A saved level of -1 becomes 1, so the first start loads "level1".
        if (Toolkit.savedLevel == -1) Toolkit.savedLevel = 1;
        running = false;
    }
    //}}}
    
    //{{{ startLevel() method
    private final void startLevel()
    {
        if (pendingBonus)
        {
            // For example, savedLevel 4 loads "level4_b"; pendingBonus is then cleared so the next
            // start loads the normal level.
            game.loadLevel("level" + Toolkit.savedLevel + "_b");
            pendingBonus = false;
            game.alternateMode = true;
            levelDone[Toolkit.savedLevel] = true;
        }
        else
        {
            game.loadLevel("level" + Toolkit.savedLevel);
            game.alternateMode = false;
            // Starting level 1 normally clears every completion flag.
            if (Toolkit.savedLevel == 1)
            {
                for (int index = 0; index < levelDone.length; index++)
                    levelDone[index] = false;
            }
        }
    }
    //}}}
    
    //{{{ isRunning() method
    public final boolean isRunning()
    {
        return running;
    }
    //}}}
    
    //{{{ start() method
    
    public final void start()
    {
        //Seed the random generator
        Toolkit.seedRandom((int)System.currentTimeMillis());
        
        //Create manager
        if (game == null) game = new LevelManager(display.board, display);
        // Progress goes 33, 40, 47 as each loading step finishes.
        display.setLoadingProgress(33);
        
        //Load the saved level
        startLevel();
        display.setLoadingProgress(40);
        
        //Load level sounds (returns with no action when sound is disabled)
        SoundManager.loadLevelSounds(Toolkit.savedLevel);
        display.setLoadingProgress(47);
        
        //Mark as running
        running = true;
    }
    //}}}
    
    //{{{ stop() method
    public final void stop()
    {
        //Mark as stopped
        running = false;
        
        //Reset level data
        if (game != null)
        {
            // The manager is reset before the reference is dropped, and game sounds are unloaded
            // only if a manager existed.
            game.reset();
            SoundManager.unloadGameSounds();
        }
        
        // With game null, the next start builds a fresh LevelManager.
        game = null;
    }
    //}}}
    
    //{{{ update() method
    public final void update(int time)
    {
        try
        {
            if (!running) return;
            
            // Long frames on levels 1 and 2 run as two half updates: time 100 gives 50 and 50,
            // while time 71 gives 35 and 35 because integer division drops 1 ms.
            if ((time > 70) && ((Toolkit.savedLevel == 1) || (Toolkit.savedLevel == 2)))
            {
                //Split long frames into two updates on levels 1 and 2
                int start = display.state;
                // The second half runs only if the first result says to continue and the display
                // state is unchanged.
                if (handleResult(game.update(time / 2)))
                    if (start == display.state) handleResult(game.update(time / 2));
            }
            else
                handleResult(game.update(time));
        }
        //Ignore errors during the update
        catch (Exception error)
        {
        }
    }
    //}}}
    
    //{{{ handleResult() method
    private final boolean handleResult(int result)
    {
        // Returns true to keep updating and false once the result has switched the display state;
        // codes other than 0, 1 and 3 also return true.
        switch (result)
        {
            //No result, loop
            case 0:
                return true;
            
            case 1:
                display.setState(37);
                return false;
            
            case 3:
                display.setState(23);
                game.pending = true;
                // The title text depends on whether display.stepLimit is positive; the message
                // text is the same in both branches.
                if(display.stepLimit > 0) {
                    display.screen.setTitle(display.strings.getText(33));
                    display.screen.setMessage(display.strings.getText(34));
                } else {
                    display.screen.setTitle(display.strings.getText(31));
                    display.screen.setMessage(display.strings.getText(34));
                }
                return false;
        }
        
        return true;
    }
    //}}}
    
    //{{{ keyPressed() method
    public final void keyPressed(int keyCode, int keyState)
    {
        //Ignore input while the level is in status 1
        if (game.status == 1) return;
        
        switch (keyCode)
        {
            // Key code -12 switches the display to state 25 and never reaches the manager.
            case -12:
                display.setState(25);
                break;
            
            default:
                game.onInput(keyCode, keyState);
                break;
        }
    }
    //}}}
    
    //{{{ keyReleased() method
    public final void keyReleased(int keyCode, int keyState)
    {
        // Uses the same status-1 filter as keyPressed.
        if (game.status != 1) game.onInputRelease(keyCode);
    }
    //}}}
}
