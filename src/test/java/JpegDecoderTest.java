/*
 * Decodes a JPEG written by ImageIO and the game's title art, and checks size, alpha and colours
 * within the loss that JPEG allows. It also checks a missing resource and a file with an oversized
 * extra segment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JpegDecoderTest
{
	private static final int[] COLOURS = { 0xe01010, 0x10e010, 0x1010e0, 0xf0f0f0 };

	/** A baseline JPEG of four coloured blocks, 40x24, whose edges fall inside 16x16 blocks. */
	private static byte[] blocks() throws Exception
	{
		BufferedImage image = new BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 4; i++)
		{
			g.setColor(new Color(COLOURS[i]));
			g.fillRect(i % 2 * 20, i / 2 * 12, 20, 12);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Compares the three colour bytes one by one and lets each be off by less than 40, as JPEG
	 * encoding loses detail.
	 */
	private static void assertNear(int expected, int actual)
	{
		for (int shift = 0; shift < 24; shift += 8)
		{
			int difference = ((expected >> shift) & 255) - ((actual >> shift) & 255);
			assertTrue(Integer.toHexString(actual) + " for " + Integer.toHexString(expected), Math.abs(difference) < 40);
		}
	}

	@Test
	public void decodesABaselineFileIntoOpaquePixels() throws Exception
	{
		JpegDecoder decoder = new JpegDecoder();
		assertTrue(decoder.decodeStream(new ByteArrayInputStream(blocks()), "blocks"));
		assertEquals(40, decoder.width);
		assertEquals(24, decoder.height);
		int[] pixels = new int[40 * 24];
		assertTrue(decoder.decodeImage(null, pixels));
		for (int i = 0; i < 4; i++)
		{
			// The centre of block i: for i = 3 this is row 18, column 30, index 750.
			int centre = (i / 2 * 12 + 6) * 40 + i % 2 * 20 + 10;
			assertEquals(0xff, pixels[centre] >>> 24);
			assertNear(COLOURS[i], pixels[centre]);
		}
		// The last pixel, at 39 by 23, lies in the fourth block.
		assertNear(COLOURS[3], pixels[40 * 24 - 1]);
	}

	@Test
	public void theArtDecodesAtItsSizeAndAMissingFileGivesNothing()
	{
		PixelImage title = new JpegDecoder().loadBuffer("/images/title.jpg");
		assertEquals(176, title.width);
		assertEquals(208, title.height);
		assertNear(0x303030, title.pixels[208 * 176 - 1]);
		assertNull(new JpegDecoder().loadPixels("/images/none.jpg"));
	}

	@Test
	public void aSegmentLongerThan32KbIsSkipped() throws Exception
	{
		byte[] image = blocks();
		// The new file is the start of image marker, then an APP1 segment, then the rest of the
		// image. The segment's length 40002 counts its own two bytes plus 40000 zero bytes, a
		// value too large for a signed 16-bit number.
		byte[] file = new byte[image.length + 40004];
		file[0] = image[0];
		file[1] = image[1];
		file[2] = (byte) 0xff;
		file[3] = (byte) 0xe1;
		file[4] = (byte) (40002 >> 8);
		file[5] = (byte) 40002;
		System.arraycopy(image, 2, file, 40006, image.length - 2);
		JpegDecoder decoder = new JpegDecoder();
		assertTrue(decoder.decodeStream(new ByteArrayInputStream(file), "metadata"));
		assertEquals(40, decoder.width);
		assertTrue(decoder.decodeImage(null, new int[40 * 24]));
	}
}
