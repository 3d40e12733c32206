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
	private final int fullCircle = 1474560;
	
	public FrameSprite(Image[] frames, int frameOffset, int rotationStep, int frameStep)
	{
		configure(frames,frameOffset,rotationStep,frameStep,0,0);
	}
	
	public FrameSprite(Image[] frames,int frameOffset,int frameStride,int frameCount,int rotationStep,int frameStep)
	{
		configure(frames,frameOffset,frameStride,frameCount,rotationStep,frameStep);
	}
	
	private void configure(Image[] frames,int frameOffset,int frameStride,int frameCount,int frameStep,int startFrame)
	{
		this.frames = frames;
		this.frameOffset = frameOffset;
		this.frameStride = frameStride;
		this.frameCount = frameCount;
		this.rotationStep = frameStep;
		this.frameStep = startFrame;
	}
	
	public void drawFrame(Graphics g,int scale,int frame,int baseX,int baseY,int centerX,int centerY)
	{
		int scaledCenterX = (scale * centerX) >> fixedShift;
		// Only baseX and baseY reach the screen. The scaled centre values are worked out but never
		// used, and the anchor 0x14 is TOP|LEFT.
		int scaledCenterY = (scale * baseY) >> fixedShift;
		g.drawImage(frames[frame], (scale * baseX) >> fixedShift, scaledCenterY, 0x14);
	}
	
	public void drawRotated(Graphics g,int scale,int frame,int posX,int posY,int rotation,int unused)
	{
		if( rotationStep > 0 )
		{
			// Rotation goes to 20.12 fixed point and is offset by half a sector so it rounds to
			// the nearest frame. With rotationStep 8, 1474560/8/2 is 92160, which is 22.5 degrees.
			int fixedRotation = (rotation<<fixedShift) + (fullCircle/rotationStep/2);
			// Java's % keeps the sign of the dividend, so a negative angle needs the next line to
			// wrap it back into 0..360 degrees.
			fixedRotation = (fixedRotation % fullCircle);
			if( fixedRotation < 0 )
				fixedRotation+=fullCircle;
			// The wrapped whole degrees map to a sector index 0..rotationStep-1, and each sector
			// moves frameStep images along the frames array.
			frame += ((fixedRotation>>fixedShift)*rotationStep/360)*frameStep;
		}
		int scaledPosY = (scale * posY) >> fixedShift;
		g.drawImage(frames[frame], (scale * posX) >> fixedShift, scaledPosY, 0x14);
	}
}
