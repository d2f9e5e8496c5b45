package de.galvirix.ssdp.rest;

/**
 * Java implementation of the n-gram algorithm.
 */

public class NGram 
{
    private static int DEFAULT_N = 2; // the default length of n if nothing is given
    private static int n = DEFAULT_N;


	/**
	 * Sets the static n, so the last constructed NGram decides n for every later distance call,
	 * including static ones.
	 */
	public NGram(int initialN) 
	{
		n = initialN;
	}

	/**
	 * N-Gram distance between two strings, normalised by the length of the longer one.
	 *
	 * @param s0 first string
	 * @param s1 second string
	 * @return the distance between s0 and s1
	 */
	public static double distance(String s0, String s1) 
	{
		if (s1.equalsIgnoreCase("") | s1.equalsIgnoreCase(" ") | s1.equalsIgnoreCase(".")) return 1.0; // empty, blank or "." second string counts as maximum distance
		if (s0 == null) {
			throw new NullPointerException("s0 must not be null");
		}

		if (s1 == null) {
			throw new NullPointerException("s1 must not be null");
		}

		if (s0.equals(s1)) {
			return 0.0;
		}

		int sl_0 = s0.length(); // length of s0
		int sl_1 = s1.length(); // length of s1
		float cost = 0;

		if (sl_0 == 0 || sl_1 == 0) return 1.0; // return the maximum distance step if any of the strings length is zero
		else if (sl_0 < n || sl_1 < n) {
			// Strings shorter than n have no full n-gram, so only characters in the same position
			// are counted. For example, "ab" vs "a" with n=3 gives 1/2.
			int ni = Math.min(sl_0, sl_1);
			for (int i = 0; i < ni; i++) {
				if (s0.charAt(i) == s1.charAt(i)) {
					cost++;
				}
			}
			return 1.0 - cost / (Math.max(sl_0, sl_1));
		}

		// s0 with n-1 '\n' start-of-string markers in front
		int sa = sl_0 + n - 1;
		// With n=2, "abc" becomes {'\n','a','b','c'}, so the window starting at i-1 is the n-gram
		// ending at s0 character i-1.
		char[] s0a = new char[sa];
		for (int k = 0; k < sa; k++) {
			if (k < n - 1) {
				s0a[k] = '\n';
			} else {
				s0a[k] = s0.charAt(k - n + 1);
			}
		}

		// init the distance matrix
		float[] p = new float[sl_0 + 1]; // previous row
		float[] d = new float[sl_0 + 1]; // current row
		float[] tempD; // placeholder to assist in swapping p and d

		// indexes into strings s0 and s1
		int i; // iterates through s0
		int j; // iterates through s1

		char[] t_j = new char[n]; // jth n-gram of s1

		// fill in the first row
		for (i = 0; i <= sl_0; i++) {
			p[i] = i;
		}

		// fill in the matrix
		for (j = 1; j <= sl_1; j++) {
			// near the start of s1 the n-gram is padded with start markers
			if (j < n) {
				// fill with fake characters for start of string
				for (int m1 = 0; m1 < n - j; m1++) {
					t_j[m1] = '\n';
				}
				// and fill with the first j characters of the string
				for (int m2 = n - j; m2 < n; m2++) {
					t_j[m2] = s1.charAt((m2 - (n - j)));
				}
			} 
			else 
			{
				// This is the n-gram ending at s1 character j-1; with n=2 and j=3 it is characters
				// 1 and 2.
				t_j = s1.substring(j - n, j).toCharArray();
			}

			// first d element is always the current j
			d[0] = j;

			for (i = 1; i <= sl_0; i++) {
				// A window holds at most n-1 markers, so m stays at least 1 and cost/m lies in
				// 0..1. Each step costs at most 1, so the final result never exceeds 1.
				int m = n;
				cost = 0;

				for (int k = 0; k < n; k++) {
					if (s0a[i - 1 + k] != t_j[k]) {
						cost++;
					} else if (s0a[i - 1 + k] == '\n') {
						// matching start markers don't count towards the n-gram length
						m--;
					}
				}
				// minimum of cell to the left+1, to the top+1, diagonally left and up + (cost/m)
				d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1] + cost / m);

			}

			// copy current distance counts to 'previous row' distance counts: swap p and d
			tempD = p;
			p = d;
			d = tempD;

		}

		// our last action in the above loop was to swap d and p, so p now
		// actually has the most recent cost counts
		return p[sl_0] / Math.max(sl_1, sl_0);
	}

}
