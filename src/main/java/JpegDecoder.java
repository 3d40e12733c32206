/*
 * Decodes a baseline JPEG from a bundled resource or an http: stream into an Image, a PixelImage
 * buffer or a plain ARGB int array. Each public loader first calls openSource, which runs the
 * marker parser (decodeStream) to fill the frame, quantisation, Huffman and restart state up to
 * the start-of-scan marker. decodeImage then calls decodeScan, which reads the scan header and
 * decodes MCUs one after another: Huffman-decoded coefficients, dequantisation, fixed-point IDCT,
 * chroma upsampling, and YCbCr-to-ARGB conversion. Decoding shares its state through instance
 * fields, so calls must not overlap, and headers must be parsed again before each decode because
 * decodeImage discards the Huffman tables afterwards.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all parser and decoder state in fields, so one instance decodes one image at a time;
 * openSource and decodeImage must be called in that order for each image.
 */
public class JpegDecoder {

	// --- Frame / start-of-frame header fields ---------------------------------
	private int segmentLength;
	private int precision;
	private int componentCount;
	/**
	 * Decoded image width in pixels.
	 */
	protected int width;
	/**
	 * Decoded image height in pixels.
	 */
	protected int height;
	/**
	 * Per-component arrays sized from the frame header's component count; only the entries for
	 * component 0 drive the MCU geometry.
	 */
	private int[] componentIds;
	private int[] horizontalSampling;
	private int[] verticalSampling;
	private int[] quantTableIds;

	// --- Scan header fields ----------------------------------------------------
	private int maxVerticalSampling;
	private int maxHorizontalSampling;
	private int scanHeaderLength;
	private int scanComponentCount;
	private int spectralStart;
	private int spectralEnd;
	private int successiveHigh;
	private int successiveLow;
	/**
	 * Bytes still unread in the current DHT segment, decremented as each table is consumed.
	 */
	private int remainingLength;
	// Lets the IDCT skip rows and columns without non-zero coefficients; never set.
	private boolean reducedDecode;

	// --- Huffman table-building scratch fields ---------------------------------
	private int tableClass;
	private int tableId;

	// --- Entropy-decoder bit buffer --------------------------------------------
	private int bitBuffer;
	/**
	 * Bits of bitBuffer not yet consumed; zero forces readBit to fetch a new byte, which is how
	 * restarts and new streams drop leftover bits.
	 */
	private int bitsRemaining;

	// --- Coefficient decoding scratch fields -----------------------------------
	private int coefficientValue;
	private int zigzagIndex;
	private int coefficientSize;
	private int huffmanSymbol;
	private int zeroRun;
	private int huffmanIndex;
	/**
	 * Shared loop counter reused by several methods; it holds no meaning between calls.
	 */
	private int index;

	// --- Per-MCU loop counters ---------------------------------------------------
	private int chromaBlock;
	/**
	 * Selects which Huffman slot decodeHuffmanValue reads: 0/1 are luma DC/AC, 2/3 are chroma
	 * DC/AC, matching the slot formula in readHuffmanTables.
	 */
	private int tableIndex;

	// --- Huffman lookup tables (allocated per table slot 0..3) -------------------
	private int[][] huffmanValues = new int[4][];
	/**
	 * Per slot and code length, the index in huffmanValues of the first symbol of that length.
	 */
	private int[][] valuePointers = new int[4][];
	/**
	 * Per slot and code length, the first (smallest) code of that length, filled by
	 * buildDecodeLimits.
	 */
	private int[][] maxCodes = new int[4][];
	/**
	 * Per slot and code length, the largest code of that length, or -1 when no code has that
	 * length; decodeHuffmanValue keeps reading bits while the code exceeds it.
	 */
	private int[][] maxCodeValues = new int[4][];

	// --- Coefficient and work buffers --------------------------------------------
	private int[] coefficients = new int[64];
	/**
	 * Dequantisation tables by id 0..3 in zigzag order; luma uses table 0 and both chroma blocks
	 * use table 1.
	 */
	private int[][] quantTables = new int[4][64];
	/**
	 * 8x8 row-major scratch for the IDCT, allocated per scan and released in decodeImage's finally
	 * block.
	 */
	private int[] workBlock;
	private byte[] rowNonZero;
	private byte[] columnNonZero;

	// --- Huffman code construction scratch ---------------------------------------
	private int[] codeLengthCounts = new int[17];
	/**
	 * Codes, code lengths and symbol-indexed copies for up to 256 symbols, plus one slot for the
	 * terminating zero length.
	 */
	private int[] huffmanCode = new int[257];
	private int[] codeSizes = new int[257];
	private int[] codeOfSymbol = new int[257];
	private int[] sizeOfSymbol = new int[257];

	// --- Decoder state ------------------------------------------------------------
	private InputStream inputStream;
	private StreamConnection connection;
	private boolean restartsEnabled;
	private int restartInterval;

	// --- Per-MCU sizes, set at the start of decodeScan -----------------------------
	private int blocksPerMcu;
	private int blockPixelWidth;
	private int blockPixelHeight;
	/**
	 * Equals 64 times the horizontal sampling factor, i.e. the sample count of one 8-pixel-high
	 * stripe of an MCU.
	 */
	private int stripeStride;

	// --- Chroma-upsampling scratch rows ---------------------------------------------
	private int[] sourceRowCopy = new int[16];
	/**
	 * First-row and first-column chroma values, each repeated twice, used as left and top
	 * neighbours by upsampleBoth.
	 */
	private int[] sourceColumnCopy = new int[16];

