/*
 * Pool of up to 50 short-lived text labels that drift and fade. spawn centres the text on a pixel
 * point using font metrics and stores its position with 12 fractional bits. update moves each
 * label by its velocity and frees it once its 100-tick lifetime runs out. render draws the labels
 * in a colour scaled by the remaining lifetime. Both walks skip dead slots until they have visited
 * count live entries.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FloatingTextPool
{
	private final int capacity = 50;
	
	public FloatingTextPool( Font font)
	{
		xs = new int[capacity];
		ys = new int[capacity];
		vxs = new int[capacity];
		vys = new int[capacity];
		alive = new boolean[capacity];
		textColors = new int[capacity];
		lifetimes = new int[capacity];
		texts = new String[capacity];
		
		this.font = font;
	}

	public void update( int step)
	{
		int i = 0;
		// count is copied because labels freed during this pass would otherwise shorten the loop
		// before every live entry is visited.
		int total = count;
		for ( int a = 0; a < total; i++)
		{
			while ( !alive[i])
			{
				i++;
			}
			xs[i] += (vxs[i] * step);
			ys[i] += (vys[i] * step);

			lifetimes[i] -= step;
			if ( lifetimes[i] <= 0)
			{
				alive[i] = false;
				count--;
				if ( i < lastIndex)
				{
					// lastIndex is lowered to the freed slot so the next spawn can start its
					// search there.
					lastIndex = i;
				}
			}
			a++;
		}
	}

	public void spawn( String text, int x, int y, int vx, int vy, int color)
	{
		if ( count >= capacity) return;

		int i = lastIndex;
		while ( alive[i])
		{
			i++;
		}


		xs[i] = x << 12;
		ys[i] = (y << 12);
		vxs[i] = vx;
		vys[i] = vy;
		lifetimes[i] = 100;
		alive[i] = true;
		textColors[i] = color;
		texts[i] = text;

		int width = font.stringWidth( text);

		xs[i] -= (width / 2) << 12;
		ys[i] -= (font.getHeight() / 2) << 12;

		count++;

		lastIndex = i;
	}

	public void render( Graphics g, int xScale)
	{
		int i = 0;
		for ( int a = 0; a < count; i++)
		{
			while ( !alive[i]) i++;

			int x = xs[i] >> 12;
			int y = ys[i] >> 12;
			int h = font.getHeight();
			String text = texts[i];

			// fadeColor scales each channel by lifetime/100, so red 200 at lifetime 50 gives 100.
			// The xor with 0xffffff and the later ~ cancel out on the low 24 bits.
			int color = fadeColor( textColors[i], 0, lifetimes[i]) ^ 0xffffff;
			int r = (color >> 16) & 0xff;
			int gCol = (color >> 8) & 0xff;
			int b = (color) & 0xff;
			color = (r << 16) | (gCol << 8) | b;

			g.setFont(font);
			g.setColor( ~color);
			// Both axes are scaled by xScale, a factor with 12 fractional bits.
			g.drawString( text, (x * xScale) >> 12, (y * xScale) >> 12, Graphics.TOP | Graphics.LEFT);
			a++;
		}
	}
	
	private int fadeColor(int a, int b, int lifetime)
	{
		int r0 = (a >> 16) & 0xff;
		int g0 = (a >> 8) & 0xff;
		int b0 = a & 0xff;
		int r1 = (b >> 16) & 0xff;
		int g1 = (b >> 8) & 0xff;
		int b1 = b & 0xff;

		int r = lifetime * r0 /100 + r1 & 0xff;
		int gCol = lifetime * g0/100 + g1 & 0xff;
		int cb = lifetime * b0/100 + b1 & 0xff;
		if ( r > 255) r = 255;
		if ( gCol > 255) gCol = 255;
		if ( cb > 255) cb = 255;
		return (r << 16) | (gCol << 8) | cb;
	}

	private int[] xs;
	private int[] ys;
	private int[] vxs;
	private int[] vys;
	private String[] texts;
	private boolean alive[];
	private int[] textColors;
	private int[] lifetimes;
	private int count;
	private Font font;
	private final int fontSize = 12;
	
	private int lastIndex;
}
