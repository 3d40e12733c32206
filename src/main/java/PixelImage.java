/**
 * Holds an image as packed ARGB ints in row-major order and transforms it by scaling, convolution
 * and alpha replacement. scale works in two passes: it first resizes rows into a temporary image
 * of target width and source height, then resizes columns into the result. Each pass interpolates
 * linearly when enlarging and averages neighbours when shrinking. convolve applies an integer
 * kernel per channel through a rolling window of padded source rows, which lets it write into the
 * image it reads. Each transform either returns a new image or overwrites this one and returns it.
 */
public class PixelImage {
    public int[] pixels;
    public int width;
    public int height;

    public PixelImage(int w, int h) {
        allocate(w, h);
    }

    /**
     * Replaces pixels with a zeroed w*h array and loses the old contents, so callers must keep any
     * array they still read.
     */
    private void allocate(int w, int h) {
        pixels = new int[w * h];
        width = w;
        height = h;
    }

    public PixelImage scale(int tw, int th, boolean makeNew) {
        // A -1 width or height is derived from the other to keep the aspect ratio; 100x50 scaled
        // to width 40 gives height 20.
        if (th == -1) {
            th = (tw * height) / width;
        }
        if (tw == -1) {
            tw = (th * width) / height;
        }
        int sw = width;
        int sh = height;
        int ow = tw;
        int oh = height;
        // horizontal pass into a temporary image of the target width
        PixelImage tmp = new PixelImage(ow, oh);
        int[] src = pixels;
        int[] dst = tmp.pixels;
        // When enlarging, d is the source position in 1/256-pixel steps: d >> 8 is the source
        // column and d & 255 the fraction. For sw 3 and ow 5, x 1 gives d 128, halfway between
        // columns 0 and 1. x 4 gives d 512, exactly column 2, so the last column never reads past
        // its row.
        if (ow > sw) {
            int delta = ((sw - 1) * 256);
            int sum = ow - 1;
            int rowStart = 0;
            int k = 0;
            for (int y = 0; y < oh; y++) {
                for (int x = 0; x < ow; x++) {
                    int d = ((x * delta) / sum);
                    int f = d & 255;
                    int p = rowStart + (d >> 8);
                    if (f == 0) {
                        dst[k++] = src[p];
                    } else {
                        dst[k++] = interpolate(src[p], src[p + 1], f);
                    }
                }
                rowStart += sw;
            }
        } else {
            // When shrinking or keeping the width, each source pixel is visited as two half-steps.
            // An even half-step blends the running colour with it, and an odd one takes it and
            // advances. dx maps each half-step to an output column; for sw 4 and ow 2, half-steps
            // 0-3 map to column 0 and 4-7 to column 1.
            int delta = sw;
            int size = delta * 2;
            int p = 0;
            int k = 0;
            for (int y = 0; y < sh; y++) {
                int last = 0;
                int c = dst[k] = src[p];
                for (int x = 0; x < size; x++) {
                    int dx = ((x * ow) / size);
                    if ((x & 1) == 0) {
                        // Masking with 0xfefefe clears the low bit of each RGB byte, so the shift
                        // halves every channel without bleeding into its neighbour. The alpha byte
                        // becomes zero.
                        c = ((c & 0xfefefe) >> 1) + ((src[p] & 0xfefefe) >> 1);
                    } else {
                        c = src[p++];
                    }
                    // A new output column starts when dx changes. Otherwise the colour is averaged
                    // into the current one, so later half-steps weigh more.
                    if (dx != last) {
                        k++;
                        dst[k] = c;
                        last = dx;
                    } else {
                        dst[k] = ((dst[k] & 0xfefefe) >> 1) + ((c & 0xfefefe) >> 1);
                    }
                }
                // k points at the last written pixel, so this moves it to the first pixel of the
                // next row.
                k++;
            }
        }
        // vertical pass into the final image
        int nw = ow;
        int from = oh;
        int to = th;
        int dne = tw;
        int dte = th;
        PixelImage dto;
        if (makeNew) {
            dto = new PixelImage(dne, dte);
        } else {
            // Overwriting in place works because the horizontal result lives in tmp's array and
            // the original pixels are not read again.
            allocate(dne, dte);
            dto = this;
        }
        src = dst;
        dst = dto.pixels;
        // The same interpolation as the horizontal pass, walking down each column with stride nw
        // in the source and dne in the result.
        if (to > from) {
            int delta = ((from - 1) * 256);
            int sum = to - 1;
            for (int x = 0; x < dne; x++) {
                int k = x;
                for (int y = 0; y < to; y++) {
                    int d = (y * delta) / sum;
                    int f = d & 255;
                    int p = (d >> 8) * nw + x;
                    if (f == 0) {
                        dst[k] = src[p];
                    } else {
                        dst[k] = interpolate(src[p], src[p + nw], f);
                    }
                    k += dne;
                }
            }
        } else {
            // The same half-step averaging as the horizontal shrink, applied per column.
            int delta = from;
            int size = delta * 2;
            for (int x = 0; x < nw; x++) {
                int last = 0;
                int p = x;
                int k = x;
                int c = dst[k] = src[p];
                for (int y = 0; y < size; y++) {
                    int dy = ((y * to) / size);
                    if ((y & 1) == 0) {
                        c = ((c & 0xfefefe) >> 1) + ((src[p] & 0xfefefe) >> 1);
                    } else {
                        c = src[p];
                        p += nw;
                    }
                    if (dy != last) {
                        k += dne;
                        dst[k] = c;
                        last = dy;
                    } else {
                        dst[k] = ((dst[k] & 0xfefefe) >> 1) + ((c & 0xfefefe) >> 1);
                    }
                }
            }
        }
        return dto;
    }

