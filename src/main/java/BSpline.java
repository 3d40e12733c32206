/**
 * Builds a natural cubic spline y(x) in 12-bit fixed point that passes through the given points,
 * and evaluates it. setup makes a clamped knot vector from the x values and solves for n + 2
 * coefficients. n rows make the curve hit each point, and two rows set its second derivative to
 * zero at the first and last x. computeBasisTable runs the Cox-de Boor recursion into the scratch
 * table basisTable, which fillDataRows, computeDerivatives and evaluate all overwrite. findSpan
 * finds the knot interval each of them works in.
 */
public class BSpline {
    public int knotCount;
    public int degree;
    public int degreeMinus1;
    public int numPoints;
    public int[] knots;
    public int[] xs;
    public int[] ys;
    public int[][] basisTable;
    public int[] rhs;

    public BSpline(int[] xs, int[] ys) {
        int len = xs.length;
        int[] intCoeffsX = new int[len];
        toFixed(xs, intCoeffsX, len);
        int[] intCoeffsY = new int[len];
        toFixed(ys, intCoeffsY, len);
        setup(3, intCoeffsX, intCoeffsY, len, 0);
    }

    // Converts to fixed point with 12 fractional bits
    public void toFixed(int[] src, int[] dst, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = src[i] << 12;
        }
    }

    public void setup(int degree, int[] xs, int[] ys, int numPoints, int offset) {
        this.degree = degree;
        this.degreeMinus1 = this.degree - 1;
        loadData(xs, ys, numPoints, offset);
        buildKnots();
        this.basisTable = new int[this.degree + 1][this.knotCount];
        // One coefficient per basis function of the clamped knots: knotCount - degree - 1 = n + 2.
        this.rhs = new int[this.numPoints + this.degreeMinus1];
        solveSystem();
    }

    public void zeroMatrix(int[][] m) {
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[i].length; j++) {
                m[i][j] = 0;
            }
        }
    }

    public void loadData(int[] xs, int[] ys, int numPoints, int offset) {
        this.numPoints = numPoints;
        // Two extra slots past the data, where fillDerivativeRows writes the end-condition
        // right-hand sides into ys.
        this.xs = new int[this.numPoints + this.degreeMinus1];
        this.ys = new int[this.numPoints + this.degreeMinus1];
        for (int j = 0; j < this.numPoints; j++) {
            this.xs[j] = xs[offset + j];
            this.ys[j] = ys[offset + j];
        }
    }

    public void fillDerivativeRows(int[][] matrix) {
        int[] derivOrder = new int[this.degreeMinus1];
        int[] derivValue = new int[this.degreeMinus1];
        int[] bi = new int[this.degreeMinus1];
        for (int i = 0; i < this.degreeMinus1; i++) {
            // Row i = 0 is at the first x and i = 1 at the last; for degree 3 both use derivative
            // order bi = 2 with value 0.
            derivValue[i] = i % 2 == 0 ? this.xs[0] : this.xs[this.numPoints - 1];
            bi[i] = (this.degree - 1) - (i / 2);
            derivOrder[i] = 0;
        }
        for (int i = 0; i < this.degreeMinus1; i++) {
            int bi2 = bi[i];
            computeDerivatives(bi2, derivValue[i], this.basisTable);
            for (int j = 0; j < this.numPoints + this.degreeMinus1; j++) {
                matrix[this.numPoints + i][j] = this.basisTable[bi2][j];
            }
            this.ys[this.numPoints + i] = derivOrder[i];
        }
    }

    public void buildKnots() {
        // Clamped knots: degree copies of each end value around all the x values. For 4 points
        // x0..x3 this gives x0,x0,x0,x0,x1,x2,x3,x3,x3,x3.
        this.knotCount = this.numPoints + (2 * this.degree);
        this.knots = new int[this.knotCount];
        for (int i = 0; i < this.degree; i++) {
            this.knots[i] = this.xs[0];
        }
        for (int i = 0; i < this.numPoints; i++) {
            this.knots[this.degree + i] = this.xs[i];
        }
        for (int i = 0; i < this.degree; i++) {
            this.knots[this.degree + this.numPoints + i] = this.xs[this.numPoints - 1];
        }
    }

    public int findSpan(int value) {
        // Skips the repeated end knots so the search stays inside the real range; a value at the
        // last x falls in the last non-empty interval.
        int low = 0;
        while (this.knots[low] == this.knots[low + 1]) {
            low++;
        }
        int high = this.knotCount - 1;
        while (this.knots[high] == this.knots[high - 1]) {
            high--;
        }
        // Binary search for the largest index with knots[index] <= value. With the example knots
        // and x = 0,1,2,3, value 1.5 gives 4 and value 3 gives 5.
        while (low + 1 < high) {
            int mid = (low + high) / 2;
            if (this.knots[mid] <= value) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public void solveSystem() {
        int[][] matrix = new int[this.numPoints + this.degreeMinus1][this.numPoints + this.degreeMinus1];
        fillDataRows(matrix);
        fillDerivativeRows(matrix);
        // evaluate reads rhs as the curve coefficients; ys is the right-hand side.
        if (!LinearSolver.solve(matrix, this.rhs, this.ys)) {
            System.out.println("Err: Matrix has no solution.");
        }
    }

    public void fillDataRows(int[][] matrix) {
        for (int i = 0; i < this.numPoints; i++) {
            computeBasisRow(this.xs[i], this.basisTable);
            for (int j = 0; j < this.numPoints + this.degreeMinus1; j++) {
                matrix[i][j] = this.basisTable[this.degree][j];
            }
        }
    }

    public void computeBasisRow(int value, int[][] B) {
        computeBasisTable(this.degree, value, B);
    }

    public void computeBasisTable(int degree, int value, int[][] B) {
        zeroMatrix(B);
        int span = findSpan(value);
        // The degree-0 basis is 1.0 on the span. Each higher degree blends two lower ones, and a
        // zero knot gap contributes 0 instead of dividing.
        B[0][span] = 4096;
        for (int deg = 1; deg <= degree; deg++) {
            for (int span2 = span - deg; span2 <= span; span2++) {
                int d1 = this.knots[span2 + deg + 1] - this.knots[span2 + 1];
                int d2 = this.knots[span2 + deg] - this.knots[span2];
                int n1 = FixedMath.fixedMul(this.knots[span2 + deg + 1] - value, B[deg - 1][span2 + 1]);
                int n2 = FixedMath.fixedMul(value - this.knots[span2], B[deg - 1][span2]);
                int t1 = d1 == 0 ? 0 : FixedMath.fixedDiv(n1, d1);
                int t2 = d2 == 0 ? 0 : FixedMath.fixedDiv(n2, d2);
                B[deg][span2] = t1 + t2;
            }
        }
    }

    public void computeDerivatives(int deg, int atValue, int[][] derv) {
        int degreeReduction = this.degree - deg;
        computeBasisTable(degreeReduction, atValue, derv);
        // Copies the reduced-degree basis into row 0, where the differentiation starts.
        if (degreeReduction > 0) {
            for (int i = 0; i < this.numPoints + this.degreeMinus1; i++) {
                derv[0][i] = derv[degreeReduction][i];
            }
        }
        if (deg == 0) {
            return;
        }
        for (int i2 = 0; i2 < this.numPoints + this.degreeMinus1 + 1; i2++) {
            derv[1][i2] = 0;
        }
        int span = findSpan(atValue);
        for (int deg_c = 0; deg_c < deg; deg_c++) {
            for (int j = (span - (degreeReduction + 1)) - deg_c; j <= span; j++) {
                int d1 = this.knots[(j + deg_c) + degreeReduction + 1] - this.knots[j];
                int d2 = this.knots[(j + deg_c) + degreeReduction + 2] - this.knots[j + 1];
                int n1 = derv[deg_c][j];
                int n2 = derv[deg_c][j + 1];
                int t1 = d1 == 0 ? 0 : FixedMath.fixedDiv(n1, d1);
                int t2 = d2 == 0 ? 0 : FixedMath.fixedDiv(n2, d2);
                // The factor is the order of the basis being differentiated: 2 and then 3 for the
                // cubic's second derivative.
                derv[deg_c + 1][j] = (t1 - t2) * (1 + degreeReduction + deg_c);
            }
        }
    }

    public int evaluate(int atValue) {
        computeBasisRow(atValue, this.basisTable);
        int span = findSpan(atValue);
        int result = 0;
        // Only degree + 1 basis functions are nonzero on a span.
        for (int i = span - this.degree; i <= span; i++) {
            result += FixedMath.fixedMul(this.rhs[i], this.basisTable[this.degree][i]);
        }
        return result;
    }
}
