/*
 * Builds a Reed-Solomon codeword over the integers modulo 929 with a local encoder, then checks
 * that ReedSolomonDecoder reports 0 corrections and leaves a clean word unchanged, and that it
 * reports 4 and restores the word after four symbols are damaged.
 */
package reedsolomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReedSolomonDecoderTest {

	/**
	 * 929 is prime, so arithmetic modulo 929 is a field. Products of two residues stay below 929 *
	 * 929 = 863041, well inside int.
	 */
	private static final int MOD = 929;
	private static final int EC_WORDS = 8;

	@Test
	public void decodeCorrectsErrorsWithinCapacityAndLeavesACleanWordUnchanged() throws Exception {
		int[] word = encode(new int[] { 12, 900, 0, 455, 3, 128, 777, 61, 5, 300 }, EC_WORDS);
		int[] clean = word.clone();

		// The return value is the number of corrected symbols.
		assertEquals(0, new ReedSolomonDecoder().decode(word, EC_WORDS, null));
		assertArrayEquals(clean, word);

		// EC_WORDS check words correct up to EC_WORDS / 2 = 4 errors.
		word[1] = 17;
		// Ten data words plus eight check words make an 18-word codeword. Positions 1, 6, 11 and
		// 17 span data and check words.
		word[6] = (word[6] + 500) % MOD;
		word[11] = 0;
		word[17] = 928 - word[17];
		assertEquals(4, new ReedSolomonDecoder().decode(word, EC_WORDS, null));
		assertArrayEquals(clean, word);
	}

	/**
	 * Appends ecWords check words so that the word, read as a polynomial with its first word as
	 * the highest term, vanishes at 3^1 .. 3^ecWords modulo 929.
	 */
	private static int[] encode(int[] data, int ecWords) {
		// Starts from the polynomial 1 and multiplies by (x - 3^i) for i = 1..ecWords. MOD - root
		// is -root modulo 929.
		int[] generator = { 1 };
		int root = 1;
		for (int i = 1; i <= ecWords; i++) {
			root = root * 3 % MOD;
			int[] next = new int[generator.length + 1];
			for (int j = 0; j < generator.length; j++) {
				next[j] = (next[j] + generator[j]) % MOD;
				next[j + 1] = (next[j + 1] + (MOD - root) * generator[j]) % MOD;
			}
			generator = next;
		}
		// Long division of data * x^ecWords by the generator. The generator's leading coefficient
		// is 1, so the quotient term is just the current leading remainder word, and j starts at
		// 1.
		int[] remainder = new int[data.length + ecWords];
		System.arraycopy(data, 0, remainder, 0, data.length);
		for (int i = 0; i < data.length; i++) {
			int factor = remainder[i];
			for (int j = 1; j <= ecWords; j++) {
				remainder[i + j] = (remainder[i + j] + (MOD - factor) * generator[j]) % MOD;
			}
		}
		int[] word = new int[data.length + ecWords];
		System.arraycopy(data, 0, word, 0, data.length);
		for (int j = data.length; j < word.length; j++) {
			// Negating the remainder makes the whole word divisible by the generator. (MOD - r) %
			// MOD keeps a zero remainder at 0 rather than 929.
			word[j] = (MOD - remainder[j]) % MOD;
		}
		return word;
	}
}
