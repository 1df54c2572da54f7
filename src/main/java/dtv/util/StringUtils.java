package dtv.util;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}


	/**
	 * @return true when the string is null or has no characters
	 */
	public static boolean isEmpty(String argString) {
		return argString == null || argString.isEmpty();
	}


	/**
	 * Replaces, in place, every occurrence of one text in the buffer with another.
	 */
	public static void replaceAll(StringBuffer argBuffer, String argFind, String argReplacement) {
		for (int i = argBuffer.indexOf(argFind); i >= 0; i = argBuffer.indexOf(argFind, i + argReplacement.length())) {
			argBuffer.replace(i, i + argFind.length(), argReplacement);
		}
	}

}
