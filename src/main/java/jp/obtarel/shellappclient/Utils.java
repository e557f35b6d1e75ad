/*
 * Removes the last dot-separated suffix, so "a.b.png" gives "a.b". Null, names without a dot and
 * names like ".rc" come back unchanged.
 */
package jp.obtarel.shellappclient;

public class Utils {
	public static String stripExtensionFromFileName(String fileName) {
		if (fileName == null) return fileName;
		String[] parts = fileName.split("\\.");
		if (parts.length > 1) {
			int suffixLength = parts[parts.length-1].length()+1;
			return suffixLength < fileName.length() ? fileName.substring(0, fileName.length()-suffixLength) : fileName;
		} else {
			return fileName;
		}
	}
}
