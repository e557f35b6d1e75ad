package jp.obtarel.shellappclient.local;

import com.ralnevan.android.Ralnevan;

import jp.obtarel.shellappclient.AbstractConfig;

/**
 * Build configuration: the SANDBOX platform server.
 */
public class Config extends AbstractConfig {

	static {
		// The hosts the pages come from: the platform's web container and the game server.
		whiteList = new String[] {
				"sb-sp.platform.example",
				"sb-game.platform.example"
		};
	}

	/**
	 * Region, server mode, keys and hosts all point at the sandbox.
	 */
	public static Ralnevan.Region getRegion() {
		return Ralnevan.Region.JP;
	}

	public static Ralnevan.ServerMode getServerMode() {
		return Ralnevan.ServerMode.SANDBOX;
	}

	public static String getConsumerKey() {
		return "sb-shellapp-consumer";
	}

	public static String getConsumerSecret() {
		return "sb-shellapp-secret";
	}

	public static String getAppId() {
		return "12000001";
	}

	// Game entry page; buttons append "?url=..." to it, so it carries no query.
	public static String getEndpointURL() {
		return "https://sb-game.platform.example/game/index.html";
	}

	public static String getDomainContainer() {
		// This host is also in the white list and must stay in step with it.
		return "https://sb-sp.platform.example";
	}

	public static String getSameOriginDomainForGadgetServer() {
		return "https://sb-game.platform.example";
	}

	public static String getCookieSecret() {
		return "sb-shellapp-cookie-secret";
	}

	// "prod_service" uses the buttons' href; any other type prefers hrefSandbox.
	public static String getServerType() {
		// Not "prod_service", so the buttons prefer hrefSandbox.
		return "prod_sandbox";
	}
}
