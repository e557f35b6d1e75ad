package jp.obtarel.shellappclient;

public class Utils {
	public static String stripExtensionFromFileName(String s) {
		if (s == null) return s;
		// Only the text after the last dot is removed. For example, "a.b.txt" gives "a.b", while
		// ".rc" and "a." come back unchanged.
		String[] t = s.split("\\.");
		if (t.length > 1) {
			int l = t[t.length-1].length()+1;
			return l < s.length() ? s.substring(0, s.length()-l) : s;
		} else {
			return s;
		}
	}
}
