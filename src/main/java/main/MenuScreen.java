/*
 * Draws a menu over a ListScreen's list, with a layout chosen by an integer state. States 0 and 4
 * draw the items as text over the menu background. State 3 draws only centered items. Other
 * positive states draw a column of three tiles with the selected one pushed right, and state 2
 * adds a boxed list beside it. load fetches the images and marks the screen active; unload drops
 * them. paint draws only while needsRedraw is set: commands, load, reset and requestRedraw set it,
 * and a full paint clears it. Item labels are list strings looked up by id in the text table.
 */
package main;

import common.CellSize;
import common.Toolkit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class MenuScreen extends common.ListScreen
{
    //{{{ VARIABLES
    private common.TextTable                localizer;
    
    private common.DirectionalSprite        menuBackground;
    
    private common.DirectionalSprite        epselBackground;
    private common.DirectionalSprite        epselTiles;
    
    /**
     * Bold small proportional font whose height sets the row spacing in every text layout.
     */
    private Font                  font        = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    /**
     * Set whenever content may have changed; cleared only after a complete background, menu and
     * border paint.
     */
    private boolean               needsRedraw;
    
    private boolean               active;
    
    /**
     * Layout selector read by paint, drawBackground and drawMenu; reset returns it to 0.
     */
    private int                   state;
    
    /**
     * Picks which of the three tiles is drawn offset; it is copied from the list only when a
     * command arrives in state 1.
     */
    public int                    selectedIndex;
    
    public boolean                      fontSet     = false;
    
    public boolean                      centered    = false;
    //}}}
    
    //{{{ CONSTANTS
    
    private static final int                      margin      = (6 * CellSize.cellWidth) >> 4;
    
    /**
     * Right inset for non-centered items: screenWidth / 32, so a width of 240 gives 7.
     */
    private static final int                      edgeInset   = Toolkit.screenWidth >> 5;
    
    //}}}
    
    //{{{ CONSTRUCTOR
    MenuScreen(GameFlow display, common.TextTable localizer)
    {
        super(display);
        this.localizer = localizer;
        needsRedraw = true;
    }
    //}}}
    
    //{{{ onCommand() method
    /**
     * Handles a command; command 251 passes the list label and the
     * selected entry's number to the display.
     * @param command the command activated
     */
    public final void onCommand(int command)
    {
        super.onCommand(command);
        
        // Read after super.onCommand so the selection reflects any change the base class made.
        if (state == 1) selectedIndex = list.getSelectedIndex();
        
        // The selected entry's string goes through Integer.parseInt, so entries must be decimal
        // numbers or NumberFormatException is thrown.
        if (command == 251)
            display.onMenuAction(((Item)list).getLabel(), Integer.parseInt(list.getString(list.getSelectedIndex())));
        
        needsRedraw = true;
    }
    //}}}
    
    //{{{ isActive() method
    public final boolean isActive()
    {
        return active;
    }
    //}}}
    
    //{{{ itemY() method
    private final int itemY(int index)
    {
        // Each step adds a tenth of the screen height plus one tile height. With screenHeight 320
        // and tile height 40, indices 0, 1 and 2 give y = 32, 104 and 176.
        return ((index + 1) * Toolkit.screenHeight) / 10 + (index * (epselTiles.frames.frames[2].height));
    }
    //}}}
    
    //{{{ drawBackground() method
    private final void drawBackground(Graphics gfx)
    {
        // The menu background is used only in states 0 and 4 and only once loaded; every other
        // case draws the epsel background.
        if ((!((state == 0) || (state == 4))) || (menuBackground == null))
        {
            epselBackground.draw(gfx);
            return;
        }
        
        menuBackground.draw(gfx);
    }
    //}}}
    
    //{{{ drawBorder() method
    //This method is called last in paint()
    public final void drawBorder(Graphics gfx)
    {
        // The full-screen clip is restored so the soft key labels in the bottom corners are not
        // cut off by an earlier clip.
        gfx.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
        
        int ink = 0xFF80C4;
        int paper = 0x000000;
        
        //Draw the soft key labels
        Toolkit.drawShadowText(gfx, softKeyRight, Toolkit.screenWidth - 1, Toolkit.screenHeight - 1, ink, paper, Graphics.BOTTOM | Graphics.RIGHT);
        Toolkit.drawShadowText(gfx, footer, 1, Toolkit.screenHeight - 1, ink, paper, Graphics.BOTTOM | Graphics.LEFT);
    }
    //}}}
    
    //{{{ drawTiles() method
    private final void drawTiles(Graphics gfx)
    {
        if (epselTiles == null) return;
        
        // Unselected tiles use frame 2 at the left margin; the selected tile uses frame 1, shifted
        // right by one margin plus the frame 2 width.
        for (int index = 0; index < 3; index++)
            if (index != selectedIndex) epselTiles.drawFrame(gfx, margin, itemY(index), 2, true);
            
        epselTiles.drawFrame(gfx, (margin << 1) + epselTiles.frames.frames[2].width, itemY(selectedIndex), 1, true);
    }
    //}}}
    
    //{{{ drawList() method
    private final void drawList(Graphics gfx)
    {
        if (epselTiles == null) return;
        
        // The box starts just right of the selected tile (twice the margin plus the widths of
        // frames 2 and 1) and level with it.
        int x = (margin << 1) + epselTiles.frames.frames[2].width;
        x += epselTiles.frames.frames[1].width;
        
        int y = itemY(selectedIndex);
        final int ITEM_HEIGHT = font.getHeight();
        
        final int HIGHLIGHTED = list.getSelectedIndex();
        
        //Draw top cap
        epselTiles.drawFrame(gfx, x, y, 0, true);
        // Rows begin below the top cap; each row is one font height tall and as wide as frame 0.
        y += epselTiles.frames.frames[0].height;
        
        for (int index = 0; index < list.size(); index++)
        {
            //Set up paint colours
            if (index == HIGHLIGHTED)
            {
                // The highlighted row is filled blue and the others white; text is always black on
                // top.
                gfx.setColor(0x0000FF);
            }
            else
            {
                gfx.setColor(0xFFFFFF);
            }
            
            //Fill area
            gfx.fillRect(x, y, epselTiles.frames.frames[0].width, ITEM_HEIGHT);
            
            //Set up paint colours
            gfx.setColor(0x000000);
            
            //Draw epsel text
            gfx.drawString(localizer.getTextById(list.getString(index)), x, y, Graphics.TOP | Graphics.LEFT);
            
            y += ITEM_HEIGHT;
        }
    }
    //}}}
    
    //{{{ drawCenteredItems() method
    private final void drawCenteredItems(Graphics gfx)
    {
        int y = Toolkit.screenHeight >> 1;
        gfx.setFont(font);
        
        for (int index = 0; index < list.size(); index++)
        {
            // The selected item is drawn yellow and the others white.
            int ink = list.isSelected(index) ? 0xFFFF00 : 0xFFFFFF;
            int paper = 0x000000;
            
            //Draw item
            Toolkit.drawShadowText(gfx, localizer.getTextById(list.getString(index)), Toolkit.screenWidth >> 1, y, ink, paper, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }
    }
    //}}}
    
    //{{{ drawMenu() method
    //This method is called first in paint()
    public final void drawMenu(Graphics gfx)
    {
        // The menu font is applied unless fontSet says one was already chosen.
        if (!fontSet) gfx.setFont(font);
            
        if ((state == 0) || (state == 4))
        {
            int y = Toolkit.screenHeight >> 1;
            
            //Do not start too low if items are too abundant
            y = Math.min(y, Toolkit.screenHeight - ((list.size() + 1) * font.getHeight()));
            for (int index = 0; index < list.size(); index++)
            {
                int ink = list.isSelected(index) ? 0xFF80C4 : 0xFFFFFF;
                int paper = 0x000000;
                
                if (centered)
                    //Draw item centered
                    Toolkit.drawShadowText(gfx, localizer.getTextById(list.getString(index)), Toolkit.screenWidth >> 1, y, ink, paper, Graphics.TOP | Graphics.HCENTER);
                else
                    Toolkit.drawShadowText(gfx, localizer.getTextById(list.getString(index)), Toolkit.screenWidth - edgeInset, y, ink, paper, Graphics.TOP | Graphics.RIGHT);
                    
                y += font.getHeight();
            }
        }
        else if (state >= 1)
        {
            drawTiles(gfx);
            
            if (state == 2) drawList(gfx);
        }
    }
    //}}}
    
    //{{{ getState() method
    public final int getState()
    {
        return state;
    }
    //}}}
    
    //{{{ setState() method
    public final void setState(int state)
    {
        this.state = state;
    }
    //}}}
    
    //{{{ reset() method
    public final void reset()
    {
        // Returns to state 0, right-aligned, default font, and forces a redraw; loaded images are
        // kept.
        super.reset();
        centered = false;
        fontSet = false;
        state = 0;
        needsRedraw = true;
    }
    //}}}
    
    //{{{ paint() method
    public final void paint(Graphics gfx)
    {
        try
        {
            gfx.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
            
            //Skip when not loaded, unless in state 3
            if ((!active) && (state != 3)) return;
            
            //Skip if screen is static
            if (!needsRedraw) return;
            
            gfx.setClip(0, 0, Toolkit.screenWidth, Toolkit.screenHeight);
            
            //State 3 draws only the centered items
            if (state == 3)
            {
                // Returning here skips clearing needsRedraw, so state 3 repaints on every call
                // while the flag stays set.
                drawCenteredItems(gfx);
                return;
            }
            
            //Draw elements
            drawBackground(gfx);
            drawMenu(gfx);
            drawBorder(gfx);
            
            // Cleared only after a complete paint; an exception thrown earlier leaves the flag
            // set, so the next paint tries again.
            needsRedraw = false;
        }
        //Ignore drawing errors
        catch (Exception ex)
        {
        }
    }
    //}}}
    
    //{{{ load() method
    public final void load()
    {
        menuBackground = new common.DirectionalSprite("shell_menu_back.png", 0);
        epselBackground = new common.DirectionalSprite("shell_epsel_back.png", 0);
        epselTiles = Toolkit.loadSprite("shell_epsel_tiles");
        needsRedraw = true;
        // active is set last, after all three images are assigned.
        active = true;
    }
    //}}}
    
    //{{{ unload() method
    public final void unload()
    {
        // Once inactive, paint draws nothing except in state 3.
        active = false;
        menuBackground = null;
        epselBackground = null;
        epselTiles = null;
    }
    //}}}
    
    //{{{ requestRedraw() method
    public final void requestRedraw()
    {
        needsRedraw = true;
    }
    //}}}
}
