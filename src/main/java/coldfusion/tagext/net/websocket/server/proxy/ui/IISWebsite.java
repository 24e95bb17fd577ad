package coldfusion.tagext.net.websocket.server.proxy.ui;

public class IISWebsite {

	/**
	 * Web server dir value that marks a single proxy configuration covering every IIS site.
	 */
	protected final static String All = "All";		// Property similar to default application pool or default web site on IIS

	private String siteName;
	private String sitePort;

	public IISWebsite(String name, String port) {
		this.siteName = name;
		this.sitePort = port;
	}

	public String getSiteName() {
		return this.siteName;
	}

}
