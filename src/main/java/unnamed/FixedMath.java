/*
 * Fixed-point multiply and divide with 12 fractional bits, using long intermediates.
 */
package unnamed;

public abstract class FixedMath {
	
	public static int multiply(int m, int n) {
		long j;
		j = m;
		j *= n;
		return (int) (j >> 12);
	}
	
	public static int divide(int p, int q) {
		long j;
		j = p;
		j <<= 24;
		return (int) ((j / q) >> 12);
	}
	
}