	/**
	 * Decodes the JPEG at {@code resourcePath} into a freshly created
	 * {@link Image}.
	 */
	public Image loadImage(String resourcePath) {
		// If header parsing fails, the stream is closed here because decodeImage, which normally
		// closes it, is never reached.
		if (!openSource(resourcePath)) {
			close();
			return null;
		}

		// width and height are known only after openSource has parsed the SOF0 header.
		Image image = Image.createImage(width, height);
		// A failed decode has already closed the source in decodeImage's finally block.
		if (!decodeImage(image.getGraphics(), null)) {
			return null;
		}
		return image;
	}

	/**
	 * Decodes the JPEG at {@code resourcePath} into the pixel buffer of a new
	 * {@link PixelImage}.
	 */
	public PixelImage loadBuffer(String resourcePath) {
		if (!openSource(resourcePath)) {
			close();
			return null;
		}

		PixelImage buffer = new PixelImage(width, height);
		if (!decodeImage(null, buffer.pixels)) {
			return null;
		}
		return buffer;
	}

	/**
	 * Decodes the JPEG at {@code resourcePath} directly into a freshly allocated
	 * ARGB pixel array.
	 */
	public int[] loadPixels(String resourcePath) {
		if (!openSource(resourcePath)) {
			close();
			return null;
		}

		// The width*height product was checked for int overflow in readFrameHeader.
		int[] pixels = new int[width * height];
		if (!decodeImage(null, pixels)) {
			return null;
		}
		return pixels;
	}

	/**
	 * Opens the JPEG resource (local resource or {@code http:} URL), then drives
	 * header parsing. Returns {@code true} once parsing has succeeded.
	 */
	public boolean openSource(String resourcePath) {
		InputStream source;
		// http: paths are opened via the Generic Connection Framework and the connection is kept
		// so close() can release it; any other path is loaded as a class-path resource.
		if (resourcePath.startsWith("http:")) {
			try {
				connection = (StreamConnection) Connector.open(resourcePath);
				source = ((InputConnection) connection).openInputStream();
			} catch (Exception readError) {
				return false;
			}
		} else {
			// getResourceAsStream yields null for a missing resource; the first read in
			// decodeStream then throws, which makes it return false.
			source = getClass().getResourceAsStream(resourcePath);
		}

		return decodeStream(source, resourcePath);
	}

	/**
	 * The JPEG marker parser: parses the marker segments until the start of the
	 * scan or the end of the image.
	 */
	public boolean decodeStream(InputStream source, String path) {
		// Resets the bit reader so that no bits from an earlier decode leak into this one.
		coefficientSize = 0;
		bitsRemaining = 0;
		boolean scanning = true;
		restartsEnabled = false;

		inputStream = source;

		try {
			while (scanning) {
				// Markers are read as big-endian 16-bit values, e.g. bytes FF D8 give 0xFFD8.
				int markerCode = readUint16();
				switch (markerCode) {
				case 0xFFD8: // SOI
					break;
				case 0xFFC0: // SOF0
					readFrameHeader();
					break;
				case 0xFFDB: // DQT
					readQuantTables();
					break;
				case 0xFFC4: // DHT
					readHuffmanTables();
					break;
				case 0xFFDA: // SOS
					// Stops right after the SOS marker; the scan header itself is read later by
					// decodeScan.
					scanning = false;
					break;
				case 0xFFD9: // EOI
					// EOI before any scan also ends parsing with a true result.
					scanning = false;
					break;
				case 0xFFDD: // DRI
					// Discards the DRI segment length; an interval of 0 leaves restarts disabled.
					readUint16();
					restartInterval = readUint16();
					restartsEnabled = restartInterval != 0;
					break;
				default:
					// Other 0xFFxx marker segments are skipped by their declared length, which
					// includes its own two bytes; 0xFFFF or a value not starting with 0xFF aborts
					// parsing.
					if ((markerCode & 0xFF00) == 0xFF00 && markerCode != 0xFFFF) {
						// Skip the payload of any other marker segment.
						int bytesLeft = readUint16() - 2;
						while (bytesLeft-- > 0) {
							this.inputStream.read();
						}
					} else {
						return false;
					}
				}
			}
		} catch (Exception parseError) {
			return false;
		}
		return true;
	}

	/**
	 * Decodes the MCU stream. Pixels are written to {@code graphics} when it is
	 * given and to {@code samples} (a width×height ARGB array) when it is given.
	 */
	protected boolean decodeImage(Graphics graphics, int[] samples) {
		try {
			// Any exception during decoding, such as an array index error from corrupt data, turns
			// into a false return.
			decodeScan(samples, graphics);
			return true;
		} catch (Exception decodeError) {
			return false;
		} finally {
			// Runs on success and failure alike: closes the source and drops the large buffers and
			// all four Huffman slots, so a later decode needs a fresh openSource.
			close();
			workBlock = null;
			rowNonZero = null;
			columnNonZero = null;
			int i = 0;
			while (i < 4) {
				huffmanValues[i] = null;
				maxCodes[i] = null;
				maxCodeValues[i] = null;
				valuePointers[i++] = null;
			}
		}
	}

	/**
	 * Closes the input stream plus any HTTP connection that
	 * backed it.
	 */
	public void close() {
		try {
			// Fields are set to null after closing so that a second close() call, e.g. from a
			// loader after decodeImage, does nothing.
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException closeError) {
		}


		try {
			if (connection == null) {
				return;
			}
			connection.close();
			connection = null;
		} catch (IOException closeError) {
		}
	}

