/**
 * Shared pseudo-random generator with table-based sine and cosine. The static block fills two
 * 360-entry one-degree tables from FixedMath, and sin and cos map a fixed-point radian angle to a
 * whole degree and look it up.
 */
public class RandomTrig
{
	private static int seed = (int)System.currentTimeMillis();
	public static final int degreesPerRadian = FixedMath.fixedDiv(
		FixedMath.toFixed( 180), 12868);

	public static final int angleScale = degreesPerRadian>>6;

	public static int nextRandom()
	{
		seed = (seed * 171) % 30269+1;
		return seed & 0x7fffffff;
	}

	public static int nextRandomBelow(int n) 
	{
		return nextRandom() % n;
	}

	public static int nextRandomFixed(int n) 
	{
		return (nextRandom() % n) << 12;
	}

	public static int fixedDivide( int a, int b) 
	{
		return (a << 12) / b;
	}

	public static int sin( int a)
	{
		// Shifting a right by 6 before multiplying by angleScale keeps the product in int range;
		// for example, pi (12868) gives (201*3666)>>12 = 179.
		a = (((a >> 6) * angleScale) >> 12) % 360;
		if ( a < 0)
			a += 360;
		return sinTable[a];
	}

	public static int cos( int a)
	{
		a = (((a >> 6) * angleScale) >> 12) % 360;
		if ( a < 0)
			a += 360;
		return cosTable[a];
	}

	public static final int[] sinTable = new int[360];
	public static final int[] cosTable = new int[360];

	static
	{
		for( int i = 0; i < 360; i++)
		{
			sinTable[i] = FixedMath.sinFixedAngle( i << 12);
			cosTable[i] = FixedMath.cosFixedAngle( i << 12);
		}
	}
}
