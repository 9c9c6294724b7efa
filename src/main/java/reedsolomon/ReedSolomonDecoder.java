/*
 * Corrects a received codeword in place using Reed-Solomon syndromes over GaloisField.DEFAULT.
 * decode computes the syndromes, then runs the extended Euclidean algorithm on x^numECCodewords
 * and the syndrome polynomial to get the error locator sigma and the evaluator omega. The roots of
 * sigma place the errors, and the formal derivative of sigma sizes them. Each error is subtracted
 * from its codeword and the number of corrections is returned; an inconsistent locator raises
 * ChecksumException.
 */
package reedsolomon;

import com.google.zxing.ChecksumException;

public final class ReedSolomonDecoder {
	private final GaloisField field = GaloisField.DEFAULT;

	/**
	 * Tries every non-zero field element as a root of the locator, and each root's inverse is an
	 * error location. Throws ChecksumException unless exactly degree-many roots are found.
	 */
	private int[] findErrorLocations(GfPoly poly)
			throws ChecksumException {
		int i = poly.getDegree();
		int[] result = new int[i];
		int k = 0;
		int j = 1;
		// The loop stops as soon as degree-many roots are found, so the remaining elements are not
		// tested.
		while ((j < this.field.size()) && (k < i)) {
			if (poly.evaluateAt(j) == 0) {
				result[k] = this.field.inverse(j);
				k++;
			}
			j++;
		}
		if (k != i) {
			throw ChecksumException.getChecksumInstance();
		}
		return result;
	}

	private int[] findErrorMagnitudes(GfPoly poly1,
			GfPoly poly2, int[] errorLocations) {
		int j = poly2.getDegree();
		// A constant locator has no roots, so there is nothing to size.
		if (j < 1) {
			return new int[0];
		}
		int[] values = new int[j];
		for (int i = 1; i <= j; i++) {
			// Builds the formal derivative highest first: degree i of sigma adds i times its
			// coefficient at degree i - 1, so for degree 2, values[0] = 2*c2 and values[1] = c1.
			values[j - i] = this.field.multiply(i,
					poly2.getCoefficient(i));
		}
		GfPoly formalDerivative = new GfPoly(
				this.field, values);
		j = errorLocations.length;
		values = new int[j];
		for (int i = 0; i < j; i++) {
			// Each magnitude is -omega(Xinv) / sigma'(Xinv), where Xinv is the inverse of the
			// error location X.
			int k = this.field.inverse(errorLocations[i]);
			int m = this.field.subtract(0, poly1.evaluateAt(k));
			k = this.field.inverse(formalDerivative.evaluateAt(k));
			values[i] = this.field.multiply(m, k);
		}
		return values;
	}

	private GfPoly[] runEuclideanAlgorithm(
			GfPoly a, GfPoly b, int R)
			throws ChecksumException {
		if (a.getDegree() < b.getDegree()) {
			GfPoly temp = a;
			a = b;
			b = temp;
		}
		GfPoly tLast = this.field.zero();
		GfPoly t = this.field.one();
		while (true) {
			// a becomes the last remainder, b the polynomial to reduce by it
			GfPoly temp = b;
			b = a;
			a = temp;
			GfPoly tLastLast = tLast;
			tLast = t;
			// Stops once the newest remainder's degree is below R / 2; with R = 4 that means
			// degree 1 or less. A zero remainder reached before that means the syndrome cannot be
			// resolved.
			if (a.getDegree() < R / 2) {
				break;
			}
			if (a.isZero()) {
				throw ChecksumException.getChecksumInstance();
			}
			GfPoly quotient = this.field.zero();
			int leadingTerm = a.getCoefficient(a.getDegree());
			int leadingTermInverse = this.field.inverse(leadingTerm);
			int degreeDiff;
			int scale;
			for (; (b.getDegree() >= a.getDegree()) && (!b.isZero());
					b = b.subtract(a.multiplyByMonomial(degreeDiff, scale))) {
				degreeDiff = b.getDegree() - a.getDegree();
				scale = this.field.multiply(
						b.getCoefficient(b.getDegree()), leadingTermInverse);
				quotient = quotient
						.addOrSubtract(this.field.buildMonomial(degreeDiff, scale));
			}
			// t tracks the Bezout coefficient of the syndrome, t = -(quotient*tLast - tLastLast),
			// and the final one becomes sigma.
			t = quotient.multiply(tLast)
					.subtract(tLastLast).negate();
		}
		// R is reused to hold sigma's constant term; dividing both results by it makes sigma(0) =
		// 1.
		R = tLast.getCoefficient(0);
		if (R == 0) {
			throw ChecksumException.getChecksumInstance();
		}
		R = this.field.inverse(R);
		return new GfPoly[] { tLast.scale(R),
				a.scale(R) };
	}

	public int decode(int[] received, int numECCodewords,
			int[] erasures)
			throws ChecksumException {
		GaloisField field = this.field;
		GfPoly poly = new GfPoly(
				field, received);
		int[] syndromeCoefficients = new int[numECCodewords];
		int error = 0;
		for (int i = numECCodewords; i > 0; i--) {
			int k = poly
					.evaluateAt(this.field.exp(i));
			// Syndrome i is stored at index numECCodewords - i, so with 3 codewords the array is
			// {S3, S2, S1} and S1 is the constant term.
			syndromeCoefficients[(numECCodewords - i)] = k;
			if (k != 0)
				error = 1;
		}
		// All syndromes zero means the word is already valid, so 0 corrections are made.
		if (error == 0)
			return 0;
		GfPoly knownErrors = this.field.one();
		if (erasures != null) {
			for (int erasure : erasures) {
				int k = this.field.exp(received.length - 1
						- erasure);
				int[] term = new int[2];
				term[0] = field.subtract(0, k);
				term[1] = 1;
				knownErrors = knownErrors
						.multiply(new GfPoly(field, term));
			}
		}
		GfPoly syndrome = new GfPoly(field, syndromeCoefficients);
		GfPoly[] sigmaOmega = runEuclideanAlgorithm(
				this.field.buildMonomial(numECCodewords, 1),
				syndrome, numECCodewords);
		GfPoly sigma = sigmaOmega[0];
		GfPoly omega = sigmaOmega[1];
		int[] errorLocations = findErrorLocations(sigma);
		int[] errorMagnitudes = findErrorMagnitudes(omega,
				sigma, errorLocations);
		int index = 0;
		while (index < errorLocations.length) {
			// The log of a location is the power of its error term; it is counted from the end
			// because received is highest degree first, and positions that fall outside the array
			// fail.
			int i = received.length - 1
					- this.field.log(errorLocations[index]);
			if (i < 0) {
				throw ChecksumException.getChecksumInstance();
			}
			received[i] = this.field.subtract(received[i],
					errorMagnitudes[index]);
			index++;
		}
		return errorLocations.length;
	}
}
