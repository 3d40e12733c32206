/*
 * Scrolling starfield of density stars in four colour groups. Each star gets a random fixed-point
 * position within 224 by 288 units and a speed of 1.0, 1.25, 1.5 or 1.75 by group. Faster groups
 * are blended 25 to 43 percent toward black. step moves the stars down and wraps them at 288
 * units, and render scales them by unitWidth and draws a dim plus with a brighter centre.
 */
import javax.microedition.lcdui.Graphics;

public class Starfield
{
	public Starfield(int density)
	{
		final Color[] colors = {new Color(0xff),new Color(0xff0000),new Color(0xff00),new Color(0xffff00)};
		Color faded = new Color(0);
		
		count = density;
		starx = new int[count];
		stary = new int[count];
		starspeed = new int[count];
		starcolor = new int[count];
		
		for (int i = 0; i < count; i++)
		{
			starx[i] = RandomTrig.nextRandomFixed(14*16);
			stary[i] = RandomTrig.nextRandomFixed(18*16);
			starspeed[i] = 4096+((i%colors.length)<<12)/colors.length;
			starcolor[i] = blend(colors[i%colors.length],faded,starspeed[i]*25>>12).getRgb();
		}
	}

	public void step(int stepSize)
	{
		for(int i=(count-1); i >= 0; i--)
		{
			stary[i] = (stary[i]+starspeed[i]*stepSize)%(4096*18*16);
		}
	}

	public void render(Graphics g,int xOffset, int h, int unitWidth)
	{
		for(int i=0; i < count; i++)
		{
			int starxtemp = (FixedMath.fixedMul(starx[i],unitWidth)) >> 12;
			int staryTemp = (FixedMath.fixedMul(stary[i],unitWidth)) >> 12;
			if(staryTemp <= 1 || staryTemp >= h-1)
				continue;
			int color = starcolor[i];
			// Brightness halves for 16 of every 32 units of y, offset by index so stars twinkle
			// out of phase.
			if(((stary[i]>>12)+i)%32 < 16)
				color = (color&0xfefefe)>>1;

			// Masking each channel's low bit before the shift halves every channel without bits
			// spilling into the next; the plus arms use this dimmer colour.
			g.setColor((color&0xfefefe)>>1);
			g.fillRect(starxtemp - 1,staryTemp,3,1);
			g.fillRect(starxtemp,staryTemp - 1,1,3);
			g.setColor(color);
			g.fillRect(starxtemp,staryTemp,1,1);
		}
	}
	
	public final Color blend(Color c0, Color c1, int p)
	{

		// p is a percentage toward c1, clamped to 0..100; for example, p 25 keeps 75% of c0.
		p = p > 100 ? 100 : p;
		p = p < 0 ? 0 : p;

		int q = 100 - p;

		return new Color(c0.getRed() * q/100 + c1.getRed() * p/100,
						 c0.getGreen() * q/100 + c1.getGreen() * p/100,
						 c0.getBlue() * q/100 + c1.getBlue() * p/100);
	}
	
	public int[] starx;
	public int[] stary;
	public int[] starspeed;
	public int[] starcolor;
	public int count;
}
