/*
 * Drives the game's screen flow as a numbered state machine. setState enters a state and builds
 * its menu, text pages or dialog. onKey routes each key by the current state, and paint draws that
 * state every frame and polls its timers. Menu picks arrive through onMenuAction, which updates
 * Toolkit.savedLevel, Toolkit.level and the settings, then moves to the next state. Heavy changes
 * go through runTransition, which unloads and loads assets chosen by bit flags and holds busy so
 * paint draws only the loading bar. Afterwards it restores or replaces the state.
 */
package main;

import common.MainMIDlet;
import common.TextTable;
import common.Toolkit;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One flow object holds the renderer, level controller and menu screen, and every state change
 * passes through it.
 */
public final class GameFlow {
    public MainMIDlet midlet;
    public TextTable strings;
    public MenuScreen screen;
    public LevelController levels;
    public LevelRenderer board;
    /**
     * The small font is used for long paged text and the level help pages. The medium font is used
     * for prompts, the hint box, and message text on screens wider than 176 pixels.
     */
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Number of the state currently shown and handled; onKey and paint both switch on it.
     */
    public int state;
    /**
     * State in effect before the last setState call. runTransition with target -100 returns to it.
     */
    public int prevState;
    /**
     * Only state 13 reads it, and paint reaches 13 from state 12.
     */
    public int savedState;
    /**
     * True while runTransition runs. paint then draws only the loading bar and returns at once.
     */
    public boolean busy = false;
    /**
     * Cleared when the transition flags carry bit 0x400. setLoadingProgress only refreshes the
     * canvas while it is set.
     */
    public boolean loadingVisible = false;
    /**
     * Stack of Integer menu indexes. One is pushed when an item is chosen and one is popped on
     * back, so a menu returns to the item that was used to leave it.
     */
    private Stack history;
    /**
     * Start time of a timed state. 0 means not started, so checkTimeout stamps it on the first
     * frame and compares on later frames.
     */
    private long stateTimer;
    /**
     * Chooses which level list (0, 1 or 2) state 15 builds. World menu actions 3, 4 and 5 set it.
     */
    private int menuPage;
    /**
     * Current and last page of the paged text in states 8 and 20. lastPage is whatever
     * paginateText returned.
     */
    private int pageIndex;
    private int lastPage;
    public int loadingProgress = 0;
    /**
     * While true on the main menu, paint overlays page 0 in a box and the next key only dismisses
     * it.
     */
    private boolean showHint = false;
    /**
     * Set on reaching level 8. The next main menu entry pages text 17 for the hint box, then
     * clears the flag.
     */
    private boolean showIntro = false;
    /**
     * While set, onKey drops every key. paint clears it 1500 ms after lockTime.
     */
    public boolean inputLocked = false;
    public long lockTime = 0;
    /**
     * Page cursor and page count for the message states 16 and 26. pageCount is one more than
     * paginateText's result, and advanceText leaves the message when cursor reaches pageCount.
     */
    private int cursor;
    private int pageCount;
    /**
     * Step shown and last step of the dialog states 22, 23 and 37. stepIndex runs from 0 up to
     * stepLimit inclusive.
     */
    public int stepIndex;
    public int stepLimit;
    /**
     * Sequence of key codes matched one by one in state 19. cheatIndex is the position of the next
     * expected key.
     */
    private int[] cheatCode = new int[]{2, 6, 2, 5, 6, 5, 2, 2, 5, 5};
    private int cheatIndex = 0;

    /**
     * Texts are loaded before MenuScreen is built with them. The renderer exists before the
     * controller, so its session link can only be set once both are created.
     */
    public GameFlow(MainMIDlet midlet) {
        this.midlet = midlet;
        this.strings = new TextTable();
        this.strings.loadTexts(Toolkit.language);
        this.board = new LevelRenderer(this);
        this.levels = new LevelController(this);
        this.board.session = this.levels;
        this.screen = new MenuScreen(this, this.strings);
        this.history = new Stack();
    }

    /**
     * Stamps the lock time. Any key within the next 1.5 s is ignored, so a press meant for the
     * previous screen cannot act on the one just opened.
     */
    public final void lockInput() {
        this.inputLocked = true;
        this.lockTime = System.currentTimeMillis();
    }