	// SOF0 — Start of frame
	private void readFrameHeader() throws IOException {
		// Reads the SOF0 fields in their stream order: length, precision, height, width, component
		// count, then three bytes per component.
		segmentLength = readUint16();
		precision = inputStream.read() & 0xFF;
		height = readUint16();
		width = readUint16();
		componentCount = inputStream.read() & 0xFF;

		componentIds = new int[componentCount];
		horizontalSampling = new int[componentCount];
		verticalSampling = new int[componentCount];
		quantTableIds = new int[componentCount];

		index = 0;
		while (index < componentCount) {
			componentIds[index] = inputStream.read() & 0xFF;
			horizontalSampling[index] = inputStream.read() & 0xFF;
			// The sampling byte packs horizontal in the high nibble and vertical in the low
			// nibble, e.g. 0x21 gives horizontal 2, vertical 1.
			verticalSampling[index] = horizontalSampling[index] & 15;
			horizontalSampling[index] >>= 4;
			quantTableIds[index] = inputStream.read() & 0xFF;
			index++;
		}
		// Rejects empty sizes and any width*height that would overflow an int, since loadPixels
		// allocates exactly that many entries.
		if (width <= 0 || height <= 0 || height > Integer.MAX_VALUE / width) {
			throw new IOException();
		}
		if (componentCount < 1) {
			throw new IOException();
		}
		maxVerticalSampling = verticalSampling[0];
		maxHorizontalSampling = horizontalSampling[0];
		// Limits the MCU to at most four 8x8 luma blocks (256 samples), the size of decodeScan's
		// mcuPixels and upsampling buffers.
		if (maxVerticalSampling < 1 || maxHorizontalSampling < 1
				|| maxVerticalSampling * maxHorizontalSampling * 64 > 256) {
			throw new IOException();
		}
	}

	private void readHuffmanTables() throws IOException {
		// build huffman tables
		remainingLength = readUint16();
		remainingLength -= 2;
		while (remainingLength > 0) {
			tableClass = inputStream.read() & 0xFF;
			tableId = tableClass & 15;
			tableClass >>= 4;
			// Maps each table to a slot from whether its id is zero and its class: id 0 DC gives
			// 0, id 0 AC gives 1, any other id DC gives 2, AC gives 3.
			int tableSlot = (tableId == 0 ? 0 : 2) + (tableClass == 0 ? 0 : 1);
			// readCodeLengths returns 16 count bytes plus the symbol count; the extra 1 is the
			// class/id byte, e.g. 12 symbols use 29 bytes.
			remainingLength = remainingLength - (readCodeLengths(tableSlot) + 1);
			// Must follow readCodeLengths, which leaves the counts in codeLengthCounts and the
			// symbols in huffmanValues for this slot.
			readHuffmanTable(tableSlot);
		}
	}

	private void readQuantTables() throws IOException {
		// load quantization tables
		int length = readUint16();
		length -= 2;
		while (length > 0) {
			int info = inputStream.read() & 0xFF;
			--length;
			// The low nibble is the table id; the high nibble (precision) is read but entries are
			// always taken as single bytes.
			int tableId = info & 15;
			int tablePrecision = info >> 4;
			// Only ids 0..3 are stored; the length still drops by 64 for every table either way.
			if ((tableId & -4) == 0) {
				index = 0;
				while (index < 64) {
					quantTables[tableId][index] = inputStream.read() & 0xFF;
					index++;
				}
			}
			length = length - 64;
		}
	}

	private void decodeAcCoefficients() throws IOException {
		// index 0 holds the DC coefficient
		zigzagIndex = 1;
		// decode AC
		index = 1;
		// Clears AC slots 1..63 first, because only non-zero coefficients are written below.
		while (index < 64) {
			coefficients[index] = 0;
			index++;
		}
		do {
			huffmanSymbol = decodeHuffmanValue();
			// The symbol packs a zero run in the high nibble and a bit size in the low nibble,
			// e.g. 0x35 skips 3 zeros then reads a 5-bit value.
			coefficientSize = huffmanSymbol % 16;
			zeroRun = huffmanSymbol >> 4;
			if (coefficientSize == 0) {
				// Size 0 with run 15 skips 16 zeros; size 0 with any other run ends the block
				// early.
				if (zeroRun != 15) {
					return;
				}
				zigzagIndex += 16;
				continue;
			}
			zigzagIndex += zeroRun;
			storeCoefficient(zigzagIndex);
			// Position 63 is the last coefficient of the block, so decoding stops there without an
			// end-of-block symbol.
			if (zigzagIndex == 63) {
				break;
			}
			zigzagIndex++;
		} while (true);
	}

	private void storeCoefficient(int k) throws IOException {
		coefficients[k] = receiveBits(coefficientSize);
		coefficients[k] = extendSign(coefficients[k], coefficientSize);
	}

	private int readBit() throws IOException {
		// Bytes are consumed most significant bit first; a new one is fetched only after all eight
		// bits are used.
		if (bitsRemaining == 0) {
			bitsRemaining = 8;
			bitBuffer = inputStream.read() & 0xFF;
			// In entropy-coded data a 0xFF byte is followed by a stuffed byte, which is read and
			// discarded here.
			if (bitBuffer == 255) {
				// skip the stuffed byte that follows 0xFF
				int stuffedByte = inputStream.read() & 0xFF;
			}
		}

		// bit = 0 or 1
		int bit;
		bit = (bitBuffer & 128) >> 7;

		bitsRemaining--;
		bitBuffer <<= 1;

		return bit;
	}

	private int decodeHuffmanValue() throws IOException {
		int codeValue, codeLength;

		codeValue = readBit();
		codeLength = 1;

		// Grows the code one bit at a time until it fits within the largest code of its length;
		// e.g. with codes 00, 01, 100 the bits 1,0,0 give code 4 at length 3.
		while (codeValue > maxCodeValues[tableIndex][codeLength]) {
			codeValue = (codeValue << 1) + readBit();
			codeLength++;
		}

		// get the value
		huffmanIndex = valuePointers[tableIndex][codeLength];
		// Offsets from the first symbol of this length by the code's distance from the first code;
		// in that example valuePointers gives 2 and maxCodes gives 4, so index 2 is returned.
		huffmanIndex = huffmanIndex + codeValue - maxCodes[tableIndex][codeLength];

		return huffmanValues[tableIndex][huffmanIndex];
	}

