package boa.functions;

import java.util.regex.Pattern;

public class BoaStringIntrinsics {
	public static String lowerCase(final String s) {
		// Uses the default locale's case rules.
		return s.toLowerCase();
	}

	/** Whether regex is found anywhere in s. */
	public static boolean match(final String regex, final String s) {
		// Compiled on every call; an invalid regex throws PatternSyntaxException.
		return Pattern.compile(regex).matcher(s).find();
	}

	/** The position of needle in haystack, or -1 when it is absent. */
	public static long indexOf(final String needle, final String haystack) {
		// Needle comes first here, the reverse of String.indexOf's receiver.
		return haystack.indexOf(needle);
	}
}