    /**
     * Enters a state and runs that state's setup. Several cases call setState again or call
     * runTransition, which itself passes through state 254, so the final state can differ from
     * newState.
     */
    public final void setState(int newState) {
        // prevState is saved before the switch, so nested setState calls inside a case overwrite
        // it. Case 24 sets it back by hand for that reason.
        this.prevState = this.state;
        this.state = newState;
        switch (newState) {
            // Logo state: it loads the logo sound and queues sound 0 without looping. checkTimeout
            // moves on to the main menu after 5 s.
            case -1:
                SoundManager.loadLogo();
                SoundManager.queueSound(0, false);
                return;
            case 1:
                this.buildMainMenu();
                // Coming from the logo or state 27, flags 33 (0x20 | 1) unload the logo and load
                // the menu screen. -100 then brings the state back to 1.
                if (this.prevState == -1 || this.prevState == 27) {
                    this.runTransition(33, -100);
                    // If loading failed, the sound question (text 160) is paged into a
                    // two-thirds-width box, and state 34 waits for a yes or no key.
                    if (Toolkit.loadFailed) {
                        this.screen.setSoftKeyLeft(this.strings.getText(130));
                        this.screen.setSoftKeyRight(this.strings.getText(131));
                        this.screen.requestRedraw();
                        Toolkit.clearPages();
                        Toolkit.paginateText(this.strings.getText(160), Toolkit.screenWidth * 2 / 3, Toolkit.screenHeight, this.font, 2);
                        this.setState(34);
                        return;
                    }
                } else {
                    int flags = 0;
                    // From the menu substates, the level intro or the quit prompt, bit 1024 hides
                    // the loading bar for this swap.
                    if (this.prevState == 14 || this.prevState == 19 || this.prevState == 18 || this.prevState == 15 || this.prevState == 16 || this.prevState == 35) {
                        flags = 1024;
                    }
                    // Bit 1 reloads the menu screen when it is not active, as after play.
                    if (this.screen != null && !this.screen.isActive()) {
                        flags |= 1;
                    }
                    // Leaving the level 8 closing message asks the game object to reset.
                    if (this.levels != null && this.levels.game != null && this.prevState == 26 && Toolkit.savedLevel == 8) {
                        this.levels.game.resetRequested = true;
                    }
                    // 520 is 0x200 | 0x8: it stops the level controller and unloads level assets
                    // before the menu shows.
                    this.runTransition(520 | flags, -100);
                    // Text 17 is paged here. paint shows it as the hint box for as long as
                    // showHint is true.
                    if (this.showIntro) {
                        this.showIntro = false;
                        Toolkit.clearPages();
                        Toolkit.paginateText(this.strings.getText(17), Toolkit.screenWidth, Toolkit.screenHeight, this.font, 2);
                    }
                }
                return;
            case 8:
                this.buildTitleScreen();
                return;
            case 13:
                this.setState(this.savedState);
                return;
            case 14:
                this.buildWorldMenu();
                return;
            case 15:
                this.buildLevelList(this.menuPage);
                return;
            case 16:
                // Intro text of the chosen level. Ids start at 145 for level 1, so savedLevel 3
                // shows text 147.
                this.showMessage(145 + (Toolkit.savedLevel - 1));
                return;
            case 17:
                // Level complete: play is stopped first. On level 2 with levelDone[2] still false,
                // savedLevel stays 2 and pendingBonus is set instead, so actions 6 and 7 later
                // start play directly with target 10.
                this.runTransition(520, -100);
                if (Toolkit.savedLevel == 2 && !this.levels.levelDone[Toolkit.savedLevel]) {
                    this.levels.pendingBonus = true;
                } else {
                    Toolkit.savedLevel++;
                }
                // Only a new furthest level is stored and saved. Finishing level 7 makes
                // savedLevel 8, which also arms the intro text and hint for the main menu.
                if (Toolkit.savedLevel > Toolkit.level) {
                    if (Toolkit.savedLevel == 8) {
                        this.showIntro = true;
                        this.showHint = true;
                    }
                    Toolkit.level = Toolkit.savedLevel;
                    Toolkit.saveConfig(false);
                }
                // Every completed level ends on its closing message in state 26.
                this.setState(26);
                return;
            case 18:
                this.buildSettingsMenu();
                return;
            case 19:
                this.buildHelpScreen();
                return;
            case 20:
                this.buildAboutScreen();
                return;
            case 21:
                this.runTransition(520, -100);
                this.onMenuAction(null, 6 + (Toolkit.savedLevel - 1));
                return;
            case 22:
                // Dialogs on levels 3, 4, 5 and 8 start locked for 1.5 s.
                if (Toolkit.savedLevel == 3 || Toolkit.savedLevel == 4 || Toolkit.savedLevel == 5 || Toolkit.savedLevel == 8) {
                    this.lockInput();
                }
                return;
            case 23:
                // Dialog 23 pages text 116 into steps and plays sound 9. FIRE or -11 walks the
                // steps, then state 24 follows.
                this.stepIndex = 0;
                this.levels.game.messageId = 61;
                this.stepLimit = this.board.paginateDialogText(116);
                SoundManager.queueSound(9, false);
                this.lockInput();
                return;
            case 24:
                // Unlike case 17, pendingBonus is set here when levelDone[2] is already true.
                if (Toolkit.savedLevel == 2 && this.levels.levelDone[Toolkit.savedLevel]) {
                    this.levels.pendingBonus = true;
                }
                // Target -200 skips the switch to state 254, so the state is set by hand. It
                // becomes 16 with prevState 24, which makes onKey and advanceText offer a two-item
                // choice on the last page of text 124.
                this.runTransition(584, -200);
                this.prevState = 24;
                this.state = 16;
                this.showMessage(124);
                return;
            case 25:
                this.buildPauseMenu();
                return;
            case 26:
                this.runTransition(584, -100);
                // Closing text: level 8 uses 156, levels 3, 5 and 7 use 126, and every other level
                // uses 125.
                if (Toolkit.savedLevel == 8) {
                    this.showMessage(156);
                    return;
                }
                if (Toolkit.savedLevel == 3 || Toolkit.savedLevel == 5 || Toolkit.savedLevel == 7) {
                    this.showMessage(126);
                    return;
                }
                this.showMessage(125);
                return;
            case 27:
                // Saved settings and language are reloaded first. Flags 1040 (0x400 | 0x10) then
                // load the logo with no bar, and checkTimeout moves to -1 after 5 s.
                Toolkit.loadConfig();
                this.applyLanguage(Toolkit.language);
                this.runTransition(1040, -100);
                return;
            case 30:
                // Level help pages: text 137 onward by level, fitted to the board panel width and
                // three quarters of the screen height. board.pageCount is one more than the pages
                // returned.
                Toolkit.clearPages();
                this.board.pageIndex = 0;
                this.board.pageCount = Toolkit.paginateText(this.strings.getText(137 + (Toolkit.savedLevel - 1)), this.board.panelWidth, Toolkit.screenHeight - Toolkit.screenHeight / 4, this.smallFont, 2) + 1;
                return;
            case 37:
                // Level 5 ends with dialog 118 and level 8 with dialog 120. Every other level goes
                // straight to state 17.
                if (Toolkit.savedLevel == 5) {
                    this.screen.setSoftKeyLeft(this.strings.getText(33));
                    this.screen.setSoftKeyRight(this.strings.getText(34));
                    this.levels.game.messageId = 63;
                    this.stepLimit = this.board.paginateDialogText(118);
                    // If there are more steps, the soft keys show texts 33 and 34. A single-step
                    // dialog shows text 31 and a blank right key.
                    if (this.stepLimit > 0) {
                        this.screen.setSoftKeyLeft(this.strings.getText(33));
                        this.screen.setSoftKeyRight(this.strings.getText(34));
                    } else {
                        this.screen.setSoftKeyLeft(this.strings.getText(31));
                        this.screen.setSoftKeyRight("");
                    }
                } else {
                    if (Toolkit.savedLevel != 8) {
                        this.setState(17);
                        return;
                    }
                    this.levels.game.messageId = 65;
                    this.stepLimit = this.board.paginateDialogText(120);
                    if (this.stepLimit > 0) {
                        this.screen.setSoftKeyLeft(this.strings.getText(33));
                        this.screen.setSoftKeyRight(this.strings.getText(34));
                    } else {
                        this.screen.setSoftKeyLeft(this.strings.getText(31));
                        this.screen.setSoftKeyRight("");
                    }
                }
                // Each dialog starts at step 0, plays sound 9 and locks input.
                this.stepIndex = 0;
                SoundManager.queueSound(9, false);
                this.lockInput();
                return;
            default:
                return;
        }
    }

