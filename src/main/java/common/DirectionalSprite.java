/*
 * Draws one image as a single lcdui Sprite that can be rotated or mirrored by a direction code
 * from 0 to 7. setDirection stores the code in the inherited transform and applies it, and
 * paintFrame reapplies it before positioning and painting, so a code set by other means still
 * shows on the next draw.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class DirectionalSprite  extends BaseSprite
{

	private Sprite sprite;
	/**
	 * Last code applied to the sprite; starting at 0 matches the Sprite's initial TRANS_NONE.
	 */
	private int direction = 0;
	

	public DirectionalSprite(String fileName, int frameCount)
	{
		super(fileName, frameCount);

		this.sprite = new Sprite(this.image);
	}

	public final void paintFrame(Graphics g, int x, int y)
	{
            applyTransform();
            this.sprite.setPosition(x, y);
            this.sprite.paint(g);
	}

	private final void applyTransform()
	{
		int curTransform = this.getTransform();

		// Skips setTransform when the code is unchanged. Codes outside 0 to 7 are recorded but
		// leave the sprite's transform as it was.
		if (curTransform == this.direction)
		{
			return;
		}

		this.direction = curTransform;

		//map the direction value to a sprite transform
		switch (curTransform)
		{
			case 0:
				this.sprite.setTransform(Sprite.TRANS_NONE);
				break;
			case 1:
				this.sprite.setTransform(Sprite.TRANS_ROT180);
				break;
			case 2:
				this.sprite.setTransform(Sprite.TRANS_ROT270);
				break;
			case 3:
				this.sprite.setTransform(Sprite.TRANS_ROT90);
				break;
			case 4:
				this.sprite.setTransform(Sprite.TRANS_MIRROR);
				break;
			case 5:
				this.sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
				break;
			case 6:
				this.sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
				break;
			case 7:
				this.sprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
				break;
		}

	}

	public final void setDirection(int direction)
	{
            this.transform = direction;
            applyTransform();
	}

}
