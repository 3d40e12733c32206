/*
 * Builds an outline as a gap-free list of successive pixel points. The control points come from a
 * preset table or, for index 7, from random numbers, and are read as interleaved x,y pairs. One
 * BSpline per axis smooths them, the curve is sampled, and the samples are joined with Bresenham
 * lines. A negative index mirrors the x coordinates about 112. Preset paths are cached in a static
 * table keyed by the signed index, so later instances share the first instance's path; random
 * outlines bypass the cache.
 */
import java.util.Hashtable;

public class OutlineShape {
    /**
     * Each row holds x,y pairs in interleaved order, so row 1 gives four control points:
     * (120,-32), (35,130), (49,177) and (85,158). Row 0 is empty, which makes buildPath return
     * early and leaves path null.
     */
    public static final int[][] presets = {
        {},
        {120, -32, 35, 130, 49, 177, 85, 158},
        {-19, 256, 34, 216, 61, 193, 79, 174, 85, 155, 75, 130, 46, 126, 34, 156, 62, 171, 89, 141},
        {36, 79, 24, 63, 16, 89, 65, 137, 106, 170, 140, 223, 105, 265, 57, 243},
        {73, 39, 55, 26, 43, 49, 62, 104, 85, 123, 115, 116, 107, 73, 63, 104, 151, 237, 145, 350},
        {73, 39, 55, 26, 43, 49, 129, 98, 109, 172, 134, 240, 119, 317, 154, 352},
        {73, 39, 55, 26, 43, 49, 39, 96, 37, 163},
    };
    /**
     * Successive raster points of the outline, with keys holding x and values holding y. Every
     * instance built from the same cached index shares this object.
     */
    public IntPairList path;
    private final int size = 12;
    /**
     * Maps an Integer index, sign included, to the first OutlineShape built for it.
     */
    private static Hashtable cache = new Hashtable();

    public OutlineShape(int p) {
        if (p == 7) {
            // random outline, not cached
            int points = 10;
            int[] pts = new int[points * 2];
            for (int i = 0; i < points; i++) {
                // Ten random control points, with x taken as a remainder by 224 and y as a
                // remainder by 192.
                pts[i * 2] = RandomTrig.nextRandom() % 224;
                pts[i * 2 + 1] = RandomTrig.nextRandom() % 192;
            }
            // Negating p here only flags that the random outline gets mirrored below.
            if (RandomTrig.nextRandom() % 10 > 5) {
                p = -p;
            }
            // One coordinate of the first point is forced to -16, so the outline begins at -16 on
            // either x or y.
            if ((RandomTrig.nextRandom() % 10) > 5) {
                pts[0] = -16;
            } else {
                pts[1] = -16;
            }
            // Random outlines end at the same point as preset 1, or as -1 when mirrored.
            pts[(points * 2) - 2] = 85;
            pts[(points * 2) - 2 + 1] = 158;
            setInterleaved(pts);
            if (p < 0) {
                mirror();
            }
            return;
        }
        // p keeps its sign, so 3 and -3 are cached separately as the unmirrored and the mirrored
        // path.
        Integer pp = new Integer(p);
        OutlineShape os = (OutlineShape) cache.get(pp);
        if (os != null) {
            path = os.path;
        } else {
            // Math.abs picks the preset row, and the sign only decides mirroring.
            setInterleaved(presets[Math.abs(p)]);
            if (p < 0) {
                mirror();
            }
            // The instance itself is cached, and later instances copy only its path reference.
            cache.put(pp, this);
        }
    }

    /**
     * Reflects each x by x -> 224 - x, so 35 becomes 189, and leaves every y unchanged. Requires
     * path to be set.
     */
    private void mirror() {
        for (int kk = 0, kl = path.size(); kk < kl; kk++) {
            path.keys[kk] = 224 - path.keys[kk];
        }
    }

    /**
     * Splits the interleaved array into x and y arrays of half its length; integer division drops
     * an odd trailing value.
     */
    private void setInterleaved(int[] arr) {
        int[] x = new int[arr.length / 2];
        int[] y = new int[arr.length / 2];
        for (int i = 0; i < arr.length / 2; i++) {
            x[i] = arr[i * 2];
            y[i] = arr[i * 2 + 1];
        }
        buildPath(x, y);
    }

