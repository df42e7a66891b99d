/*
 * Solves a small square linear system. The constructor takes the coefficients row by row and
 * infers the dimension. solve builds an augmented copy, eliminates below each pivot, and
 * back-substitutes into a new Vector. The stored array is only read, so one Matrix can solve
 * several right-hand sides.
 */
package com.evsanex.weixinfake.billions.util;

/**
 * A square matrix given row by row, 4 floats for 2×2 or 9 for 3×3, that solves its linear system.
 */
public class Matrix {
	private final int size;
	private final float[] values;

	public Matrix(float... values) {
		// The side length is the rounded square root of the value count, so 4 values give 2 and 9
		// give 3.
		this.size = (int) Math.round(Math.sqrt(values.length));
		this.values = values;
	}

	/**
	 * Gaussian elimination with partial pivoting: returns x such that this · x = vector.
	 */
	public Vector solve(Vector vector) {
		double[][] a = new double[size][size + 1];
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < size; column++) {
				a[row][column] = values[row * size + column];
			}
			a[row][size] = vector.values[row];
		}
		// For [2,1,1,3] and (3,5), no swap is needed and row 1 becomes (0, 2.5, 3.5).
		// Back-substitution then gives y = 1.4 and x = (3 − 1.4) / 2 = 0.8.
		for (int pivot = 0; pivot < size; pivot++) {
			int best = pivot;
			for (int row = pivot + 1; row < size; row++) {
				if (Math.abs(a[row][pivot]) > Math.abs(a[best][pivot])) {
					best = row;
				}
			}
			double[] swap = a[pivot];
			a[pivot] = a[best];
			a[best] = swap;
			for (int row = pivot + 1; row < size; row++) {
				double factor = a[row][pivot] / a[pivot][pivot];
				for (int column = pivot; column <= size; column++) {
					a[row][column] -= factor * a[pivot][column];
				}
			}
		}
		float[] solution = new float[size];
		// Rows are solved from the last upward, because each row needs the unknowns to its right
		// already filled in.
		for (int row = size - 1; row >= 0; row--) {
			double sum = a[row][size];
			for (int column = row + 1; column < size; column++) {
				sum -= a[row][column] * solution[column];
			}
			solution[row] = (float) (sum / a[row][row]);
		}
		return new Vector(solution);
	}

	public static class Vector {
		private final float[] values;

		public Vector(float... values) {
			this.values = values;
		}

		public float getX() {
			return values[0];
		}

		public float getY() {
			return values[1];
		}

		public float getZ() {
			return values[2];
		}
	}
}