    /**
     * On keys -11 and 8, pushes the index that is about to be chosen.
     */
    private final void saveHistory(int keyCode) {
        if (keyCode == -11 || keyCode == 8) {
            this.history.push(new Integer(this.screen.getSelectedIndex()));
        }
    }

    /**
     * With an empty stack the menu falls back to its first item.
     */
    private final void restoreHistory() {
        if (this.history.empty()) {
            this.screen.setSelectedIndex(0);
        } else {
            Integer integer = (Integer) this.history.pop();
            this.screen.setSelectedIndex(integer.intValue());
        }
    }

    /**
     * Handles one key press according to the current state. Menu states push history before the
     * switch and pop it after the switch on back.
     */
    public final void onKey(int keyCode, int arg) {
        if (this.inputLocked) {
            return;
        }
        // History is pushed before the key is handled, so the saved index is the item being
        // chosen, not the one in the next menu.
        if (this.state == 1 || this.state == 14 || this.state == 15 || this.state == 18 || this.state == 19 || this.state == 25) {
            this.saveHistory(keyCode);
        }
        // Each key in state 19 must equal the next cheatCode entry. A mismatch restarts at entry
        // 0, and all ten in order set both level and savedLevel to 9, which fills every level
        // list.
        if (this.state == 19) {
            if (keyCode == this.cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex == this.cheatCode.length) {
                    Toolkit.level = 9;
                    Toolkit.savedLevel = 9;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }
        switch (this.state) {
            case 1:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 25:
            case 26:
                // While the hint box is up on the main menu, the first key only clears it and
                // redraws.
                if (this.showHint && this.state == 1) {
                    this.showHint = false;
                    this.screen.requestRedraw();
                    return;
                }
                // Menu keys apply in menu states, and in state 16 only on the last page after
                // state 24, where the choice menu is shown. Otherwise states 16 and 26 page
                // through text.
                if ((this.state != 16 || this.prevState == 24 && this.cursor == this.pageCount - 1) && this.state != 26) {
                    switch (keyCode) {
                        case -12: {
                            // Back asks to quit from the main menu and resumes play from pause
                            // (25). It is ignored on the choice page after 24. Anywhere else it
                            // goes to backState.
                            if (this.state == 1) {
                                this.requestQuit();
                                break;
                            }
                            if (this.state == 25) {
                                this.setState(10);
                                break;
                            }
                            if (this.state == 16 && this.prevState == 24) break;
                            this.setState(this.backState(this.state));
                            break;
                        }
                        case -11: 
                        case Canvas.FIRE: {
                            // In screen state 1, which buildWorldMenu sets, selectedIndex is
                            // applied again through setSelectedIndex before the select command.
                            if (this.screen.getState() == 1) {
                                this.screen.setSelectedIndex(this.screen.selectedIndex);
                            }
                            // 251 is sent for select. UP, LEFT, RIGHT and DOWN send 255, 253, 252
                            // and 254.
                            this.screen.onCommand(251);
                            break;
                        }
                        case Canvas.UP: {
                            this.screen.onCommand(255);
                            break;
                        }
                        case Canvas.LEFT: {
                            this.screen.onCommand(253);
                            break;
                        }
                        case Canvas.RIGHT: {
                            this.screen.onCommand(252);
                            break;
                        }
                        case Canvas.DOWN: {
                            this.screen.onCommand(254);
                        }
                    }
                } else if (keyCode == -11 || keyCode == Canvas.FIRE) {
                    // One page before the choice page, input is locked so a quick second press
                    // cannot pick from the menu that appears.
                    if (this.prevState == 24 && this.cursor == this.pageCount - 2) {
                        this.lockInput();
                    }
                    this.advanceText(1);
                } else if (keyCode == -12 && this.state != 26) {
                    // After 24, back jumps to the last page so the choice appears. Otherwise
                    // cursor = pageCount makes advanceText leave the message.
                    if (this.prevState == 24) {
                        this.cursor = this.pageCount - 1;
                        this.advanceText(0);
                    } else {
                        this.cursor = this.pageCount;
                        this.advanceText(0);
                    }
                }
                break;
            case 8:
            case 20:
                // Forward keys page on and leave from the last page. The check after the increment
                // switches the left soft key to text 31 once the last page is reached.
                if (keyCode == -11 || keyCode == Canvas.FIRE || keyCode == Canvas.RIGHT || keyCode == Canvas.DOWN) {
                    if (this.pageIndex == this.lastPage) {
                        this.setState(this.backState(this.state));
                    }
                    if (this.pageIndex < this.lastPage) {
                        this.screen.setSoftKeyLeft(this.strings.getText(33));
                        this.screen.setSoftKeyRight(this.strings.getText(32));
                        ++this.pageIndex;
                    }
                    if (this.pageIndex == this.lastPage) {
                        this.screen.setSoftKeyLeft(this.strings.getText(31));
                    }
                } else if (keyCode == Canvas.LEFT || keyCode == Canvas.UP || keyCode == -12) {
                    // Backward keys step back a page and leave from page 0.
                    if (this.pageIndex == 0) {
                        this.setState(this.backState(this.state));
                    } else if (this.pageIndex > 0) {
                        this.screen.setSoftKeyLeft(this.strings.getText(33));
                        --this.pageIndex;
                    }
                }
                break;
            case 10:
                // During play, -11 opens the level help pages. All other keys go to the level
                // controller.
                if (keyCode == -11) {
                    this.setState(30);
                } else {
                    this.levels.keyPressed(keyCode, arg);
                }
                break;
            case 22:
                // Every key in dialog 22 stamps game.timerStart again.
                this.levels.game.timerStart = System.currentTimeMillis();
                if (keyCode == Canvas.FIRE || keyCode == -11) {
                    if (this.stepIndex < this.stepLimit) {
                        ++this.stepIndex;
                    } else {
                        this.setState(10);
                        // When messageId is 64, closing the dialog, whether at the last step or by
                        // skipping, also calls game.finish().
                        if (this.levels.game.messageId == 64) {
                            this.levels.game.finish();
                        }
                    }
                } else if (keyCode == -12) {
                    this.setState(10);
                    if (this.levels.game.messageId == 64) {
                        this.levels.game.finish();
                    }
                }
                break;
            case 23:
                // Same stepping as dialog 22, but the dialog ends in state 24.
                if (keyCode == Canvas.FIRE || keyCode == -11) {
                    if (this.stepIndex < this.stepLimit) {
                        ++this.stepIndex;
                    } else {
                        this.setState(24);
                    }
                } else if (keyCode == -12) {
                    this.setState(24);
                }
                break;
            case 24:
                // Any key in state 24 returns to the main menu.
                this.setState(1);
                break;
            case 30:
                // RIGHT, UP and FIRE page forward, and FIRE on the last page resumes play. LEFT
                // and DOWN page back, stopping at page 0.
                if (keyCode == Canvas.RIGHT || keyCode == Canvas.UP || keyCode == Canvas.FIRE) {
                    if (this.board.pageIndex < this.board.pageCount - 1) {
                        ++this.board.pageIndex;
                    } else if (keyCode == Canvas.FIRE) {
                        this.setState(10);
                    }
                } else if (keyCode == Canvas.LEFT || keyCode == Canvas.DOWN) {
                    if (this.board.pageIndex > 0) {
                        --this.board.pageIndex;
                    }
                } else {
                    // Any other key, such as a soft key, resumes play at once.
                    this.setState(10);
                }
                break;
            case 34: {
                // Yes turns sound on, loads the intro and loops sound 1 before opening the menu.
                // No leaves sound off. Both clear loadFailed and save.
                if (keyCode == -11 || keyCode == Canvas.FIRE) {
                    Toolkit.enabled = true;
                    Toolkit.loadFailed = false;
                    SoundManager.loadIntro();
                    SoundManager.queueSound(1, true);
                    this.setState(1);
                    Toolkit.saveConfig(false);
                    break;
                }
                if (keyCode != -12) break;
                Toolkit.enabled = false;
                Toolkit.loadFailed = false;
                this.setState(1);
                Toolkit.saveConfig(false);
                break;
            }
            case 35: {
                // Confirming saves settings and stops the music. requestQuit then takes its quit
                // branch, because the state is 35 and not 1.
                if (keyCode == -11 || keyCode == Canvas.FIRE) {
                    Toolkit.saveConfig(false);
                    SoundManager.stopSound(1);
                    this.requestQuit();
                    break;
                }
                if (keyCode != -12) break;
                this.setState(1);
                break;
            }
            case 36: {
                // New game: both keys set the furthest level to 2 and start through state 21.
                // Select begins at level 1 and back begins at level 2.
                if (keyCode == -11 || keyCode == Canvas.FIRE) {
                    Toolkit.level = 2;
                    Toolkit.savedLevel = 1;
                    this.setState(21);
                    break;
                }
                if (keyCode != -12) break;
                Toolkit.level = 2;
                Toolkit.savedLevel = 2;
                this.setState(21);
                break;
            }
            case 37: {
                // Steps through dialog 37 and then completes the level through state 17.
                if (keyCode == -11 || keyCode == Canvas.FIRE) {
                    if (this.stepIndex < this.stepLimit) {
                        ++this.stepIndex;
                    } else {
                        this.setState(17);
                    }
                } else if (keyCode == -12) {
                    this.setState(17);
                }
                break;
            }
        }
        // Back in a menu pops the index pushed when the menu was left, after the menu has been
        // rebuilt.
        if ((this.state == 1 || this.state == 14 || this.state == 15 || this.state == 18 || this.state == 19) && keyCode == -12) {
            this.restoreHistory();
        }
    }

    /**
     * Only play (state 10) reacts here, forwarding to levels.keyReleased. The loading state 254 is
     * ignored.
     */
    public final void onKeyHold(int keyCode, int arg) {
        if (this.state == 254) {
            return;
        }
        switch (this.state) {
            case 10: {
                this.levels.keyReleased(keyCode, arg);
                break;
            }
        }
    }

    /**
     * Level list (15) goes back to the world menu (14), and 19 goes back to settings (18). All
     * other states go back to the main menu.
     */
    private final int backState(int state) {
        int target = 1;
        if (state == 15) {
            target = 14;
        } else if (state == 19) {
            target = 18;
        }
        return target;
    }

    /**
     * Moves the message cursor by step, either 1 for next or 0 to refresh. Passing the last page
     * leaves the message, and the last page gets the left soft key and possibly the choice menu.
     */
    private final void advanceText(int step) {
        this.cursor += step;
        // The cursor is reset before leaving, so the next message starts at page 0.
        if (this.cursor >= this.pageCount) {
            this.cursor = 0;
            // After the closing message of level 8 or 9, 648 (0x200 | 0x80 | 0x8) stops play and
            // unloads level assets, then the main menu opens.
            if (Toolkit.savedLevel == 8 && this.state == 26) {
                this.runTransition(648, -100);
                this.setState(1);
                return;
            }
            if (this.state == 26) {
                if (Toolkit.savedLevel == 9) {
                    this.runTransition(648, -100);
                    this.setState(1);
                    return;
                } else {
                    // Other closing messages start the next level through state 21, since case 17
                    // has already raised savedLevel.
                    this.setState(21);
                }
            } else {
                // Leaving an intro: 908 (0x200 | 0x100 | 0x80 | 0x8 | 0x4) stops and restarts the
                // controller, swaps level assets and enters play (10).
                if (Toolkit.savedLevel == 2 && this.levels.levelDone[Toolkit.savedLevel]) {
                    this.levels.pendingBonus = true;
                }
                this.runTransition(908, 10);
            }
        }
        // The last page shows text 31 on the left soft key.
        if (this.cursor == this.pageCount - 1) {
            this.screen.setSoftKeyLeft(this.strings.getText(31));
        }
        // On the last page of the message after 24, the screen becomes a centred two-item menu
        // with items 130 and 131. Those ids match the onMenuAction cases that resume play or
        // return to the menu.
        if (this.prevState == 24 && this.state == 16 && this.cursor == this.pageCount - 1) {
            this.screen.setState(4);
            this.screen.centered = true;
            this.screen.fontSet = true;
            this.board.flashing = true;
            this.board.textTimer = 0;
            this.screen.addItem(130, null);
            this.screen.addItem(131, null);
            this.screen.setSoftKeyLeft(this.strings.getText(31));
            this.screen.setSoftKeyRight("");
            this.screen.requestRedraw();
        }
        // Restarts the page timer on every advance.
        this.stateTimer = System.currentTimeMillis();
    }

    /**
     * Polls the timed states: state -1 goes to 1 and state 27 goes to -1 after 5 s. State 16
     * advances a page every 3 s. The first call for a state only stamps stateTimer.
     */
    private final void checkTimeout() {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.state == -1) {
            if (this.stateTimer == 0) {
                this.stateTimer = currentTimeMillis;
            } else if (currentTimeMillis - this.stateTimer > 5000L) {
                // stateTimer is reset so the next timed state starts counting from its own first
                // frame.
                this.stateTimer = 0;
                this.setState(1);
            }
        } else if (this.state == 16) {
            if (this.stateTimer == 0) {
                this.stateTimer = currentTimeMillis;
            } else if (currentTimeMillis - this.stateTimer > 3000L) {
                this.advanceText(1);
            }
        } else if (this.state == 27) {
            if (this.stateTimer == 0) {
                this.stateTimer = currentTimeMillis;
            } else if (currentTimeMillis - this.stateTimer > 5000L) {
                this.stateTimer = 0;
                this.setState(-1);
            }
        }
    }

