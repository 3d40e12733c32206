/**
 * Solves the square system a·x = b in 12-bit fixed point over the top-left rank-by-rank block of
 * a, where rank is the length of x, and works on a copy so a is not changed. Gaussian elimination
 * with scaled partial pivoting builds an LU factorisation whose row swaps live in a permutation.
 * Forward and back substitution then write x. Returns false on mismatched sizes, an all-zero row
 * or a zero pivot.
 */
public class LinearSolver {
	public static boolean solve(int[][] a, int[] x, int[] b)
	{
		int rank = x.length;
		if( b.length != rank )
			return false;
		if( a.length < rank )
			return false;
		if( a[0].length < rank )
			return false;
		int[][] matrix = new int[rank][rank];
		int k,row,col;
		for(row=0;row<rank;row++)
			for(col=0;col<rank;col++)
				matrix[row][col] = a[row][col];
		// rowMask[k] is the stored row that acts as logical row k, so swapping rows swaps only
		// these indexes.
		int[] rowMask = new int[rank];
		for(k=0;k<rank;k++)
			rowMask[k] = k;
		
		{
			int[] scale = new int[rank];
			for(row=0;row<rank;row++)
			{
				int rowScale = 0;
				for(col=0;col<rank;col++)
				{
					if( rowScale < Math.abs(matrix[row][col]) )
						rowScale = Math.abs(matrix[row][col]);
				}
				if( rowScale == 0 )
					return false;
				// Each row's weight is the fixed-point reciprocal of its largest absolute entry,
				// so pivots are compared relative to their own row's size.
				scale[row] = FixedMath.fixedDiv(1<<12, rowScale);
			}
			for(k=0;k<rank-1;k++)
			{
				int lead = k;
				int best = 0;
				for( row = k; row < rank; row++ )
				{
					int elem = Math.abs(FixedMath.fixedMul(matrix[rowMask[row]][k], scale[rowMask[row]]));
					if( best < elem )
					{
						best = elem;
						lead = row;
					}
				}
				if( best == 0 )
					return false;
				if( lead != k )
				{
					int tmp = rowMask[k];
					rowMask[k] = rowMask[lead];
					rowMask[lead] = tmp;
				}
				lead = rowMask[k];
				for( row = k+1; row < rank; row++)
				{
					int multiplier = FixedMath.fixedDiv(matrix[rowMask[row]][k], matrix[lead][k]);
					// The multiplier replaces the eliminated entry, so the lower triangle holds L
					// for the forward pass.
					matrix[rowMask[row]][k] = multiplier;
					for(col=k+1;col<rank;col++)
					{
						matrix[rowMask[row]][col] -= FixedMath.fixedMul(multiplier,matrix[lead][col]);
					}
				}
			}
			if( matrix[rowMask[rank-1]][rank-1] == 0 )
				return false;
		}
		
		{
			// Forward substitution uses unit-diagonal L on the permuted b, and back substitution
			// then divides by U's diagonal.
			x[0] = b[rowMask[0]];
			for(row=1;row<rank;row++)
			{
				x[row] = b[rowMask[row]];
				for(col=0;col<row;col++)
				{
					x[row] -= FixedMath.fixedMul(matrix[rowMask[row]][col],x[col]);
				}
			}
			x[rank-1] = (FixedMath.fixedDiv(x[rank-1], matrix[rowMask[rank-1]][rank-1]));
			for(row=rank-2;row>=0;row--)
			{
				for(col=row+1;col<rank;col++)
				{
					x[row] -= FixedMath.fixedMul(matrix[rowMask[row]][col],x[col]);
				}
				x[row] = (FixedMath.fixedDiv(x[row], matrix[rowMask[row]][row]));
			}
		}
		return true;
	}
}
