package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base implementation of a MIDP-compliant 2D sprite;
 * <br>
 * An image with a set of frames, drawn at a pivot point with
 * optional horizontal mirroring.
 */
public class BaseSprite {
    public Image    image;
    public FrameSet frames;
    public boolean  mirrored;
    protected int   transform;
    private int frameIndex = 0;

    /**
     * Creates a new sprite and loads it from the jar archive
     * @param path the jar archive's file path
     */
    private BaseSprite(final String path) {
        // A failed load only logs; image stays null, and imageWidth and imageHeight then report 0.
        try {
            image = Image.createImage("/" + path);
        } catch (Throwable e) {
			Toolkit.logDebug("At BaseSprite::load_sprite: " + path + " could not be opened. " + Runtime.getRuntime().freeMemory());
        }
    }

    /**
     * Creates a new sprite and loads it from the jar archive
     * @param path the jar archive's file path
     * @param frames number of frames to be attached
     */
    public BaseSprite(final String path, final int frames) {
        this(path);
        // With 0 or fewer frames, frames stays null, so every frame accessor below needs a sprite
        // built with at least one frame.
        if (frames > 0) {
            this.frames = new FrameSet(frames);
        }
    }

    /* Communication - Wrap on Frame class */
    public final Frame currentFrame() {return frames.frames[this.frameIndex];}
    public final int frameHeightAt(int index) {return frames.frames[index].height;}
    public final int imageWidth()    {return image != null ? image.getWidth() : 0;}
    public final int imageHeight()    {return image != null ? image.getHeight() : 0;}
    public final int frameWidth()    {return frames.frames[frameIndex].width;}
    public final int frameHeight()    {return frames.frames[this.frameIndex].height;}
    public final void draw(final Graphics g) {drawAt(g, 0, 0);}
    public final void drawAt(final Graphics g, final int x, final int y) {paintFrame(g, x, y);}
    /**
     * Paints the sprite
     * @param g the Graphics to draw into
     * @param ax the x position on screen
     * @param ay the y position on screen
     */
    public void paintFrame(final Graphics g, final int ax, final int ay) {};
    /*
     * Maps a frame number to the frame to draw; currently unchanged
     */
    public final int identity(final int f) {return f;}

    /**
     * Draws a single tile from frame
     * @param g the Graphics to draw into
     * @param x the x position on screen
     * @param y the y position on screen
     * @param frame the frame id to draw
     */
    public final void drawFrame(final Graphics g, final int x, final int y, final int frame, final boolean resetDrawableFrames) {
        drawFrameClipped(g, x, y, frame, resetDrawableFrames, false);
    }

    public final int layoutFrame(final Graphics g, int x, int y, final int frame, final boolean resetDrawableFrames, final boolean cropped) {
        Frame lframe = frames.get(identity(frame));
        // The pivot lands on (x, y). A frame with pivot (8, 16) drawn at (50, 100) has its
        // top-left at (42, 84).
        x -= lframe.pivotX;
        y -= lframe.pivotY;

        // transform 4 mirrors the frame horizontally
        if (transform == 4 && !mirrored)
            x += lframe.pivotX - (lframe.width - lframe.pivotX);

        // The clip uses the raw frame index while drawing uses identity(frame); they agree only
        // while identity returns its argument. Clipping to the frame's size keeps the rest of the
        // image, painted whole, off screen.
        if (resetDrawableFrames)
            g.setClip(x, y, frames.frames[frame].width, frames.frames[frame].height);

        // When flipped, the frame's source x counts from the image's right edge. In a 100-wide
        // image, a frame at imageX 30 and 20 wide starts 50 from the right.
        if (transform == 4 && !mirrored)
            paintFrame(g, x - (image.getWidth() - lframe.imageX - lframe.width), y - lframe.imageY);
        else
            paintFrame(g, x - lframe.imageX, y - lframe.imageY);
        // Returns the index as given, not the identity-mapped one; drawFrameClipped stores it as
        // frameIndex.
        return frame;
    }

    public final void drawFrameClipped(final Graphics g, final int x, final int y, final int frame, final boolean resetDrawableFrames, final boolean cropped) {
    	
        // The caller's clip is saved here and restored below, even when layoutFrame throws.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        try {
            // frameIndex changes only when layout succeeds; a frame that throws leaves the
            // previous frame current.
            frameIndex = layoutFrame(g, x, y, frame, resetDrawableFrames, cropped);
        } catch (Exception e) {System.out.println("EXCEPTION: frame_index: "+  frame);}
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Retrieve frame transform
     * @return int
     */
    public final int getTransform() {
        return transform;
    }
}
