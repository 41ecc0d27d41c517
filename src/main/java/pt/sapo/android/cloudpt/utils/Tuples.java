/*
 * Holds three values of unrelated types in public final fields, set once by the constructor.
 */
package pt.sapo.android.cloudpt.utils;

/**
 * Plain value tuples.
 */
public class Tuples {

	public static class Tuple3<A, B, C> {
		public final A _1;
		public final B _2;
		public final C _3;

		public Tuple3(A _1, B _2, C _3) {
			this._1 = _1;
			this._2 = _2;
			this._3 = _3;
		}
	}
}
