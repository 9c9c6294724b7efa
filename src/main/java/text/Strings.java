/*
 * Exposes string helpers as static methods that pass every argument unchanged to StringOperations,
 * NumberConversions or JvmStrings and return the result, adding no logic of their own. The class
 * is abstract and extends StringsBase, so it is used through its static members and is not
 * instantiated.
 */
package text;

public abstract class Strings extends StringsBase {
	public static String replace(String text, String oldValue,
			String newValue, int maxCount, Object start) {
		return StringOperations.replace(text, oldValue, newValue, maxCount, start);
	}

	public static CharSequence trim(CharSequence sequence) {
		return StringOperations.trim(sequence);
	}

	public static Long toLongOrNull(String text) {
		return NumberConversions.toLongOrNull(text);
	}

	public static String replaceIgnoreCase(String text, String oldValue,
			String newValue, boolean ignoreCase, int maxCount, Object nv) {
		// Unlike the other replace methods, this one forwards to JvmStrings and takes an explicit
		// ignoreCase flag.
		return JvmStrings.replaceIgnoreCase(text, oldValue, newValue, ignoreCase, maxCount, nv);
	}

	public static boolean startsWith(String text, String oldValue,
			boolean ignoreCase, int maxCount, Object nv) {
		return JvmStrings.startsWith(text, oldValue, ignoreCase, maxCount, nv);
	}

	public static String replaceFirst(String text, String oldValue, String newValue, int maxCount, Object nv) {
		return StringOperations.replaceFirst(text, oldValue, newValue, maxCount, nv);
	}

	public static String replaceChar(String text, char oldValue,
			String newValue, int maxCount, Object start) {
		return StringOperations.replaceChar(text, oldValue, newValue, maxCount, start);
	}
	
	public static String replaceCharIgnoreCase(String text, char oldValue,
			String newValue, int maxCount, Object start) {
		return StringOperations.replaceCharIgnoreCase(text, oldValue, newValue, maxCount, start);
	}
}
