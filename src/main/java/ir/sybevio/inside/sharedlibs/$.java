/*
 * Static helpers used across the app: null-safe emptiness checks, lenient integer parsing, joining
 * and splitting paths on the platform separator, adding a trailing slash to URLs, replacing
 * line-break tags, null-aware comparison of string arrays, and conversion of ASCII digits to
 * Persian digits. The methods keep no state; the only shared data are a compiled pattern and a
 * digit table, and the code only reads them.
 */
package ir.sybevio.inside.sharedlibs;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class $ {

	/**
	 * Matches a br tag opened by <, { or % and closed by >, } or %, with optional spaces and an
	 * optional slash. So <br/>, {br} and % br % all match, and the two delimiters need not be of
	 * the same kind.
	 */
	private static final Pattern newLinePattern = Pattern.compile("[<{%]\\s*br\\s*/?[>}%]");

	public static boolean notEmpty(String string) {
		return string != null && string.length() > 0;
	}

	public static boolean empty(String string) {
		return string == null || string.length() == 0;
	}

	public static boolean notEmpty(HashMap<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	public static boolean notEmpty(List<?> list) {
		return list != null && !list.isEmpty();
	}

	public static boolean empty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean notEmpty(String[] strings) {
		return strings != null && strings.length > 0;
	}

	public static boolean empty(String[] strings) {
		return strings == null || strings.length == 0;
	}

	public static boolean notEmpty(CharSequence string) {
		return string != null && string.length() > 0;
	}

	/**
	 * Returns def whenever parsing fails, including for null input, because Integer.parseInt
	 * throws NumberFormatException on null; for example, "12x" with def 0 gives 0.
	 */
	public static Integer parseInt(String string, Integer def) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static String replaceBR(String s) {
		if (notEmpty(s)) {
			return newLinePattern.matcher(s).replaceAll("\n");
		}
		return s;
	}

	public static String join(String a, String b) {
		// Adds a separator only when neither side already has one. With '/' as the separator,
		// join("a", "b") gives "a/b" and join("a/", "/b") gives "a//b". Both arguments must be
		// non-null.
		boolean aLastChar = (a.length() > 0 && a.charAt(a.length() - 1) == File.separatorChar);
		boolean bFirstChar = (b.length() > 0 && b.charAt(0) == File.separatorChar);

		if (aLastChar || bFirstChar)
			return a + b;

		return a + File.separatorChar + b;
	}

	public static class Arrays {
		public static boolean equals(String[] a, String[] a2) {
			if (a == a2)
				return true;
			if (a == null || a2 == null)
				return false;

			int length = a.length;
			if (a2.length != length)
				return false;

			for (int i = 0; i < length; i++) {
				String e1 = a[i];
				String e2 = a2[i];

				if (!(e1 == null ? e2 == null : e1.equals(e2)))
					return false;
			}

			return true;
		}

		public static boolean notEquals(String[] a, String[] a2) {
			return !equals(a, a2);
		}
	}

	public static class Files {
		public static String trailWithSeparator(String path) {
			if (!path.endsWith(File.separator)) {
				return path + File.separator;
			}
			return path;
		}
	}

	public static class Urls {
		public static String trailWithSlash(String url) {
			if (url != null && !url.endsWith("/")) {
				return url + "/";
			}
			return url;
		}

		public static String replaceFileToUrl(String file) {
			return file != null ? file.replace(File.separatorChar, '/') : null;
		}
	}

	public static String getPath(String file) {
		// Keeps the trailing separator, so "x/y.txt" gives "x/" here and "y.txt" from getFilePart.
		// A name with no separator gives "" here and the whole name there.
		int index = file.lastIndexOf(File.separatorChar);
		if (index < 0)
			return "";
		return file.substring(0, index + 1);
	}

	public static String getFilePart(String file) {
		int index = file.lastIndexOf(File.separatorChar);
		if (index >= 0)
			return file.substring(index + 1);
		return file;
	}

	/**
	 * Indexed by c - '0', so '0' maps to slot 0 and '9' to slot 9.
	 */
	final static char[] persianNumbers = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

	public static String persianNumber(int n) {
		return persianNumber(String.valueOf(n));
	}

	public static String persianNumber(String s) {
		if (s == null)
			return null;

		int length = s.length();
		boolean changed = false;
		char[] buf = null;

		// The string is copied into a buffer only when the first digit is found, so input with no
		// digits returns the same instance. Only '0' to '9' are mapped, so the minus sign of a
		// negative int is left as it is.
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				if (!changed) {
					buf = s.toCharArray();
					changed = true;
				}
				buf[i] = persianNumbers[c - '0'];
			}
		}

		if (changed)
			s = new String(buf);

		return s;
	}
}
