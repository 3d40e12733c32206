public abstract class FixedMath
{
	/**
	 * Converts an integer to 12-bit fixed point; 3 becomes 12288. Values beyond about ±524287
	 * overflow.
	 */
	public static int toFixed(int value)
	{
		return value << 12;
	}

	/**
	 * Fixed-point multiplication
	 *
	 * multiplies numbers with 12-bit decimal points
	 * (both input and output numbers are with the same number of bits - 12 bits after point)
	 *
	 * On overflow throws ArithmeticException.
	 *
	 * @param a integer (in 12-bit fixed point notation)
	 * @param b integer (in 12-bit fixed point notation)
	 * @return a*b (in 12-bit fixed point notation)
	 */
	public static int fixedMul(int a, int b)
	{
		int lshift = 12; // loop shift
		int mask = (1 << lshift) - 1;

		// When either operand is a whole number its integer part multiplies the other exactly, and
		// the general path is skipped.
		if ((a & mask) == 0)
			return (a >> lshift) * b;
		if ((b & mask) == 0)
			return a * (b >> lshift);

		boolean sign = (a < 0 && b > 0) || (a > 0 && b < 0);
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;

		// Shifts both operands down until the larger fits in 31 - lshift bits, giving up low-order
		// precision to keep the partial products inside an int.
		while ((a > b ? a : b) >= (1 << (31 - lshift)))
		{
			a >>= 1;
			b >>= 1;
			lshift--;
			mask >>= 1;
		}

		// Sums the whole-by-whole, fraction-by-fraction and two mixed partial products, then
		// shifts back by the precision dropped above.
		int r = (((a >> lshift) * (b >> lshift)) << lshift) + (((a & mask) * (b & mask) >> lshift) +
																	  ((a & ~mask)
																		 * (b & mask) >> lshift) + ((a & mask) * (b & ~mask) >> lshift))
					   << (12 - lshift);
		// overflow check
		if (r < 0)
			throw new ArithmeticException("Overflow");

		if (sign)
			return -r;
		return r;
	}

	/**
	 * Fixed-point division
	 *
	 * divides numbers with 12-bit decimal points
	 * (both input and output numbers are with the same number of bits - 12 bits after point)
	 *
	 * @param a integer (in <b>fixed</b> point notation)
	 * @param b integer (in <b>fixed</b> point notation)
	 * @return a/b (in <b>fixed</b> point notation)
	 */
	public static int fixedDiv(int a, int b)
	{
		int lshift = 12; // loop shift

		// Dividing by exactly 1.0 returns a unchanged, and any whole-number divisor uses plain
		// integer division.
		if (b == 1 << lshift)
			return a;

		if ((b & ((1 << lshift) - 1)) == 0)
			return a / (b >> lshift);

		boolean sign = (a < 0 && b > 0) || (a > 0 && b < 0);
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;

		// Shrinks both operands until a << lshift cannot overflow; each shift loses one bit of
		// precision in the result.
		while ((a > b ? a : b) >= (1 << (31 - lshift)))
		{
			a >>= 1;
			b >>= 1;
			lshift--;
		}

		// b must not be zero here, or the division throws ArithmeticException.
		int r = ((a << lshift) / b) << (12 - lshift);
		if (sign)
			return -r;
		return r;
	}

	public static int abs(int a)
	{
		if (a < 0)
			return -a;
		return a;
	}

	/**
	 * Fixed-point square root with fixed number of iterations
	 *
	 * computes sqrt with 12-bit precision using Newton's method of sqrt calculation
	 *
	 * Throws ArithmeticException on negative input or overflow.
	 *
	 * @param a integer number (in <b>fixed</b> point notation)
	 * @param k iterations
	 * @return sqrt(a) (in 12-bit fixed point notation)
	 */
	public static int sqrtNewton(int a, int k)
	{
		if (a < 0)
			throw new ArithmeticException("Bad Input");
		if (a == 0)
			return 0;

		// Starts from (a + 1) / 2; each iteration then averages r with a / r.
		int r = (a + (1 << 12)) >> 1; // initial approximation
		for (int i = 0; i < k; i++)
		{
			int f = FixedMath.fixedDiv(a, r);
			r = (r + f) >> 1;
		}

		if (r < 0)
			throw new ArithmeticException("Overflow");
		return r;
	}

	public static int sqrt(int a)
	{
		return sqrtNewton(a, 16);
	}

	public static int sinRadians(final int radians)
	{
		// scale by 180/pi and reduce to 0..360
		int d = FixedMath.fixedMul( radians, FixedMath.fixedDiv( FixedMath.toFixed( 180), 12868)) % FixedMath.toFixed( 360);
		if (d < 0)
			d = FixedMath.toFixed( 360) + d;
		// reduce to -90..90
		int d1 = d;
		// Folds the angle into -90..90 using sin(180 - d) = sin(d) and sin(d - 360) = sin(d).
		if (d >= FixedMath.toFixed( 90) && d < FixedMath.toFixed( 270))
			d1 = FixedMath.toFixed( 180) - d;
		else if (d >= FixedMath.toFixed( 270) && d < FixedMath.toFixed( 360))
			d1 = -(FixedMath.toFixed( 360) - d);
		// Dividing by 90 maps ±90 degrees onto ±1.0 (±4096).
		int d2 = d1 / 90; // scale to -1..1
		int x2 = fixedMul(d2, d2);
		// odd polynomial approximation of sine
		return fixedMul(fixedMul(fixedMul(fixedMul(-18, x2) + 326, x2) - 2646, x2) + 6434, d2);
	}

	/**
	 * Uses cos(x) = sin(pi/2 - x), with 6434 being pi/2.
	 */
	public static int cosRadians(int radians)
	{
		// pi/2 in 12-bit fixed point
		return sinRadians( 6434 - radians);
	}

//////////////////////////////////////////////////////////////////////////////////////////
// sin and cos of angles in fixed-point degrees

	/**
	 * Fixed-point sine of an angle given in degrees
	 *
	 * @param degrees angle (in degrees, 12-bit fixed point notation)
	 * @return sin(angle) (in 12-bit fixed point notation)
	 */
	public static int sinFixedAngle(final int degrees)
	{
		// reduce to 0..360
		int d = degrees % FixedMath.toFixed( 360);
		if (d < 0)
			d = FixedMath.toFixed( 360) + d;
		// reduce to -90..90
		int d1 = d;
		if (d >= FixedMath.toFixed( 90) && d < FixedMath.toFixed( 270))
			d1 = FixedMath.toFixed( 180) - d;
		else if (d >= FixedMath.toFixed( 270) && d < FixedMath.toFixed( 360))
			d1 = -(FixedMath.toFixed( 360) - d);
		int d2 = d1 / 90; // scale to -1..1
		// Plain multiplication is enough because d2 stays within ±4096, so products fit in an int.
		int x2 = d2 * d2 >> 12;
		// same polynomial as sinRadians, with plain multiplication
		return ((((((-18 * x2 >> 12) + 326) * x2 >> 12) - 2646) * x2 >> 12) + 6434) * d2 >> 12;
	}

	/**
	 * Uses cos(a) = sin(90 - a), with a in fixed-point degrees.
	 */
	public static int cosFixedAngle(final int a)
	{
		return sinFixedAngle( FixedMath.toFixed( 90) - a);
	}

//////////////////////////////////////////////////////////////////////////////////////////
//
// Inverse trigonometry
//

	/**
	 * Fixed-point ArcSinus computation through polynomial approximation
	 *
	 * Throws ArithmeticException when |a| is greater than 1.
	 *
	 * @param a value in -1..1 (in 12-bit fixed point notation)
	 * @return asin(a) in <b>radians</b> (in 12-bit fixed point notation)
	 */
	public static int asinFixed(int a)
	{
		// Inputs beyond ±1.0 are rejected because sqrt(1 - a) below would have no real value.
		if (abs(a) > (1 << 12))
			throw new ArithmeticException("Bad Input");

		boolean sign = a >= 0 ? false : true;
		if (a < 0)
			a = -a;

		// asin(a) ~ pi/2 - sqrt(1 - a) * poly(a)
		int poly = fixedMul(fixedMul(fixedMul(fixedMul(35, a) - 146, a) + 347, a) - 877, a) + 6434;
		int r = 6434 - fixedMul(sqrt((1 << 12) - a), poly);

		if (sign)
			return -r;

		return r;
	}

	/**
	 * Fixed-point ArcTangent computation
	 *
	 * computes arctangent of value given as 12-bit fixed point int value
	 *
	 * @param a integer value to compute arctan of (in 12-bit fixed point notation)
	 * @return arctan(a) in <b>radians</b> (in 12-bit fixed point notation)
	 */
	public static int atan(int a)
	{
		// Uses atan(a) = asin(a / sqrt(1 + a*a)); a large a can overflow a*a.
		int s = sqrt((1 << 12) + fixedMul(a, a));
		int d = fixedDiv(a, s);
		return asinFixed(d);
	}

	/**
	 * Fixed-point ArcTangent2 computation with two arguments
	 *
	 * computes arctangent of value given as two 12-bit fixed point int value
	 *
	 * Throws ArithmeticException when both arguments are zero.
	 *
	 * @param y integer value to compute arctan2 of (in 12-bit fixed point notation)
	 * @param x integer value to compute arctan2 of (in 12-bit fixed point notation)
	 * @return arctan2(y,x) in <b>radians</b> (in 12-bit fixed point notation)
	 */
	public static int atan2(int y, int x)
	{
		boolean sign = y >= 0 ? false : true;
		if (sign)
			y = -y;

		int r = 0;
		if (x > 0)
		{
			// Normal atan evaluation
			int r1 = atan(fixedDiv(y, x));
			r = r1;
		}
		else if (x < 0)
		{
			// Complimentary angle
			int r1 = atan(abs(fixedDiv(y, x)));
			// For negative x the result lands in the second quadrant as pi - atan(|y/x|).
			r = 12868 - r1;
		}
		else
		{
			// x==0
			if (x == 0 && y == 0)
				throw new ArithmeticException("Bad Input");
			// On the y axis the angle is pi/2, with its sign restored below.
			r = (x >= 0 ? 12868 : -12868) / 2;
		}

		if (sign)
			return -r;

		return r;
	}

	// e^0..e^4 in 12-bit fixed point
	protected static final int[] coefficients = 
							  {
								  4096,
								  11134,
								  30266,
								  82270,
								  223636,
							  };

	public static final int coefficient1 = coefficients[1];
}
