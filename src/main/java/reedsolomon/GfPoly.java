/*
 * Represents a polynomial over a GaloisField as an array of coefficients, highest degree first,
 * and supplies the arithmetic a Reed-Solomon decoder needs: add or subtract, multiply, scale,
 * shift by a monomial, and evaluate at a point. Results are either an operand returned as is or a
 * new array passed through the constructor. The constructor strips leading zeros, so the first
 * element is non-zero except in the zero polynomial {0}, and isZero, getDegree and the early
 * returns all rely on that. Operations that combine two polynomials throw when their fields
 * differ.
 */
package reedsolomon;

final class GfPoly {
	private final int[] coefficients;
	private final GaloisField field;

	GfPoly(GaloisField field, int[] coefficients) {
		if (coefficients.length == 0) {
			throw new IllegalArgumentException();
		}
		this.field = field;
		int i = coefficients.length;
		// Example: {0, 0, 3, 5} finds firstNonZero 2 and keeps {3, 5}, degree 1, while {0, 0}
		// becomes {0}.
		if ((i > 1) && (coefficients[0] == 0)) {
			// Leading term must be non-zero for anything except the constant
			// polynomial "0"
			int firstNonZero = 1;
			while ((firstNonZero < i) && (coefficients[firstNonZero] == 0)) {
				firstNonZero++;
			}
			if (firstNonZero == i) {
				this.coefficients = new int[] { 0 };
			} else {
				this.coefficients = new int[i - firstNonZero];
				System.arraycopy(coefficients, firstNonZero,
						this.coefficients, 0, this.coefficients.length);
			}
		} else {
			// The caller's array is kept as is, so it must not be changed afterwards.
			this.coefficients = coefficients;
		}
	}

	GfPoly addOrSubtract(GfPoly other) {
		if (!this.field.equals(other.field)) {
			throw new IllegalArgumentException(
					"ModulusPolys do not have same ModulusGF field");
		}
		if (isZero()) {
			return other;
		}
		if (other.isZero()) {
			return this;
		}
		int[] smallerCoefficients = this.coefficients;
		int[] largerCoefficients = other.coefficients;
		if (smallerCoefficients.length > largerCoefficients.length) {
			smallerCoefficients = other.coefficients;
			largerCoefficients = this.coefficients;
		}
		int[] sumDiff = new int[largerCoefficients.length];
		// i counts the top terms that only the longer polynomial has; they are copied and the rest
		// are paired by degree. Lengths 4 and 2 give i = 2, so sumDiff[2] = add(small[0],
		// large[2]), and the constructor then trims any top terms that cancel.
		int i = largerCoefficients.length - smallerCoefficients.length;
		System.arraycopy(largerCoefficients, 0, sumDiff, 0, i);
		for (int j = i; j < largerCoefficients.length; j++) {
			sumDiff[j] = this.field.add(smallerCoefficients[(j - i)],
					largerCoefficients[j]);
		}
		return new GfPoly(this.field, sumDiff);
	}

	int evaluateAt(int a) {
		// At 0 only the constant term is left; at 1 every power is 1, so the coefficients are
		// summed; otherwise Horner's rule runs, with result = result * a + next coefficient.
		if (a == 0)
			return getCoefficient(0);
		int k = this.coefficients.length;
		if (a == 1) {
			int result = 0;
			for (int j = 0; j < k; j++) {
				result = this.field.add(result, this.coefficients[j]);
			}
			return result;
		}
		int result = this.coefficients[0];
		for (int i = 1; i < k; i++) {
			result = this.field.add(
					this.field.multiply(a, result), this.coefficients[i]);
		}
		return result;
	}

	int getCoefficient(int degree) {
		int[] values = this.coefficients;
		// Degree d sits d places from the end; a degree above getDegree gives a negative index and
		// throws.
		return values[(values.length - 1 - degree)];
	}

	int getDegree() {
		return this.coefficients.length - 1;
	}

	boolean isZero() {
		return this.coefficients[0] == 0;
	}

	GfPoly scale(int scalar) {
		if (scalar == 0) {
			return this.field.zero();
		}
		if (scalar == 1) {
			return this;
		}
		int i = this.coefficients.length;
		int[] product = new int[i];
		for (int j = 0; j < i; j++) {
			product[j] = this.field.multiply(this.coefficients[j], scalar);
		}
		return new GfPoly(this.field, product);
	}

	GfPoly multiply(GfPoly other) {
		if (!this.field.equals(other.field)) {
			throw new IllegalArgumentException(
					"ModulusPolys do not have same ModulusGF field");
		}
		if ((isZero()) || (other.isZero())) {
			return this.field.zero();
		}
		int[] aCoefficients = this.coefficients;
		int i = aCoefficients.length;
		int[] bCoefficients = other.coefficients;
		int j = bCoefficients.length;
		int[] product = new int[i + j - 1];
		for (int k = 0; k < i; k++) {
			int m = aCoefficients[k];
			for (int n = 0; n < j; n++) {
				// Term k of this (degree i-1-k) times term n of other (degree j-1-n) has degree
				// i+j-2-(k+n), which is exactly the degree held at product index k+n.
				int i1 = k + n;
				product[i1] = this.field.add(product[i1],
						this.field.multiply(m, bCoefficients[n]));
			}
		}
		return new GfPoly(this.field, product);
	}

	GfPoly multiplyByMonomial(int degree, int coefficient) {
		if (degree < 0) {
			throw new IllegalArgumentException();
		}
		if (coefficient == 0) {
			return this.field.zero();
		}
		int i = this.coefficients.length;
		// The extra low-end slots stay zero, which shifts every term up by degree: {3, 5} with
		// degree 2 becomes {3c, 5c, 0, 0}.
		int[] product = new int[degree + i];
		for (int j = 0; j < i; j++) {
			product[j] = this.field.multiply(this.coefficients[j], coefficient);
		}
		return new GfPoly(this.field, product);
	}

	GfPoly negate() {
		int i = this.coefficients.length;
		int[] negated = new int[i];
		for (int j = 0; j < i; j++) {
			negated[j] = this.field.subtract(0, this.coefficients[j]);
		}
		return new GfPoly(this.field, negated);
	}

	GfPoly subtract(GfPoly other) {
		if (!this.field.equals(other.field)) {
			throw new IllegalArgumentException(
					"ModulusPolys do not have same ModulusGF field");
		}
		if (other.isZero()) {
			return this;
		}
		return addOrSubtract(other.negate());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(
				getDegree() * 8);
		// Terms print from the highest degree down, with zero terms skipped and a coefficient of 1
		// left out except on the constant term.
		for (int i = getDegree(); i >= 0; i--) {
			int j = getCoefficient(i);
			if (j != 0) {
				if (j < 0) {
					builder.append(" - ");
					j = -j;
				} else {
					if (builder.length() > 0) {
						builder.append(" + ");
					}
				}
				if ((i == 0) || (j != 1)) {
					builder.append(j);
				}
				if (i != 0) {
					if (i == 1) {
						builder.append('x');
					} else {
						builder.append("x^");
						builder.append(i);
					}
				}
			}
		}
		return builder.toString();
	}
}
