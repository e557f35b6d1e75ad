package jp.obtarel.shellappclient;

/**
 * Base of the per-build configuration (jp.obtarel.shellappclient.local.Config). The white list is
 * read through this class, so it is kept here and filled by the subclass's static initializer.
 */
public abstract class AbstractConfig {

	// Hosts whose pages may load in the WebView. An entry ".d" matches any host ending with ".d";
	// an entry "d" matches "d" and its subdomains. Null blocks every load.
	protected static String[] whiteList = null;

	/**
	 * Returns the shared array itself. It stays null until Config's static initializer has run,
	 * and calling this method does not run it.
	 */
	public static String[] getWhiteList() {
		return whiteList;
	}
}