    /**
     * Needs at least two points; with fewer it returns and leaves path as it was.
     */
    public void buildPath(int[] xp, int[] yp) {
        int length = xp.length;
        if (length <= 1) {
            return;
        }
        // The knots are the point indices 0..length-1, one per control point.
        int[] t = new int[length];
        for (int i = 0; i < length; i++) {
            t[i] = i;
        }
        BSpline xSpline = new BSpline(t, xp);
        BSpline ySpline = new BSpline(t, yp);
        IntPairList samples = new IntPairList();
        // The parameter sweep advances by this step from 0 up to the last knot index shifted left
        // 12 bits. Each spline value is shifted right 12 bits to get integer coordinates.
        int step = RandomTrig.fixedDivide(1, 10);
        int limit = (length - 1) << 12;
        for (int i = 0; i <= limit; i += step) {
            samples.add(xSpline.evaluate(i) >> 12, ySpline.evaluate(i) >> 12);
        }
        // Appending the last control point makes the path end exactly on it, even when the step
        // does not land on the limit.
        samples.add(xp[xp.length - 1], yp[yp.length - 1]);
        IntPairList raw = new IntPairList();
        IntPairList result = new IntPairList();
        // Each raster line starts where the previous one ended. The check below therefore drops
        // the shared endpoint, along with any other repeat of the last stored point.
        for (int i = 0; i < samples.size() - 1; i++) {
            raw = rasterLine(samples.keys[i], samples.values[i], samples.keys[i + 1], samples.values[i + 1]);
            for (int k = 0; k < raw.size(); k++) {
                int x = raw.keys[k];
                int y = raw.values[k];
                // MAX_VALUE marks an empty result, which lets the first point through.
                int lx = Integer.MAX_VALUE;
                int ly = Integer.MAX_VALUE;
                if (result.size() > 0) {
                    lx = result.keys[result.size() - 1];
                    ly = result.values[result.size() - 1];
                }
                if (lx == Integer.MAX_VALUE || ((x != lx) || (y != ly))) {
                    result.add(x, y);
                }
            }
        }
        path = result;
        path.trimToSize();
    }

    // Bresenham line from (x0, y0) to (x1, y1), points returned in start-to-end order
    public IntPairList rasterLine(int x0, int y0, int x1, int y1) {
        IntPairList line = new IntPairList(50);
        int delta_y = y1 - y0;
        int delta_x = x1 - x0;
        boolean reverse = false;
        // Shallow lines (|dy| < |dx|) step along x, and steep ones, exact diagonals included, step
        // along y. Endpoints are swapped when needed so the loop always counts up, and reverse
        // restores start-to-end order. Each call returns max(|dx|,|dy|)+1 points.
        if (Math.abs(delta_y) < Math.abs(delta_x)) {
            int tmp;
            if (delta_x < 0) {
                tmp = x0;
                x0 = x1;
                x1 = tmp;
                tmp = y0;
                y0 = y1;
                y1 = tmp;
                delta_x = x1 - x0;
                reverse = !reverse;
            }
            int step = y1 > y0 ? 1 : -1;
            int deltaerr = Math.abs(y1 - y0);
            // For (0,0) to (4,2), deltaerr is 2 and error starts at -2, producing (0,0), (1,0),
            // (2,1), (3,1), (4,2).
            int error = -(delta_x / 2);
            int x = x0;
            int y = y0;
            line.add(x, y);
            while (x < x1) {
                error += deltaerr;
                if (error > 0) {
                    y += step;
                    error -= delta_x;
                }
                line.add(++x, y);
            }
        } else {
            int tmp;
            if (delta_y < 0) {
                reverse = !reverse;
                tmp = x0;
                x0 = x1;
                x1 = tmp;
                tmp = y0;
                y0 = y1;
                y1 = tmp;
                delta_y = y1 - y0;
            }
            int step = x1 > x0 ? 1 : -1;
            int deltaerr = Math.abs(x1 - x0);
            int error = -(delta_y / 2);
            int x = x0;
            int y = y0;
            line.add(x, y);
            while (y < y1) {
                error += deltaerr;
                if (error > 0) {
                    x += step;
                    error -= delta_y;
                }
                line.add(x, ++y);
            }
        }
        // Flipping the list after a swap puts the caller's (x0, y0) first, which the duplicate
        // check in buildPath relies on.
        if (reverse) {
            IntPairList vlist = new IntPairList();
            for (int k = line.size() - 1; k >= 0; k--) {
                vlist.add(line.keys[k], line.values[k]);
            }
            line = vlist;
        }
        return line;
    }
}