    /**
     * Draws the current state. Any exception during the frame is caught and discarded, so the
     * frame just ends.
     */
    public final void paint(Graphics g, int ms) {
        try {
            // The bar is drawn before the busy check, so the canvas refreshes done by
            // setLoadingProgress during runTransition show progress.
            if (this.loadingVisible) {
                this.board.drawLoadingBar(g, ms);
            }
            if (this.busy) {
                return;
            }
            // The input lock is released here, on the first frame after 1.5 s.
            if (this.inputLocked && System.currentTimeMillis() - this.lockTime > 1500L) {
                this.inputLocked = false;
            }
            switch (this.state) {
                case -1: {
                    this.board.drawLogoScreen(g);
                    this.checkTimeout();
                    break;
                }
                case 1:
                case 14:
                case 15:
                case 18:
                case 19: {
                    this.screen.paint(g);
                    // Hint box: for a 176x208 screen, boxX = 22 and boxY = 69, giving a 132x70
                    // fill and an outline inset by 2 pixels (128x66 at 24,71).
                    if (!this.showHint) break;
                    int boxX = Toolkit.screenWidth / 8;
                    int boxY = Toolkit.screenHeight / 3;
                    g.setColor(3886697);
                    g.fillRect(boxX, boxY, Toolkit.screenWidth - boxX * 2, Toolkit.screenHeight - boxY * 2);
                    g.setColor(7641807);
                    g.drawRect(boxX + 2, boxY + 2, Toolkit.screenWidth - (boxX + 2) * 2, Toolkit.screenHeight - (boxY + 2) * 2);
                    g.setFont(this.font);
                    Toolkit.drawPage(g, 0, Toolkit.screenWidth >> 1, (Toolkit.screenHeight >> 1) - this.font.getHeight() - 2, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, true);
                    break;
                }
                // State 12 passes through 13 to savedState on its first frame.
                case 12: {
                    this.setState(13);
                    break;
                }
                case 10: {
                    this.board.drawFrame(g, ms);
                    break;
                }
                // Loading states draw only the progress bar.
                case 4: 
                case 6: 
                case 9: 
                case 254: {
                    this.board.drawLoadingBar(g, ms);
                    break;
                }
                // Help pages draw over a play frame drawn with 0 ms elapsed.
                case 30: {
                    this.board.drawFrame(g, 0);
                    this.board.drawPauseMenu(g);
                    break;
                }
                case 27: {
                    this.board.drawBackground(g);
                    this.checkTimeout();
                    break;
                }
                // The screen is repainted and asked to redraw every frame under the panel and the
                // current text page.
                case 8: 
                case 20: {
                    this.screen.paint(g);
                    this.screen.requestRedraw();
                    this.board.drawPanelBack(g);
                    Toolkit.drawPage(g, this.pageIndex, Toolkit.screenWidth >> 1, Toolkit.screenHeight / 10, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, true);
                    break;
                }
                // Dialogs draw over a play frame drawn with 0 ms. The soft key menu appears only
                // once input is accepted again.
                case 22: 
                case 23: 
                case 37: {
                    this.board.drawFrame(g, 0);
                    this.board.drawDialogText(g, this.stepIndex);
                    if (this.inputLocked) break;
                    this.screen.drawMenu(g);
                    break;
                }
                // Prompt states reuse the hint box layout around page 0 of the text paged when
                // they were entered.
                case 34:
                case 35:
                case 36: {
                    this.screen.paint(g);
                    int boxX = Toolkit.screenWidth / 8;
                    int boxY = Toolkit.screenHeight / 3;
                    g.setColor(3886697);
                    g.fillRect(boxX, boxY, Toolkit.screenWidth - boxX * 2, Toolkit.screenHeight - boxY * 2);
                    g.setColor(7641807);
                    g.drawRect(boxX + 2, boxY + 2, Toolkit.screenWidth - (boxX + 2) * 2, Toolkit.screenHeight - (boxY + 2) * 2);
                    g.setFont(this.font);
                    Toolkit.drawPage(g, 0, Toolkit.screenWidth >> 1, (Toolkit.screenHeight >> 1) - this.font.getHeight() - 2, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER, true);
                    break;
                }
                // Message states draw only once board.shellActive is set, with the splash chosen
                // by the page cursor.
                case 16: 
                case 24: 
                case 26: {
                    if (!this.board.shellActive) break;
                    this.board.drawSplash(g, this.cursor, ms);
                    g.setFont(this.font);
                    this.screen.drawBorder(g);
                    this.screen.drawMenu(g);
                    break;
                }
                case 25: {
                    this.board.drawFrame(g, 0);
                    this.screen.paint(g);
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * During play or dialog 22 (states 10, 11, 22), held player input is cleared and the pause
     * menu opens. Elsewhere both sound channels stop.
     */
    public final void suspend() {
        if (this.state != 10 && this.state != 11 && this.state != 22) {
            SoundManager.stopSound(0);
            SoundManager.stopSound(1);
        } else {
            this.clearSelection();
            this.setState(25);
        }
    }

    /**
     * Does nothing in the pause menu. Elsewhere it redraws, and in the menu states it queues the
     * looping sound 1.
     */
    public final void pauseGame() {
        if (this.state == 25) {
            return;
        }
        this.screen.requestRedraw();
        switch (this.state) {
            case 1: 
            case 14: 
            case 15: 
            case 18: 
            case 19: {
                SoundManager.queueSound(1, true);
            }
        }
    }

    /**
     * Returns quietly when there is no game, no entity array or no player index.
     */
    public final void clearSelection() {
        if (this.levels == null || this.levels.game == null || this.levels.game.entities == null || LevelManager.playerIndex < 0) {
            return;
        }
        this.levels.game.entities[LevelManager.playerIndex].clearInput();
    }

    /**
     * Pause menu: item 45 resumes, item 39 or 40 toggles sound by its current setting, and item 1
     * returns to the main menu. Player input is cleared first.
     */
    private final void buildPauseMenu() {
        this.clearSelection();
        this.screen.reset();
        this.screen.setState(3);
        this.screen.addItem(45, null);
        if (Toolkit.enabled) {
            this.screen.addItem(39, null);
        } else {
            this.screen.addItem(40, null);
        }
        this.screen.addItem(1, null);
        this.screen.setSoftKeyLeft(this.strings.getText(31));
        this.screen.setSoftKeyRight(this.strings.getText(32));
        this.screen.setSelectedIndex(0);
        this.screen.requestRedraw();
    }

    /**
     * About pages: a fixed header with Toolkit.version followed by text 158, fitted to four fifths
     * of the width and the height left under the title.
     */
    private final void buildAboutScreen() {
        this.screen.reset();
        this.screen.setTitle(this.strings.getText(29));
        int areaHeight = Toolkit.screenHeight - Toolkit.screenHeight / 5 - this.font.getHeight();
        int areaWidth = Toolkit.screenWidth - Toolkit.screenWidth / 5;
        Toolkit.clearPages();
        this.lastPage = Toolkit.paginateText("|Atomic Betty|Version " + Toolkit.version + "|" + this.strings.getText(158), areaWidth, areaHeight, this.smallFont, 1);
        this.pageIndex = 0;
        this.screen.setSoftKeyLeft(this.strings.getText(33));
        this.screen.setSoftKeyRight(this.strings.getText(54));
        this.screen.requestRedraw();
    }

    /**
     * Items 23 to 26 here are the language choices that onMenuAction passes to applyLanguage as
     * languages 0 to 3.
     */
    private final void buildHelpScreen() {
        this.screen.reset();
        this.screen.setTitle(this.strings.getText(42));
        this.screen.addItem(23, null);
        this.screen.addItem(24, null);
        this.screen.addItem(25, null);
        this.screen.addItem(26, null);
        this.screen.setSoftKeyLeft(this.strings.getText(31));
        this.screen.setSoftKeyRight(this.strings.getText(32));
        this.screen.requestRedraw();
    }

    /**
     * Pages text textId into a box five small-font lines high, sets the soft keys, and resets
     * cursor-driven drawing through advanceText when there is only one page.
     */
    private final void showMessage(int textId) {
        this.screen.reset();
        int splitFlags = 0;
        Toolkit.clearPages();
        Font textFont = this.smallFont;
        // The level 8 closing message also starts the intro music looping.
        if (Toolkit.savedLevel == 8 && this.state == 26) {
            SoundManager.loadIntro();
            SoundManager.queueSound(1, true);
        }
        if (Toolkit.screenWidth > 176) {
            textFont = this.font;
        }
        // The width excludes LevelRenderer.tileSize and cellWidth. The height is five small-font
        // lines plus 2 pixels each, even when the medium font is used for the text.
        this.pageCount = Toolkit.paginateText(this.strings.getText(textId), Toolkit.screenWidth - LevelRenderer.tileSize - LevelRenderer.cellWidth, (this.smallFont.getHeight() + 2) * 5, textFont, 2) + 1;
        // One page: paginateText returned 0. advanceText(0) then marks page 0 as the last page
        // without leaving it.
        if (this.pageCount == 1) {
            this.screen.setSoftKeyLeft(this.strings.getText(31));
            this.screen.setSoftKeyRight("");
            this.advanceText(0);
        } else {
            this.screen.setSoftKeyLeft(this.strings.getText(33));
            // The right soft key stays blank on closing messages and on the message after the
            // level 8 ending.
            if (this.state == 26) {
                this.screen.setSoftKeyRight("");
            } else if (Toolkit.savedLevel == 8 && this.prevState == 26) {
                this.screen.setSoftKeyRight("");
            } else {
                this.screen.setSoftKeyRight(this.strings.getText(34));
            }
        }
        // Flashing set by the choice page is turned off for the new message.
        this.board.flashing = false;
        this.board.textTimer = 0;
        this.screen.requestRedraw();
    }

    /**
     * Furthest level 1 to 8 shows items 0 (continue) and 20 (level select). Above 8 only level
     * select is shown, and below 1 only item 18, the new game prompt.
     */
    private final void buildMainMenu() {
        this.screen.reset();
        this.screen.setTitle("");
        if (Toolkit.level >= 1 && Toolkit.level <= 8) {
            this.screen.addItem(0, null);
            this.screen.addItem(20, null);
        } else if (Toolkit.level > 8) {
            this.screen.addItem(20, null);
        } else {
            this.screen.addItem(18, null);
        }
        this.screen.addItem(27, null);
        this.screen.addItem(28, null);
        this.screen.addItem(29, null);
        this.screen.setSoftKeyLeft(this.strings.getText(31));
        this.screen.setSoftKeyRight(this.strings.getText(30));
        this.screen.requestRedraw();
    }

    /**
     * Title pages from text 157, fitted the same way as the about pages.
     */
    private final void buildTitleScreen() {
        this.screen.reset();
        this.screen.setTitle(this.strings.getText(28));
        int areaHeight = Toolkit.screenHeight - Toolkit.screenHeight / 5 - this.font.getHeight();
        int areaWidth = Toolkit.screenWidth - Toolkit.screenWidth / 5;
        Toolkit.clearPages();
        this.lastPage = Toolkit.paginateText(this.strings.getText(157), areaWidth, areaHeight, this.smallFont, 1);
        this.screen.setSoftKeyLeft(this.strings.getText(33));
        this.screen.setSoftKeyRight(this.strings.getText(54));
        this.pageIndex = 0;
        this.screen.requestRedraw();
    }

    /**
     * Settings: item 42 opens the language list (state 19), and item 39 or 40 toggles sound.
     */
    private final void buildSettingsMenu() {
        this.screen.reset();
        this.screen.setTitle(this.strings.getText(27));
        this.screen.addItem(42, null);
        if (Toolkit.enabled) {
            this.screen.addItem(39, null);
        } else {
            this.screen.addItem(40, null);
        }
        this.screen.setSoftKeyLeft(this.strings.getText(31));
        this.screen.setSoftKeyRight(this.strings.getText(32));
        this.screen.requestRedraw();
    }

    /**
     * World 1 (item 3) is always listed. World 2 needs furthest level above 5 and world 3 above 7.
     */
    private final void buildWorldMenu() {
        this.screen.reset();
        this.screen.setState(1);
        this.screen.addItem(3, null);
        if (Toolkit.level > 5) {
            this.screen.addItem(4, null);
        }
        if (Toolkit.level > 7) {
            this.screen.addItem(5, null);
        }
        this.screen.setSoftKeyLeft(this.strings.getText(31));
        this.screen.setSoftKeyRight(this.strings.getText(32));
    }

    /**
     * Item 6 + k is level k + 1 and is listed once the furthest level exceeds k. For example,
     * level 4 lists items 6 to 9 on page 0.
     */
    private final void buildLevelList(int menuSection) {
        this.screen.reset();
        this.screen.setState(2);
        switch (menuSection) {
            case 0: {
                this.screen.addItem(6, null);
                if (Toolkit.level > 1) {
                    this.screen.addItem(7, null);
                }
                if (Toolkit.level > 2) {
                    this.screen.addItem(8, null);
                }
                if (Toolkit.level > 3) {
                    this.screen.addItem(9, null);
                }
                if (Toolkit.level > 4) {
                    this.screen.addItem(10, null);
                    break;
                }
                break;
            }
            case 1: {
                if (Toolkit.level > 5) {
                    this.screen.addItem(11, null);
                }
                if (Toolkit.level > 6) {
                    this.screen.addItem(12, null);
                    break;
                }
                break;
            }
            case 2: {
                if (Toolkit.level > 7) {
                    this.screen.addItem(13, null);
                    break;
                }
                break;
            }
        }
        this.screen.setSoftKeyLeft(this.strings.getText(31));
        this.screen.setSoftKeyRight(this.strings.getText(32));
    }

    /**
     * Carries out a menu item by its id. The label is not read.
     */
    public final void onMenuAction(String label, int action) {
        switch (action) {
            case 0: {
                // Continue resumes at the furthest level, except right after a new game started at
                // level 1 (level 2 with savedLevel 1).
                if (Toolkit.level != 2 || Toolkit.savedLevel != 1) {
                    Toolkit.savedLevel = Toolkit.level;
                }
                this.setState(21);
                break;
            }
            case 1: {
                // Leaving to the menu stores savedLevel if it has passed the saved furthest level.
                if (Toolkit.savedLevel > Toolkit.level) {
                    Toolkit.level = Toolkit.savedLevel;
                    Toolkit.saveConfig(false);
                }
                this.setState(1);
                break;
            }
            case 3: {
                this.menuPage = 0;
                this.setState(15);
                break;
            }
            case 4: {
                this.menuPage = 1;
                this.setState(15);
                break;
            }
            case 5: {
                this.menuPage = 2;
                this.setState(15);
                break;
            }
            case 6: {
                Toolkit.savedLevel = 1;
                // 586 (0x200 | 0x40 | 0x8 | 0x2) stops play, unloads level assets and the menu
                // screen, and shows the board. It then opens the intro message (16), or goes
                // straight to play when pendingBonus is set.
                this.runTransition(586, this.levels.pendingBonus ? 10 : 16);
                break;
            }
            case 7: {
                Toolkit.savedLevel = 2;
                if (this.levels.pendingBonus) {
                    this.runTransition(910, 10);
                    break;
                }
                this.runTransition(586, 16);
                break;
            }
            case 8: {
                Toolkit.savedLevel = 3;
                this.runTransition(586, 16);
                break;
            }
            case 9: {
                Toolkit.savedLevel = 4;
                // Levels 4, 5 and 7 use 910 (908 plus 0x2), which starts play directly without an
                // intro message.
                this.runTransition(910, 10);
                break;
            }
            case 10: {
                Toolkit.savedLevel = 5;
                this.runTransition(910, 10);
                break;
            }
            case 11: {
                Toolkit.savedLevel = 6;
                this.runTransition(586, 16);
                break;
            }
            case 12: {
                Toolkit.savedLevel = 7;
                this.runTransition(910, 10);
                break;
            }
            case 13: {
                Toolkit.savedLevel = 8;
                this.runTransition(586, 16);
                break;
            }
            // Asks for a new game with text 51. State 36 handles the answer.
            case 18: {
                this.screen.setSoftKeyLeft(this.strings.getText(130));
                this.screen.setSoftKeyRight(this.strings.getText(131));
                this.screen.requestRedraw();
                Toolkit.clearPages();
                Toolkit.paginateText(this.strings.getText(51), Toolkit.screenWidth * 2 / 3, Toolkit.screenHeight, this.font, 2);
                this.setState(36);
                break;
            }
            case 20: {
                // The world menu opens at its first item.
                this.screen.selectedIndex = 0;
                this.setState(14);
                break;
            }
            // Language picks apply and save the language, then go back to settings.
            case 23: 
            case 24: 
            case 25: 
            case 26: {
                this.applyLanguage(action);
                this.restoreHistory();
                Toolkit.saveConfig(false);
                this.setState(this.backState(this.state));
                break;
            }
            case 27: {
                this.setState(18);
                break;
            }
            case 28: {
                this.setState(8);
                break;
            }
            case 29: {
                this.setState(20);
                break;
            }
            // Sound off unloads game sounds. applyLanguage with 39 or 40 matches no language and
            // only rebuilds the current screen.
            case 39: {
                Toolkit.enabled = false;
                Toolkit.saveConfig(false);
                SoundManager.unloadGameSounds();
                this.applyLanguage(action);
                this.restoreHistory();
                break;
            }
            // Choice page item: resume play with 908 and target 10.
            case 130: {
                if (Toolkit.savedLevel == 2 && this.levels.levelDone[Toolkit.savedLevel]) {
                    this.levels.pendingBonus = true;
                }
                this.runTransition(908, 10);
                this.cursor = 0;
                break;
            }
            // Choice page item: 648 stops play and returns to the main menu.
            case 131: {
                this.cursor = 0;
                this.runTransition(648, 1);
                break;
            }
            // Turning sound on in settings starts the intro music. From pause it loads the current
            // level's sounds instead.
            case 40: {
                Toolkit.enabled = true;
                Toolkit.saveConfig(false);
                if (this.state == 18) {
                    SoundManager.loadIntro();
                    SoundManager.queueSound(1, true);
                } else {
                    SoundManager.loadLevelSounds(Toolkit.savedLevel);
                }
                this.applyLanguage(action);
                this.restoreHistory();
                break;
            }
            case 42: {
                this.setState(19);
                break;
            }
            case 45: {
                this.setState(10);
                break;
            }
            // Cycles Toolkit.extra through 0, 1, 2 and back to 0, then saves.
            case 159: {
                switch (Toolkit.extra) {
                    case 0: {
                        Toolkit.extra = 1;
                        break;
                    }
                    case 1: {
                        Toolkit.extra = 2;
                        break;
                    }
                    case 2: {
                        Toolkit.extra = 0;
                    }
                }
                Toolkit.saveConfig(false);
            }
        }
    }

    /**
     * Ids 23 to 26 are turned into language 0 to 3. Texts are reloaded only when the index
     * changes, and the current screen is then rebuilt.
     */
    private final void applyLanguage(int choice) {
        switch (choice) {
            case 23: 
            case 24: 
            case 25: 
            case 26: {
                // With no break, control falls through into the language cases with the adjusted
                // value.
                choice -= 23;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                if (this.strings.getCurrentIndex() != choice) {
                    this.strings.loadTexts(choice);
                }
                Toolkit.language = choice;
            }
        }
        // Re-entering the current state rebuilds its texts. State 27 is skipped because it would
        // rerun its own load and transition.
        if (this.state != 27) {
            this.setState(this.state);
        }
    }

    /**
     * On the main menu this shows the quit prompt (state 35). From any other state it stops the
     * music, unloads everything with 1706 and ends the MIDlet.
     */
    private final void requestQuit() {
        if (this.state == 1) {
            this.screen.setSoftKeyLeft(this.strings.getText(130));
            this.screen.setSoftKeyRight(this.strings.getText(131));
            this.screen.requestRedraw();
            Toolkit.clearPages();
            Toolkit.paginateText(this.strings.getText(53), Toolkit.screenWidth, Toolkit.screenHeight, this.font, 2);
            this.setState(35);
        } else {
            SoundManager.stopSound(1);
            this.runTransition(1706, -100);
            this.midlet.quit();
        }
    }

    /**
     * Stores the bar progress from 0 to 100 and repaints right away, since the transition runs
     * without returning to the frame loop.
     */
    public final void setLoadingProgress(int ticks) {
        this.loadingProgress = ticks;
        if (this.loadingVisible) {
            this.midlet.canvas.refresh();
        }
    }

    /**
     * Runs unload steps and then load steps chosen by flags, moving progress from 0 to 100. target
     * -100 returns to the prior state, -200 keeps the state, and any other target enters that
     * state.
     */
    public final void runTransition(int flags, int target) {
        this.board.loadingDrawn = false;
        // Music keeps playing only for -100 and -200 transitions.
        if (target != -100 && target != -200) {
            SoundManager.stopSound(1);
        }
        this.busy = true;
        try {
            // State 254 makes paint and key handling treat the game as loading. prevState keeps
            // the state to return to.
            if (target != -200) {
                this.setState(254);
            }
            // Bit 0x400 hides the bar.
            this.loadingVisible = (flags & 0x400) == 0;
            if (this.loadingVisible) {
                this.board.loadLoadingImage();
            }
            this.setLoadingProgress(0);
            if ((flags & 0x20) != 0) {
                this.board.unloadLogo();
                SoundManager.unloadLogo();
            }
            this.setLoadingProgress(5);
            if ((flags & 2) != 0) {
                this.screen.unload();
            }
            this.setLoadingProgress(10);
            if ((flags & 8) != 0) {
                this.board.unloadLevelAssets();
            }
            this.setLoadingProgress(15);
            if ((flags & 0x80) != 0) {
                this.board.onHide();
            }
            this.setLoadingProgress(20);
            if ((flags & 0x200) != 0) {
                this.levels.stop();
            }
            this.setLoadingProgress(25);
            if ((flags & 0x100) != 0) {
                SoundManager.unloadIntro();
                this.levels.start();
            }
            this.setLoadingProgress(50);
            if ((flags & 0x10) != 0) {
                this.board.loadLogo();
            }
            // Bit 1 reloads the menu screen and starts the intro music unless loading failed.
            if ((flags & 1) != 0) {
                this.screen.load();
                if (!Toolkit.loadFailed) {
                    SoundManager.loadIntro();
                    SoundManager.queueSound(1, true);
                }
            }
            if ((flags & 4) != 0) {
                this.board.loadLevelAssets();
            }
            this.setLoadingProgress(90);
            if ((flags & 0x40) != 0) {
                this.board.onShow();
            }
            this.setLoadingProgress(100);
            this.board.clearLoadingImageAndGc();
            // With -100 the state is restored directly, so the earlier state's setup does not run
            // again.
            if (target != -200) {
                if (target != -100) {
                    this.setState(target);
                } else {
                    this.state = this.prevState;
                }
            }
            // A state below -1 after restoring falls back to 19.
            if (this.state < -1) {
                this.setState(19);
            }
            this.screen.requestRedraw();
        }
        catch (Exception exception) {
            // On failure the state leaves 254 for the prior state, so the game does not stay in
            // the loading state.
            Toolkit.logDebug("excp transition");
            if (this.state == 254) {
                this.state = this.prevState;
            }
        }
        // Cleared on both success and failure, so paint resumes normal drawing.
        this.busy = false;
        this.loadingVisible = false;
    }

    /**
     * Plays queued sounds only when sound is enabled.
     */
    public final void resumeSound() {
        if (Toolkit.enabled) {
            SoundManager.playQueued();
        }
    }
}
