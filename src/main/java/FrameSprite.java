/*
 * Draws one image from a frame array with its top-left corner at a position scaled by a 12-bit
 * fixed-point factor. drawRotated can first move the frame index forward by the number of rotation
 * steps that an angle in degrees spans, so a strip of pre-rotated images shows the nearest one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {
	private int frameOffset;
	private int frameStride;
	private int frameCount;
	private int frameStep;
	private int rotationStep;
	private Image[] frames;
	
	private final int fixedShift = 12;
	/**
	 * fullCircle is 360 degrees in 12-bit fixed point (360 << 12).
	 */
	private final int fullCircle = 1474560;
	
	public FrameSprite(Image[] frames, int frameOffset, int frameStride, int frameCount)
	{
		configure(frames,frameOffset,frameStride,frameCount,0,0);
	}
	
	public FrameSprite(Image[] frames,int frameOffset,int frameStride,int frameCount,int rotationStep,int frameStep)
	{
		configure(frames,frameOffset,frameStride,frameCount,rotationStep,frameStep);
	}
	
	private void configure(Image[] frames,int frameOffset,int frameStride,int frameCount,int rotationStep,int frameStep)
	{
		this.frames = frames;
		this.frameOffset = frameOffset;
		this.frameStride = frameStride;
		this.frameCount = frameCount;
		this.rotationStep = rotationStep;
		this.frameStep = frameStep;
	}
	
	public void drawFrame(Graphics g,int scale,int frame,int baseX,int baseY,int centerX,int centerY)
	{
		// Only baseX and baseY reach the screen; the centre is not used.
		g.drawImage(frames[frame], (scale * baseX) >> fixedShift, (scale * baseY) >> fixedShift, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawRotated(Graphics g,int scale,int frame,int posX,int posY,int rotation,int unused)
	{
		if( rotationStep > 0 )
		{
			// Adding half a step before the modulo rounds to the nearest step. For example, with
			// rotationStep 8, frameStep 1 and rotation 30, (122880 + 92160) >> 12 is 52, and
			// 52*8/360 gives 1, so one frame is added.
			int fixedRotation = (rotation<<fixedShift) + (fullCircle/rotationStep/2);
			fixedRotation = (fixedRotation % fullCircle);
			// A negative remainder is wrapped into 0..fullCircle so negative angles pick the same
			// frames as their positive equivalents.
			if( fixedRotation < 0 )
				fixedRotation+=fullCircle;
			frame += ((fixedRotation>>fixedShift)*rotationStep/360)*frameStep;
		}
		g.drawImage(frames[frame], (scale * posX) >> fixedShift, (scale * posY) >> fixedShift, Graphics.TOP | Graphics.LEFT);
	}
}
