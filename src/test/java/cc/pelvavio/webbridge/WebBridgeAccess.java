package cc.pelvavio.webbridge;

/** Test plumbing: points the bridge's proxy at a server that starts after the bridge class. */
public class WebBridgeAccess {

	public static void setBaseUrl(String url) {
		WebBridge.baseUrl = url;
	}
}
