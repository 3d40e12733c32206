/*
 * Fixed-size pool of falling enemy shots, held in parallel arrays with 12 fractional bits per
 * coordinate. spawn aims a shot from a point toward the ship, and move advances live shots and
 * frees those past the bottom limit. render draws them, and checkHit tests each shot's path since
 * the last move against the ship's boxes. count tracks live slots so spawn can reject a full pool
 * before it scans for a free one.
 */
import javax.microedition.lcdui.Graphics;

public class EnemyPool
{
	public EnemyPool(Main game, FrameSprite[] sprites)
	{
		this.xs = new int[capacity];
		this.ys = new int[capacity];
		this.prevXs = new int[capacity];
		this.prevYs = new int[capacity];
		this.vxs = new int[capacity];
		this.vys = new int[capacity];
		this.alive = new boolean[capacity];
		this.sprites = sprites;
		this.game = game;
	}

	public void move(int step)
	{
		for (int i = 0; i < capacity; i++)
		{
			if (alive[i])
			{
				// Previous positions are saved before moving so checkHit can test the swept
				// segment and catch shots that pass the ship between steps.
				prevYs[i] = ys[i];
				prevXs[i] = xs[i];
				ys[i] += vys[i]*step;
				xs[i] += vxs[i]*step;
				// Shots whose y exceeds 288 units are freed, and count is decremented to stay in
				// step.
				if (ys[i] > (288<<12))
				{
					alive[i] = false;
					count--;
				}
			}
		}
	}

	private int nextRandom()
	{
		// Multiply-and-modulo step with multiplier 171; the +1 is applied after the modulo, and
		// the mask clears the sign bit.
		seed = (seed * 171) % 30269+1;
		return seed & 0x7fffffff;
	}

	private int fixedDivide(int a, int b)
	{
		// Divides two fixed values; for example, 12.0 / 10.0 gives (49152<<12)/40960 = 4915, about
		// 1.2.
		return (a << 12) / b;
	}

	/**
	 * Aims a new enemy at the ship, falling at 2 px per step, and plays sound 1. Does nothing when
	 * the ship is dead or the pool is full.
	 */
	public void spawn(int x, int y, Ship ship)
	{
		if (ship.exploding) return;

		int i = 0;
		// Checked before scanning, so while count is accurate the while loop finds a free slot
		// below capacity.
		if (count >= capacity) return;
		while (alive[i])
		{
			i++;
		}

		final int vy = 2;

		int dx = ship.posX-x;
		int dy = ship.posY-y;

		if (ship.wingmanDocked)
		{
			if (((nextRandom()%5)>5))
			{
				dx += 16*4096;
			}
		}
		// vxMax is 1.2 in fixed point (4915), the cap on horizontal speed per step.
		int vxMax = fixedDivide( FixedMath.toFixed( 12), FixedMath.toFixed( 10));
		int vx = vxMax;
		if (Math.abs( dy) > 0.5f*4096)
		{
			// vx = dx / (dy / 2), so the shot crosses dx in the steps it needs to fall dy at 2 per
			// step; for example, dx 40 and dy 80 give 1.0. Within half a unit vertically the cap
			// is used instead, so dy is never a tiny divisor.
			vx = FixedMath.fixedDiv( dx, FixedMath.fixedDiv( dy, (int)FixedMath.toFixed( 2)));
		}
		if (vx > vxMax) vx = vxMax;
		if (vx < -vxMax) vx = -vxMax;

		xs[i] = x;
		ys[i] = y;
		prevYs[i] = ys[i];
		prevXs[i] = xs[i];
		vxs[i] = vx;
		vys[i] = FixedMath.toFixed( vy);
		alive[i] = true;
		count++;
		game.playSound(1);
	}

	public void render(Graphics g, int scale)
	{
		for (int i = 0; i < capacity; i++)
		{
			if (alive[i])
			{
				int y = ys[i] >> 12;
				sprites[1].drawFrame(g, scale, 10, xs[i] >> 12, y, 4, 1);
			}
		}
	}

	/**
	 * Returns 0 for a hit on the ship's main box, 1 for a hit on the extra box present while
	 * docked as a double ship, and -1 for no hit. At most one enemy is removed per call.
	 */
	public int checkHit(final Ship ship, final ParticleSystem particles)
	{
		if (ship.exploding || ship.cooldown > 0)
			return -1;

		// The main box starts 8 units left of and 8 below the ship position and is 12 by 12 units;
		// the docked second box sits 16 units further right.
		int sx0 = ship.posX + (FixedMath.toFixed( 8) - FixedMath.toFixed( 16));
		int sy0 = ship.posY + FixedMath.toFixed( 8);

		final int w = FixedMath.toFixed( 12);
		final int h = FixedMath.toFixed( 12);

		for (int i = 0; i < capacity; i++)
		{
			if ( alive[i])
			{
				if ( Ship.lineHitsRect( prevXs[i]>>12,prevYs[i]>>12,xs[i]>>12,ys[i]>>12,sx0>>12,sy0>>12,w>>12,h>>12) )
				{
					// The explosion is centred 8 units right of and below the shot position.
					particles.explode( xs[i]+FixedMath.toFixed( 8), ys[i]+FixedMath.toFixed( 8), 1);
					alive[i] = false;
					count--;
					return 0;
				}
				else if ( ship.wingmanDocked && Ship.lineHitsRect( prevXs[i]>>12,prevYs[i]>>12,xs[i]>>12,ys[i]>>12, (sx0+FixedMath.toFixed( 16))>>12,sy0>>12,w>>12,h>>12) )
				{
					particles.explode( xs[i]+FixedMath.toFixed( 8), ys[i]+FixedMath.toFixed( 8), 1);
					alive[i] = false;
					count--;
					return 1;
				}
			}
		}
		
		return -1;
	}

	private Main game;
	private int[] xs;
	private int[] ys;
	private int[] prevXs;
	private int[] prevYs;
	private int[] vxs;
	private int[] vys;
	private FrameSprite[] sprites;
	private boolean[] alive;
	private int count;
	private final int capacity = 40;

	private static int seed = (int)System.currentTimeMillis();
	
	private final int radius = 12;
}