	private int receiveBits(int bitCount) throws IOException {
		int k = 0;
		int t = 0;
		// A bit count of 0 returns 0 without reading, which encodes a zero DC difference.
		while (t != bitCount) {
			t++;
			k = (k << 1) + readBit();
		}
		return k;
	}

	private int extendSign(int value, int size) {
		// extend sign
		if (value < 1 << size - 1) {
			value += (-1 << size) + 1;
		}
		return value;
	}

	private int readUint16() throws IOException {
		return (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
	}

	private void decodeScan(int[] samples, Graphics graphics) throws IOException {
		/*
		 * Imagem mínima 1. Começar em x=0 y=0 2. Realizar algoritmo para este mcu 3.
		 * colocar resultado em x=0 y=0 até x=7 ? y=7 (se amostragem de 1x1 do Y) 4. mcu
		 * seguinte em x=7+1 y=0 se não estivermos no fim da largura segue..... 5. se
		 * estamos no fim da largura, então ir para x=0 y=7+1 segue.... 6. repetir todo
		 * a lógica até y ser o fim da altura e x o fim da largura 7. a altura e largura
		 * pode ser maior que o da imagem, a maior amostragem expressa em múltiplos de 8
		 * tem de ser considerada. Aproximar ao inteiro superior
		 */
		final int mcuPixelWidth = maxHorizontalSampling * 8;
		final int mcuPixelHeight = maxVerticalSampling * 8;
		// Rounds each dimension up to a whole number of MCUs, e.g. width 100 with 16-pixel MCUs
		// gives 112.
		final int paddedWidth = ((width + (mcuPixelWidth - 1)) / mcuPixelWidth) * mcuPixelWidth;
		final int paddedHeight = ((height + (mcuPixelHeight - 1)) / mcuPixelHeight) * mcuPixelHeight;

		// DC prediction
		int[] previousDC = new int[3];
		// chroma blocks
		int[] cr = new int[64];
		int[] cb = new int[64];
		// upsampled chroma
		int[] yBigArray = new int[256];
		int[] yBigArray2 = new int[256];
		int[] mcuPixels = new int[256];
		workBlock = new int[8 * 8];
		rowNonZero = new byte[8];
		columnNonZero = new byte[8];

		// Se graphics é null, sabemos que queremos um array[]. Não precisamos da
		// plataforma
		Renderable platform = (graphics != null) ? GameMidlet.getPlatform() : null;

		// Consumes the scan header so that the stream sits at the entropy-coded data; the values
		// read here are not used to choose tables.
		scanHeaderLength = readUint16();
		scanComponentCount = inputStream.read() & 0xFF;

		int[] componentSelectors = new int[scanComponentCount];
		int[] dcTables = new int[scanComponentCount];
		int[] acTables = new int[scanComponentCount];
		index = 0;
		while (index < scanComponentCount) {
			componentSelectors[index] = inputStream.read() & 0xFF;
			dcTables[index] = inputStream.read() & 0xFF;
			acTables[index] = dcTables[index] & 15;
			dcTables[index] >>= 4;
			index++;
		}

		spectralStart = inputStream.read() & 0xFF;
		spectralEnd = inputStream.read() & 0xFF;
		successiveHigh = inputStream.read() & 0xFF;
		successiveLow = successiveHigh & 15;
		successiveHigh >>= 4;

		blockPixelWidth = 8 * maxHorizontalSampling;
		blockPixelHeight = 8 * maxVerticalSampling;

		int mcusH = (paddedWidth) / blockPixelWidth;
		int mcusV = (paddedHeight) / blockPixelHeight;
		int mcuCount = 0;

		blocksPerMcu = maxHorizontalSampling * maxVerticalSampling;// amostragem máxima

		stripeStride = 8 * 8 * maxHorizontalSampling;

		int j;
		int i;
		int topI = mcusV - 1;
		int topJ = mcusH - 1;
		i = 0;
		while (i < mcusV) {
			for (j = 0; j < mcusH; j++) {
				// Amostrar y, amostrar cr, amostrar cb.

				// luma blocks: decode and dequantise
				int k = 0;

				// Luma blocks are decoded in raster order within the MCU, all with Huffman slots
				// 0/1 and quantisation table 0.
				while (k < blocksPerMcu) {
					// DC
					tableIndex = 0;
					int dcSize = decodeHuffmanValue();

					coefficientValue = receiveBits(dcSize);
					// sign extend
					coefficients[0] = previousDC[0] + extendSign(coefficientValue, dcSize);
					previousDC[0] = coefficients[0];
					// AC
					tableIndex = 1;
					decodeAcCoefficients();
					int a = k % maxHorizontalSampling;
					int b = k / maxHorizontalSampling;
					// Places block k inside the MCU buffer, e.g. horizontal sampling 2 and k = 3:
					// column 1, row 1, offset 8 + 128 = 136.
					int offset = a * 8 + b * (8 * 8) * maxHorizontalSampling;

					// sample zigzag to 8x8 matrix
					index = 0;
					while (index < 64) {
						int sampledValue = coefficients[index] * quantTables[0][index];
						// zigzagOrder gives row then column, so each coefficient lands at its
						// natural position in a buffer that is blockPixelWidth wide.
						mcuPixels[offset + zigzagOrder[index][1] + zigzagOrder[index][0] * blockPixelWidth] = sampledValue;
						index++;
					}
					// The IDCT runs in place on this block's region, leaving 0..255 luma samples
					// in mcuPixels.
					inverseDctBlock(mcuPixels, offset, blockPixelWidth, blockPixelHeight);
					++k;
				}
				// chroma blocks
				for (chromaBlock = 0; chromaBlock < 2; chromaBlock++) {
					// DC
					tableIndex = 2;

					int dcSize = decodeHuffmanValue();
					coefficientValue = receiveBits(dcSize);
					// sign extend
					coefficients[0] = previousDC[chromaBlock + 1] + extendSign(coefficientValue, dcSize);
					previousDC[chromaBlock + 1] = coefficients[0];

					// AC
					tableIndex = 3;
					decodeAcCoefficients();
					int r = chromaBlock;
					if (r == 0) {
						k = 0;// cr
						while (k < 64) {
							cr[zigzagOrder[k][1] + zigzagOrder[k][0] * 8] = coefficients[k] * quantTables[1][k];
							++k;
						}
						inverseDctBlock(cr, 0, 8, 8);
					} else {
						k = 0;// cb
						while (k < 64) {
							cb[zigzagOrder[k][1] + zigzagOrder[k][0] * 8] = coefficients[k] * quantTables[1][k];
							++k;
						}
						inverseDctBlock(cb, 0, 8, 8);
					}
				}

				// After every restartInterval MCUs (e.g. interval 4: after MCUs 3, 7, ...) the
				// leftover bits are dropped, the DC predictors reset and the two-byte restart
				// marker skipped.
				if (restartsEnabled && (mcuCount + 1) % restartInterval == 0) {
					// restart marker: reset the bit reader and DC predictors, then skip it
					bitsRemaining = 0;
					previousDC[0] = previousDC[1] = previousDC[2] = 0;
					readUint16();
				}

				mcuCount++;

				// Expands each 8x8 chroma block to the MCU size: 16x16 for four luma blocks, 16x8
				// when horizontal sampling is 2, otherwise 8 wide with twice the rows.
				if (blocksPerMcu > 1) {
					if (blocksPerMcu == 4) {
						upsampleBoth(cr, yBigArray);
						upsampleBoth(cb, yBigArray2);
					} else {
						if (maxHorizontalSampling == 2) {
							upsampleHorizontal(cr, yBigArray);
							upsampleHorizontal(cb, yBigArray2);
						} else {
							upsampleVertical(cr, yBigArray);
							upsampleVertical(cb, yBigArray2);
						}
					}
				} else {
					// With one luma block per MCU, chroma already matches the luma grid and is
					// used without copying.
					yBigArray = cr;
					yBigArray2 = cb;
				}

				// YCbCr to ARGB
				k = 0;
				while (k < 64 * blocksPerMcu) {
					// pos ends up equal to k; the row/column split keeps the indexing in
					// MCU-buffer terms.
					int divK = k / blockPixelWidth;// y
					int modK = k % blockPixelWidth;// x

					// pos = y * w + x
					int pos = divK * blockPixelWidth + modK;

					// Fixed-point colour conversion: the products are shifted right by 12, so the
					// factors act as multiples of 1/4096, and chroma is centred by subtracting
					// 128.
					int r = mcuPixels[pos] + ((5742 * ((yBigArray2[k] - 128)) >> 12));// >>12 significa que perde 12
																								// bits MENOS significativos
					r = r > 255 ? 255 : r < 0 ? 0 : r;

					int g = mcuPixels[pos] - ((1410 * (yBigArray[k] - 128) + 2925 * (yBigArray2[k] - 128)) >> 12);
					g = g > 255 ? 255 : g < 0 ? 0 : g;

					int b = mcuPixels[pos] + ((7258 * (yBigArray[k] - 128)) >> 12);
					b = b > 255 ? 255 : b < 0 ? 0 : b;

					// Overwrites the luma sample in place with an opaque ARGB pixel, so mcuPixels
					// then holds the finished MCU.
					mcuPixels[pos] = 255 << 24 | r << 16 | g << 8 | b;

					k++;

				}
				// ESCREVE
				if (graphics != null) {
					// The whole padded MCU is drawn; any part beyond the image edge falls outside
					// the image created at width x height.
					int y = i * blockPixelHeight;
					int x = j * blockPixelWidth;
					platform.drawPixels(graphics, x, y, mcuPixels, 0/* posPixels */, blockPixelWidth/* rowLength */,
							blockPixelWidth, blockPixelHeight);
				}

				if (samples != null) {
					// Top-left of this MCU in the row-major destination array, whose row stride is
					// the image width, not the padded width.
					int dstImageOffset = j * blockPixelWidth + i * blockPixelHeight * width;

					// MCU fully inside the image
					if (i < topI && j < topJ) {
						for (k = 0; k < 64 * blocksPerMcu; k++)
							samples[dstImageOffset + (k / blockPixelWidth) * width + k % blockPixelWidth] = mcuPixels[k];
						continue;
					}

					int yLim = blockPixelHeight;
					int xLim = blockPixelWidth;
					int rowLen = blockPixelWidth;

					if (j == topJ)// há pouco espaço em x...
					{
						// The last MCU column only covers the remainder, e.g. width 100 with
						// 16-pixel MCUs gives 4 columns; a remainder of 0 means the MCU fits
						// exactly.
						xLim = width % rowLen;
						if (xLim == 0)
							xLim = rowLen;
					}
					if (i == topI)// há pouco espaço em y.
					{
						yLim = height % blockPixelHeight;
						if (yLim == 0)
							yLim = blockPixelHeight;
					}

					for (int y = 0; y < yLim; y++) {
						for (int x = 0; x < xLim; x++) {
							samples[dstImageOffset + y * width + x] = mcuPixels[y * rowLen + x];
						}
					}

				}
			} // j

			i++;
		} // i
	}

	/**
	 * Doubles the width of an 8x8 block into a 16-wide, 8-row buffer: odd columns copy the source
	 * sample, even columns average it with its left neighbour, and the first two columns copy
	 * column 0.
	 */
	private void upsampleHorizontal(int[] chroma, int[] yDest) {
		int i = 7;
		int j;
		while (i >= 0) {
			j = 7;
			while (j > 0) {
				yDest[1 + j * 2 + i * 2 * 8] = chroma[j + i * 8];
				// Addition binds tighter than the shift, so this is the sum of the two samples
				// halved.
				yDest[j * 2 + i * 2 * 8] = chroma[j + i * 8] + chroma[-1 + j + i * 8] >> 1;

				j--;
			}
			// last iteration
			int val = chroma[i * 8];

			yDest[1 + i * 2 * 8] = val;
			yDest[i * 2 * 8] = val;
			i--;
		}
	}

	/**
	 * Doubles the height of an 8x8 block into an 8-wide, 16-row buffer: odd rows copy the source
	 * row, even rows average it with the row above, and rows 0 and 1 copy source row 0.
	 */
	private void upsampleVertical(int[] chroma, int[] yDest) {
		int i = 7;
		int j;
		while (i > 0) {
			j = 7;
			while (j >= 0) {
				yDest[(1 + i * 2) * 8 + j] = chroma[i * 8 + j];
				yDest[i * 2 * 8 + j] = chroma[i * 8 + j] + chroma[(i - 1) * 8 + j] >> 1;
				j--;
			}
			i--;
		}
		i = 7;
		while (i >= 0) {
			int val = chroma[i];
			yDest[8 + i] = val;
			yDest[i] = val;
			i--;
		}
	}

	/**
	 * Builds a 16x16 block from an 8x8 one in two passes: odd columns are filled from source
	 * samples and vertical averages, then every even column becomes the average of its horizontal
	 * neighbours, with column 0 using sourceColumnCopy as its left neighbour.
	 */
	private void upsampleBoth(int[] chroma, int[] yDest) {
		int i = 0;
		int j;
		while (i < 16) {
			// Index i/2 repeats each first-row and first-column value twice, e.g. i = 4 and 5 both
			// read source entry 2.
			sourceRowCopy[i] = chroma[i / 2];
			sourceColumnCopy[i] = chroma[i / 2 * 8];
			i++;
		}

		i = 7;
		while (i > 0) {
			j = 7;
			while (j > 0) {
				yDest[1 + j * 2 + (i * 2 + 1) * 16] = chroma[j + i * 8];
				yDest[1 + j * 2 + i * 2 * 16] = (chroma[j + i * 8] + chroma[j + (i - 1) * 8]) / 2;
				j--;
			}
			yDest[1 + j * 2 + (i * 2 + 1) * 16] = chroma[j + i * 8];
			yDest[1 + j * 2 + i * 2 * 16] = (chroma[j + i * 8] + sourceColumnCopy[i * 2 + 1]) / 2;
			i--;
		}

		i = 7;
		while (i >= 0) {
			yDest[1 + i * 2] = (chroma[i] + sourceRowCopy[i * 2 + 1]) / 2;
			yDest[1 + i * 2 + 16] = chroma[i + 8];
			i--;
		}

		// Runs after the odd columns are complete, since each even sample reads the odd samples on
		// both sides.
		int k = 0;
		i = 0;
		while (i < 16) {
			j = 7;
			while (j > 0) {
				k = i * 16 + j * 2;
				yDest[k] = (yDest[k - 1] + yDest[k + 1]) / 2;
				j--;
			}
			yDest[i * 16] = (yDest[1 + i * 16] + sourceColumnCopy[i]) / 2;
			i++;
		}
	}

	/**
	 * Copies one 8x8 block, stored with the given row stride, into workBlock, transforms it and
	 * writes it back as 0..255 samples; blockHeight is passed on but only eight rows are used.
	 */
	private void inverseDctBlock(int[] block, int offset, int stride, int blockHeight) {
		int k;
		int i;
		int j;
		// Masks are built from the coefficients before the transform overwrites them; they are
		// only consulted when reducedDecode is set.
		buildNonZeroMasks(block, offset, stride, blockHeight);
		i = 0;
		// The body runs exactly once.
		while (i < 1) {
			i++;
			j = 0;
			while (j < 8) {
				k = 0;
				while (k < 8) {
					workBlock[(j << 3) + k] = block[offset + (j * stride + k)];
					++k;
				}
				++j;
			}
			idctBlock(0, 0);
		}

		// convert to 8-bit integers
		j = 0;
		while (j < 8) {
			k = 0;
			while (k < 8) {
				// Adds back the 128 level shift and clamps, e.g. -140 becomes 0 and 150 becomes
				// 255.
				int value = workBlock[(j << 3) + k] + 128;
				value = value > 255 ? 255 : value < 0 ? 0 : value;
				block[offset + (j * stride + k)] = value;
				k++;
			}
			j++;
		}
	}

	/**
	 * Row passes must all finish before column passes, since each column reads one output value
	 * from every row.
	 */
	private void idctBlock(int b, int c) {
		idctRow(0, rowNonZero[b++]);
		idctRow(8, rowNonZero[b++]);
		idctRow(16, rowNonZero[b++]);
		idctRow(24, rowNonZero[b++]);
		idctRow(32, rowNonZero[b++]);
		idctRow(40, rowNonZero[b++]);
		idctRow(48, rowNonZero[b++]);
		idctRow(56, rowNonZero[b]);
		idctColumn(0, columnNonZero[c++]);
		idctColumn(1, columnNonZero[c++]);
		idctColumn(2, columnNonZero[c++]);
		idctColumn(3, columnNonZero[c++]);
		idctColumn(4, columnNonZero[c++]);
		idctColumn(5, columnNonZero[c++]);
		idctColumn(6, columnNonZero[c++]);
		idctColumn(7, columnNonZero[c]);
	}

	private void idctRow(int offset, int nonZero) {
		if (reducedDecode && nonZero == 0) {
			return;
		}
		int x0, x1, x2, x3, x4, x5, x6, x7, x8;
		// Fixed-point one-dimensional IDCT along a row: DC and the index 4 term are scaled by
		// 2^11, the +128 rounds, and the final right shift by 8 keeps extra precision for the
		// column pass.
		x0 = (workBlock[offset] << 11) + 128;
		x1 = workBlock[4 + offset] << 11;
		x2 = workBlock[6 + offset];
		x3 = workBlock[2 + offset];
		x4 = workBlock[1 + offset];
		x5 = workBlock[7 + offset];
		x6 = workBlock[5 + offset];
		x7 = workBlock[3 + offset];

		x8 = x0 + x1;
		x0 -= x1;
		x1 = 1108 * (x3 + x2);
		x2 = x1 - 3784 * x2;
		x3 = x1 + 1568 * x3;
		x1 = 565 * (x4 + x5);
		x5 = x1 - 3406 * x5;
		x4 = x1 + 2276 * x4;
		x1 = 2408 * (x6 + x7);
		x6 = x1 - 799 * x6;
		x7 = x1 - 4017 * x7;

		x1 = x4 + x6;
		x4 -= x6;
		x6 = x5 + x7;
		x5 -= x7;

		x7 = x8 + x3;
		x8 -= x3;
		x3 = x0 + x2;
		x0 -= x2;
		// 181/256 applies the same fixed-point scale to the combined odd terms, with +128 rounding
		// before the shift.
		x2 = 181 * (x4 + x5) + 128 >> 8;
		x4 = 181 * (x4 - x5) + 128 >> 8;
		workBlock[offset] = x7 + x1;
		workBlock[1 + offset] = x3 + x2;
		workBlock[2 + offset] = x0 + x4;
		workBlock[3 + offset] = x8 + x6;
		workBlock[7 + offset] = x7 - x1;
		workBlock[6 + offset] = x3 - x2;
		workBlock[5 + offset] = x0 - x4;
		workBlock[4 + offset] = x8 - x6;

		workBlock[offset] >>= 8;
		workBlock[1 + offset] >>= 8;
		workBlock[2 + offset] >>= 8;
		workBlock[3 + offset] >>= 8;
		workBlock[4 + offset] >>= 8;
		workBlock[5 + offset] >>= 8;
		workBlock[6 + offset] >>= 8;
		workBlock[7 + offset] >>= 8;
	}

	private void idctColumn(int offset, int nonZero) {
		int x0, x1, x2, x3, x4, x5, x6, x7, x8;
		// Mask bit 7 stands for row 0, so masking with 127 tests rows 1..7; if only the DC row can
		// be non-zero, all eight outputs get the same rounded value.
		if (reducedDecode && (nonZero & 127) == 0) {
			workBlock[56 + offset] = workBlock[48 + offset] = workBlock[40 + offset] = workBlock[32 + offset] = workBlock[24
					+ offset] = workBlock[16 + offset] = workBlock[8 + offset] = workBlock[offset] = workBlock[offset]
							+ 32 >> 6;
			return;
		}
		// Column pass on the row pass results: the DC is scaled by 2^8 plus a rounding constant,
		// products are pre-shifted by 3, and the final shift by 14 returns to sample scale.
		x0 = (workBlock[offset] << 8) + 8192;
		x1 = workBlock[32 + offset] << 8;
		x2 = workBlock[48 + offset];
		x3 = workBlock[16 + offset];
		x4 = workBlock[8 + offset];
		x5 = workBlock[56 + offset];
		x6 = workBlock[40 + offset];
		x7 = workBlock[24 + offset];

		x8 = x0 + x1;
		x0 -= x1;
		x1 = 1108 * (x3 + x2) + 4;
		x2 = x1 - 3784 * x2 >> 3;
		x3 = x1 + 1568 * x3 >> 3;
		x1 = 565 * (x4 + x5) + 4;
		x5 = x1 - 3406 * x5 >> 3;
		x4 = x1 + 2276 * x4 >> 3;
		x1 = 2408 * (x6 + x7) + 4;
		x6 = x1 - 799 * x6 >> 3;
		x7 = x1 - 4017 * x7 >> 3;

		x1 = x4 + x6;
		x4 -= x6;
		x6 = x5 + x7;
		x5 -= x7;

		x7 = x8 + x3;
		x8 -= x3;
		x3 = x0 + x2;
		x0 -= x2;
		x2 = 181 * (x4 + x5) + 128 >> 8;
		x4 = 181 * (x4 - x5) + 128 >> 8;
		workBlock[offset] = x7 + x1;
		workBlock[8 + offset] = x3 + x2;
		workBlock[16 + offset] = x0 + x4;
		workBlock[24 + offset] = x8 + x6;
		workBlock[56 + offset] = x7 - x1;
		workBlock[48 + offset] = x3 - x2;
		workBlock[40 + offset] = x0 - x4;
		workBlock[32 + offset] = x8 - x6;

		workBlock[offset] >>= 14;
		workBlock[8 + offset] >>= 14;
		workBlock[16 + offset] >>= 14;
		workBlock[24 + offset] >>= 14;
		workBlock[32 + offset] >>= 14;
		workBlock[40 + offset] >>= 14;
		workBlock[48 + offset] >>= 14;
		workBlock[56 + offset] >>= 14;
	}

	/**
	 * Records non-zero coefficients: row j's mask gets one bit per column, and a non-zero row sets
	 * bit 7 - j in all eight column masks; eight shifts push a row mask's old bits out of the
	 * byte, while column bits are only ever set.
	 */
	private void buildNonZeroMasks(int[] inputData, int offset, int stride, int dimension) {
		int j, k;
		j = 0;
		while (j < 8) {
			k = 0;
			int i = j;
			while (k < 8) {
				rowNonZero[i] <<= 1;
				if (inputData[offset + (j * stride + k)] != 0)
					rowNonZero[i] |= 1;
				k++;
			}

			if (rowNonZero[i] != 0) {
				columnNonZero[0] |= 1 << 7 - j;
				columnNonZero[1] |= 1 << 7 - j;
				columnNonZero[2] |= 1 << 7 - j;
				columnNonZero[3] |= 1 << 7 - j;
				columnNonZero[4] |= 1 << 7 - j;
				columnNonZero[5] |= 1 << 7 - j;
				columnNonZero[6] |= 1 << 7 - j;
				columnNonZero[7] |= 1 << 7 - j;
			}

			j++;
		}
	}

	/**
	 * Builds the decoding tables for the Huffman table in slot {@code tab} from
	 * the code length counts and values already read by readCodeLengths.
	 * 
	 * @param tab the index in the array of tables where the table should be put.
	 *
	 */
	public void readHuffmanTable(int tab) throws IOException {
		// Slot arrays are reallocated for each table, so a later DHT with the same slot replaces
		// the earlier table.
		int d;
		maxCodes[tab] = new int[17];
		maxCodeValues[tab] = new int[18];
		valuePointers[tab] = new int[17];

		// The steps depend on each other in order: sizes give codes, and codes plus counts give
		// the lookup and decode limits.
		d = buildHuffmanSizes();

		buildHuffmanCodes();

		buildLookup(tab, d);

		buildDecodeLimits(tab);
	}

	private int readCodeLengths(int tab) throws IOException {
		int i;
		int l = 0;
		// read table lengths
		i = 1;
		while (i < 17) {
			codeLengthCounts[i] = inputStream.read() & 0xFF;
			l += codeLengthCounts[i];
			i++;
		}

		// The total symbol count is the sum of the sixteen per-length counts, e.g. counts 0,2,1
		// give three symbols.
		huffmanValues[tab] = new int[l];
		i = 0;
		while (i < l) {
			huffmanValues[tab][i] = inputStream.read() & 0xFF;
			i++;
		}
		return l + 16;
	}

	/**
	 * Lists the code length of every symbol in order, ending with a 0, and returns the symbol
	 * count; e.g. counts 0,2,1 for lengths 1..3 give sizes 2,2,3,0 and return 3.
	 */
	private int buildHuffmanSizes() {
		// code length
		int p, s, i;
		p = 0;
		i = 1;
		s = 1;
		while (true) {
			// Moves on to the next length once all its codes are used, stopping after length 16.
			while (s > codeLengthCounts[i]) {
				// try next i
				s = 1;
				i++;
				if (i > 16)
					break;
			}
			if (i > 16)
				break;
			codeSizes[p] = i;
			p++;
			s++;
		}
		codeSizes[p] = 0;
		return p;
	}

	/**
	 * Assigns canonical codes: consecutive codes within a length, shifting left once for each
	 * length step; sizes 2,2,3 give codes 0, 1 and 4 (binary 00, 01, 100).
	 */
	private void buildHuffmanCodes() {
		// codes
		int si = codeSizes[0];
		int c = 0;
		int p = 0;
		do {
			huffmanCode[p++] = c++;
			if (codeSizes[p] != si) {
				// The 0 written by buildHuffmanSizes marks the end of the list.
				if (codeSizes[p] == 0)
					break;
				do {
					c <<= 1;
					si++;
				} while (codeSizes[p] != si);
			}
		} while (true);
	}

	/**
	 * Indexes code and length by symbol value, so any byte value 0..255 fits the 257-entry arrays.
	 */
	private void buildLookup(int i, int p) {
		int l = 0;
		do {
			int k = huffmanValues[i][l];
			codeOfSymbol[k] = huffmanCode[l];
			sizeOfSymbol[k] = codeSizes[l];
		} while (++l < p);
	}

	private void buildDecodeLimits(int tab) {
		int l, p;
		l = 0;
		p = 0;
		// Walks lengths 1..16 with p as the running symbol index; with codes 0,1,4 at lengths
		// 2,2,3, length 2 gets pointer 0, first code 0, last code 1, and length 3 gets pointer 2
		// and codes 4..4.
		while (++l <= 16) {
			if (codeLengthCounts[l] == 0) {
				maxCodeValues[tab][l] = -1;
			} else {
				valuePointers[tab][l] = p;
				maxCodes[tab][l] = huffmanCode[p];
				p = p + codeLengthCounts[l] - 1;
				maxCodeValues[tab][l] = huffmanCode[p++];
			}
		}
	}

	/**
	 * Entry n gives the row and column of the n-th coefficient in zigzag order, e.g. entry 2 is
	 * row 1, column 0.
	 */
	private static byte zigzagOrder[][] = {

			{ 0, 0 }, { 0, 1 }, { 1, 0 }, { 2, 0 }, { 1, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 2, 1 }, { 3, 0 },
			{ 4, 0 }, { 3, 1 }, { 2, 2 }, { 1, 3 }, { 0, 4 }, { 0, 5 }, { 1, 4 }, { 2, 3 }, { 3, 2 }, { 4, 1 },

			{ 5, 0 }, { 6, 0 }, { 5, 1 }, { 4, 2 }, { 3, 3 }, { 2, 4 }, { 1, 5 }, { 0, 6 }, { 0, 7 }, { 1, 6 },
			{ 2, 5 }, { 3, 4 }, { 4, 3 }, { 5, 2 }, { 6, 1 }, { 7, 0 }, { 7, 1 }, { 6, 2 }, { 5, 3 }, { 4, 4 },

			{ 3, 5 }, { 2, 6 }, { 1, 7 }, { 2, 7 }, { 3, 6 }, { 4, 5 }, { 5, 4 }, { 6, 3 }, { 7, 2 }, { 7, 3 },
			{ 6, 4 }, { 5, 5 }, { 4, 6 }, { 3, 7 }, { 4, 7 }, { 5, 6 }, { 6, 5 }, { 7, 4 }, { 7, 5 }, { 6, 6 },

			{ 5, 7 }, { 6, 7 }, { 7, 6 }, { 7, 7 }

	};
}
