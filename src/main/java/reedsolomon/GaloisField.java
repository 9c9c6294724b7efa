package reedsolomon;

/**
 * The prime field GF(929) with generator 3, over which GfPoly and ReedSolomonDecoder work.
 * Elements are the ints 0..928; exp and log tables make multiplication and inversion cheap.
 */
final class GaloisField {
	static final GaloisField DEFAULT = new GaloisField(929, 3);

	private final int modulus;
	private final int[] expTable;
	private final int[] logTable;
	private final GfPoly zero;
	private final GfPoly one;

	private GaloisField(int modulus, int generator) {
		this.modulus = modulus;
		this.expTable = new int[modulus];
		this.logTable = new int[modulus];
		int x = 1;
		for (int i = 0; i < modulus; i++) {
			this.expTable[i] = x;
			x = (x * generator) % modulus;
		}
		// The generator's powers run through every non-zero element once; log(0) stays unused.
		for (int i = 0; i < modulus - 1; i++) {
			this.logTable[this.expTable[i]] = i;
		}
		this.zero = new GfPoly(this, new int[] { 0 });
		this.one = new GfPoly(this, new int[] { 1 });
	}

	GfPoly zero() {
		return this.zero;
	}

	GfPoly one() {
		return this.one;
	}

	GfPoly buildMonomial(int degree, int coefficient) {
		if (degree < 0) {
			throw new IllegalArgumentException();
		}
		if (coefficient == 0) {
			return this.zero;
		}
		int[] coefficients = new int[degree + 1];
		coefficients[0] = coefficient;
		return new GfPoly(this, coefficients);
	}

	int add(int a, int b) {
		return (a + b) % this.modulus;
	}

	int subtract(int a, int b) {
		return (this.modulus + a - b) % this.modulus;
	}

	int exp(int a) {
		return this.expTable[a];
	}

	int log(int a) {
		if (a == 0) {
			throw new ArithmeticException();
		}
		return this.logTable[a];
	}

	int inverse(int a) {
		if (a == 0) {
			throw new ArithmeticException();
		}
		return this.expTable[this.modulus - this.logTable[a] - 1];
	}

	int multiply(int a, int b) {
		if (a == 0 || b == 0) {
			return 0;
		}
		return this.expTable[(this.logTable[a] + this.logTable[b]) % (this.modulus - 1)];
	}

	int size() {
		return this.modulus;
	}
}
