/*
 * Advances through frame values by elapsed time: update moves one frame per full delay, wraps when
 * looping or else stays on the last frame and marks it finished, and restart rewinds.
 */
package common;

/**
 * A sequence of frames, each shown for the animation's delay;
 * it loops or stops on its last frame.
 */
public final class Animation
{
	private int[] frames;
	private int delay;
	private boolean looping;
	private int index;
	private int time;
	private boolean finished;

	public Animation(int[] frames, short delay)
	{
		this.frames = frames;
		// A delay of at least 1 ms keeps the loop in update finite.
		this.delay = delay > 0 ? delay : 1;
	}

	public Animation(Animation source)
	{
		this.frames = source.frames;
		this.delay = source.delay;
		this.looping = source.looping;
	}

	public final void setLooping(boolean looping)
	{
		this.looping = looping;
	}

	public final void restart()
	{
		this.index = 0;
		this.time = 0;
		this.finished = false;
	}

	public final void update(int ms)
	{
		if (this.finished)
		{
			return;
		}

		this.time += ms;

		// A long step passes several frames: a delay of 100 and 250 ms move two frames and keep
		// 50.
		while (this.time >= this.delay && !this.finished)
		{
			this.time -= this.delay;

			if (this.index < this.frames.length - 1)
			{
				this.index++;
			}
			else if (this.looping)
			{
				this.index = 0;
			}
			else
			{
				this.finished = true;
			}
		}
	}

	public final int frame()
	{
		return this.frames[this.index];
	}

	public final boolean isFinished()
	{
		return this.finished;
	}
}