    /**
     * Blends each of the four channels toward t with weight o/255; o of 128 between 0 and 255
     * gives 128. Callers pass o from 1 to 255.
     */
    private int interpolate(int f, int t, int o) {
        int r1 = (f >> 24) & 255;
        int r2 = (t >> 24) & 255;
        int a = ((r1 * (255 - o)) + (r2 * o)) / 255;
        int r = (((f >> 16) & 255) * (255 - o) + ((t >> 16) & 255) * o) / 255;
        int g = (((f >> 8) & 255) * (255 - o) + ((t >> 8) & 255) * o) / 255;
        int b = ((f & 255) * (255 - o) + (t & 255) * o) / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public PixelImage sharpen(boolean makeNew) {
        // The kernel sums to 9, matching the divisor, so flat regions keep their colour while
        // differences from the eight neighbours are amplified.
        return convolve(new int[][]{
            {-1, -2, -1},
            {-2, 21, -2},
            {-1, -2, -1},
        }, 9, makeNew);
    }

    /**
     * For each pixel, sums kernel times channel, divides by div and clamps each channel to 0..255.
     * The kernel's sides must be odd so it centres on the pixel.
     */
    public PixelImage convolve(int[][] matrix, int div, boolean newImage) {
        int w = width;
        int h = height;
        PixelImage res = newImage ? new PixelImage(width, height) : this;
        int rows = matrix != null ? matrix.length : 0;
        int cols = rows > 0 ? matrix[0].length : 0;
        int yspread = rows >> 1;
        int xspread = cols >> 1;
        // rolling window of source rows, padded at the edges by mirroring
        int[][] v = new int[rows][];
        for (int i = 0; i < rows; i++) {
            v[i] = new int[w + (xspread << 1)];
            int y = ((i - yspread) % h);
            if (y < 0) {
                y = -y;
            }
            int start = y * w;
            for (int x = 0; x < w; x++) {
                v[i][x + xspread] = pixels[start + x];
            }
            for (int x = 0; x < xspread; x++) {
                v[i][x] = pixels[start + xspread - x - 1];
                v[i][x + w + xspread] = pixels[start + w - x - 1];
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                for (int dy = -yspread; dy <= yspread; dy++) {
                    for (int dx = -xspread; dx <= xspread; dx++) {
                        a += matrix[dy + yspread][dx + xspread] * ((v[dy + yspread][x + dx + xspread] >> 24) & 255);
                        r += matrix[dy + yspread][dx + xspread] * ((v[dy + yspread][x + dx + xspread] >> 16) & 255);
                        g += matrix[dy + yspread][dx + xspread] * ((v[dy + yspread][x + dx + xspread] >> 8) & 255);
                        b += matrix[dy + yspread][dx + xspread] * ((v[dy + yspread][x + dx + xspread]) & 255);
                    }
                }
                a /= div;
                r /= div;
                g /= div;
                b /= div;
                a = a < 0 ? 0 : a > 255 ? 255 : a;
                r = r < 0 ? 0 : r > 255 ? 255 : r;
                g = g < 0 ? 0 : g > 255 ? 255 : g;
                b = b < 0 ? 0 : b > 255 ? 255 : b;
                res.pixels[x + y * w] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            // The oldest row array is rotated to the end and refilled, so no arrays are allocated
            // per row.
            int[] f = v[0];
            for (int i = 1; i < rows; i++) {
                v[i - 1] = v[i];
            }
            v[rows - 1] = f;
            int next = y + yspread + 1;
            if (next >= h) {
                // Rows past the bottom mirror back, next = h gives row h-1. The window still holds
                // that row as read, where in place the image may already hold its output.
                next = h - (next - h) - 1;
                if (y < h - 1) {
                    System.arraycopy(v[next - y - 1 + yspread], 0, v[rows - 1], 0, w + (xspread << 1));
                }
                continue;
            }
            // The loaded row lies yspread below the next output row. In place, it has not been
            // overwritten yet, because only rows up to y have been written.
            int start = next * w;
            for (int x = 0; x < w; x++) {
                v[rows - 1][x + xspread] = pixels[start + x];
            }
            for (int x = 0; x < xspread; x++) {
                v[rows - 1][x] = pixels[start + xspread - x - 1];
                v[rows - 1][x + w + xspread] = pixels[start + w - x - 1];
            }
        }
        return res;
    }

    public PixelImage setAlpha(byte alpha, boolean makeNew) {
        // alpha is sign-extended to int, but the shift discards the extra bits, so (byte) 0x80
        // still gives 0x80000000.
        int mask = alpha << 24;
        PixelImage res = makeNew ? new PixelImage(width, height) : this;
        int[] output = res.pixels;
        for (int i = 0, len = pixels.length; i < len; i++) {
            // Keeps RGB and replaces the alpha byte for every pixel.
            output[i] = (pixels[i] & 0x00ffffff) | mask;
        }
        return res;
    }
}
