/*
 * Cuts a sheet image into equal tiles, stored in frames and numbered row by row. Static helpers
 * work on pixel arrays: rotateTexture builds rotated copies of a grid of frames in 4.12 fixed
 * point with FixedMath, and fitSize scales a size to fit a container while keeping its aspect
 * ratio.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{

    public Image frames[];
    public int tileHeight;
    public int tileWidth;

    public TileSheet(Image tiles, int w, int h)
    {
        tileWidth  = w;
        tileHeight = h;
        sliceSheet(tiles);
    }

    protected void sliceSheet(Image tiles)
    {
        // Partial tiles at the right or bottom edge are left out: a 70 x 32 sheet with 16 x 16
        // tiles gives 4 columns and 2 rows, so 8 frames.
        int l = (tiles.getWidth() / tileWidth) *
            (tiles.getHeight() / tileHeight);
        frames = new Image[l];
        for(int i = 0; i < l; i++)
            frames[i] = getFrame(i, tiles);

    }

    protected Image getFrame(int i, Image tiles)
    {
        int w = tiles.getWidth() / tileWidth;
        int h = tiles.getHeight() / tileHeight;
        // Frame i lies in column i % w and row i / w.
        return cropTile(i % w, i / w % h, tiles);
    }

    protected Image cropTile(int x, int y, Image tiles)
    {
        // Each tile is a new mutable image filled black first, so any area the sheet leaves
        // uncovered comes out black.
        Image timg = Image.createImage(tileWidth, tileHeight);
        Graphics flip = timg.getGraphics();
        flip.setColor(0);
        flip.fillRect(0, 0, tileWidth, tileHeight);
        flip.drawImage(tiles, -x * tileWidth, -y * tileHeight, Graphics.TOP | Graphics.LEFT);
        return timg;
    }

    public Image[] getFrames(int start, int count)
    {
        // Returns the shared Image references, not copies; start + count beyond the end of frames
        // throws.
        Image ani[] = new Image[count];
        int o = 0;
        for(int i = start; i < start + count; i++)
            ani[o++] = frames[i];

        return ani;
    }

    /**
     * texture holds l frames of w x h pixels, alignX per row. The result holds one block per
     * angle, each laid out the same way with owi x ohi frames, and uncovered pixels get cl. A rot
     * below 1 becomes 1.
     */
    public static int[] rotateTexture(int texture[], int w, int h, int l, int alignX, int rot, boolean resize, int cl)
    {
        if(rot <= 0)
            rot = 1;
        int outl = (l * rot) / alignX + 1;
        int owi   = w;
        int ohi   = h;
        // With resizing and more than two angles, the output square is derived from the larger
        // half-side through FixedMath.sqrt(4096 * 2), so rotated corners are not cut off.
        if(resize && rot > 2)
        {
            int hr   = Math.max((w << 12) / 2, (h << 12) / 2);
            int sqhr = FixedMath.fixedMul(FixedMath.sqrt(4096 * 2), hr);
            owi = ohi = ((sqhr * 2) >> 12);
        }
        int out[]    = new int[owi * alignX * outl * ohi];
        int off      = 0;
        int sxx[]    = new int[owi * ohi];
        int syy[]    = new int[owi * ohi];

        // Source pixels per output pixel in 4.12 fixed point, used to map an output coordinate
        // back into the source.
        int xs = (w << 12) / owi;
        int ys = (h << 12) / ohi;

        int lw = alignX * w;
        int rw = alignX * owi;
        int cx = owi / 2;
        int cy = ohi / 2;
        // 1474560 is 360 degrees in 4.12 fixed point, so r steps through rot equal angles. The
        // angle is then converted to radians.
        for(int r = 0; r < 1474560; r += 1474560 / rot)
        {
            int a = -(r >> 12) * 12868 / 180;
            int si = FixedMath.sinRadians(a);
            int co = FixedMath.cosRadians(a);
            // Source coordinates are computed once per angle and reused for all l frames; -1 marks
            // a point outside the source.
            for(int x = 0; x < owi; x++)
                for(int y = 0; y < ohi; y++)
                {
                    int sx = (cx << 12) + ((x - cx) * co) + ((y - cy) * si);
                    int sy = (cy << 12) - ((x - cx) * si) + ((y - cy) * co);
                    sx = FixedMath.fixedMul(sx, xs) >> 12;
                    sy = FixedMath.fixedMul(sy, ys) >> 12;
                    sxx[y * owi + x] = sx >= 0 && sx < w ? sx : -1;
                    syy[y * owi + x] = sy >= 0 && sy < h ? sy : -1;
                }

            for(int i = 0; i < l; i++)
            {
                int src = i % alignX * w + (i / alignX) * w * h * alignX;
                // off advances once per angle, so each angle's block follows the previous one.
                int dst = i % alignX * owi + (i / alignX) * owi * ohi * alignX + off * l * owi * ohi;
                for(int x = 0; x < owi; x++)
                    for(int y = 0; y < ohi; y++)
                    {
                        int oi = x + y * owi;
                        int sx = sxx[oi];
                        int sy = syy[oi];

                        if(sx == -1 || sy == -1)
                            out[dst + x + y * rw] = cl;
                        else
                            out[dst + x + y * rw] = texture[src + sx + sy * lw];
                    }

            }

            off++;
        }

        return out;
    }

    /**
     * Picks the axis with the smaller scale ratio so the result fits both container sides: that
     * side takes the container size, and the other is scaled by the rotated aspect ratio in 4.12
     * fixed point. Both rotated sizes must be nonzero.
     */
    public static int[] fitSize(int rotatedWidth, int rotatedHeight, int containerWidth, int containerHeight)
    {
        int fitWidth;
        int fitHeight;
        if((containerWidth << 12) / rotatedWidth < (containerHeight << 12) / rotatedHeight)
        {
            fitWidth = containerWidth;
            fitHeight = (((rotatedHeight << 12) + 4095) / rotatedWidth) * containerWidth >> 12;
        }
        else
        {
            fitHeight = containerHeight;
            fitWidth  = (((rotatedWidth << 12) + 4095) / rotatedHeight) * containerHeight >> 12;
        }
        return new int[] {fitWidth, fitHeight};
    }
}
