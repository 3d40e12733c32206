/*
 * Checks the spline and the tracks built from it. The spline passes its control points, each
 * preset track is a gapless chain of pixels from its first to its last point, and a negative
 * preset mirrors it. A full IntPairList grows on insert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutlineShapeTest
{
	@Test
	public void theSplineGoesThroughItsControlPoints()
	{
		int[] ys = { 39, 26, 49, 96, 163 };
		BSpline spline = new BSpline(new int[] { 0, 1, 2, 3, 4 }, ys);
		for (int i = 0; i < ys.length; i++)
		{
			// Inputs and outputs are in 12-bit fixed point, so the allowed error is one pixel.
			assertEquals(ys[i] << 12, spline.evaluate(i << 12), 1 << 12);
		}
	}

	@Test
	public void aTrackIsAnUnbrokenLineOfPixelsFromItsFirstToItsLastPoint()
	{
		for (int preset = 1; preset < OutlineShape.presets.length; preset++)
		{
			int[] points = OutlineShape.presets[preset];
			IntPairList path = new OutlineShape(preset).path;
			assertEquals(points[0], path.keys[0]);
			assertEquals(points[1], path.values[0]);
			assertEquals(points[points.length - 2], path.keys[path.size() - 1]);
			assertEquals(points[points.length - 1], path.values[path.size() - 1]);
			for (int i = 1; i < path.size(); i++)
			{
				// Neighbouring points differ by at most one pixel on each axis, so the track has
				// no gaps.
				assertTrue(Math.abs(path.keys[i] - path.keys[i - 1]) <= 1);
				assertTrue(Math.abs(path.values[i] - path.values[i - 1]) <= 1);
			}
		}
	}

	@Test
	public void aNegativePresetIsMirroredAndPresetsAreShared()
	{
		IntPairList path = new OutlineShape(4).path;
		IntPairList mirrored = new OutlineShape(-4).path;
		assertEquals(path.size(), mirrored.size());
		for (int i = 0; i < path.size(); i++)
		{
			// The mirror flips x about 224, so a point at 10 goes to 214.
			assertEquals(224 - path.keys[i], mirrored.keys[i]);
			assertEquals(path.values[i], mirrored.values[i]);
		}
		assertSame(path, new OutlineShape(4).path);
	}

	@Test
	public void anInsertIntoAFullListGrowsIt()
	{
		IntPairList list = new IntPairList(2);
		list.add(1, 10);
		list.add(3, 30);
		// Inserting at index 1 into the full list of capacity 2 shifts (3, 30) to index 2.
		list.add(2, 20, 1);
		assertEquals(3, list.size());
		assertEquals(2, list.keys[1]);
		assertEquals(30, list.values[2]);
	}
}
