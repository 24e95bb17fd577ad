/*
 * Holds one proxy's settings as strings plus the Apache version numbers, and derives the folder of
 * bundled modules from the running JVM's os.name and os.arch properties. getPlatform feeds the
 * default bitness, getResourcePath and the list of web servers that the Add dialog offers.
 * toString joins five fields with commas in the order web server, directory, host, port, bitness;
 * the key is not part of it.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.util.Vector;

/**
 * One configured proxy: the web server it is installed in and the server it connects to. Its
 * toString() is the value recorded in wsproxy.properties.
 */
public class WSProxyInfo {

	private String key;
	private String webServer;
	private String webServerDir;
	private String host;
	private String serverConnectport;
	/**
	 * Field initialisers run before any constructor body, so getPlatform is evaluated even when
	 * the six-argument constructor then overrides the value. Example: "linux64" gives "bitness64".
	 * A later change to os.name does not alter it.
	 */
	private String bitness = getPlatform().endsWith("64") ? "bitness64" : "bitness32";
	/**
	 * Both stay 0 until something such as ApacheWSManager sets them from the server's own report.
	 */
	private int wsMajorVersion;
	private int wsMinorVersion;

	public WSProxyInfo() {
	}

	public WSProxyInfo(String key, String webServer, String webServerDir, String host, String port) {
		this.key = key;
		this.webServer = webServer;
		this.webServerDir = webServerDir;
		this.host = host;
		this.serverConnectport = port;
	}

	public WSProxyInfo(String key, String webServer, String webServerDir, String host, String port, String bitness) {
		this(key, webServer, webServerDir, host, port);
		this.bitness = bitness;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getWebServer() {
		return webServer;
	}

	public void setWebserver(String webServer) {
		this.webServer = webServer;
	}

	public String getWebServerDir() {
		return webServerDir;
	}

	public void setWebServerDirectory(String webServerDir) {
		this.webServerDir = webServerDir;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getServerConnectport() {
		return serverConnectport;
	}

	public void setServerConnectport(String port) {
		this.serverConnectport = port;
	}

	public String getBitness() {
		return bitness;
	}

	public void setBitness(String bitness) {
		this.bitness = bitness;
	}

	public int getWSMajorVersion() {
		return wsMajorVersion;
	}

	public void setWSMajorVersion(int version) {
		this.wsMajorVersion = version;
	}

	public int getWSMinorVersion() {
		return wsMinorVersion;
	}

	public void setWSMinorVersion(int version) {
		this.wsMinorVersion = version;
	}

	public String getConnectionPoolSize() {
		// One shared constant for every proxy; the Apache test expects it to appear as 10 in
		// config.ini.
		return ProxyInstaller.DEFAULT_CONNECTION_POOL_SIZE;
	}

	/**
	 * The platform code of the bundled modules, e.g. "intel-win64", "intel-win", "sparc-solaris64"
	 * or "linux64".
	 */
	public String getPlatform() {
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch");
		// Any "64" in the architecture, such as amd64 or aarch64, counts as 64-bit, as does
		// sparcv9. Windows with amd64 gives "intel-win64"; Linux on x86 gives "linux".
		String bits = (arch.indexOf("64") != -1 || arch.equals("sparcv9")) ? "64" : "";
		if (os.startsWith("windows"))
			return "intel-win" + bits;
		if (os.startsWith("sunos") || os.startsWith("solaris"))
			return (arch.startsWith("sparc") ? "sparc-solaris" : "x86-solaris") + bits;
		if (os.startsWith("mac"))
			return "macosx" + bits;
		// Every operating system not matched above falls through to the Linux folders.
		return "linux" + bits;
	}

	/**
	 * The web servers offered in the Add dialog: IIS only on Windows, where it comes first.
	 */
	public Vector<String> getSupportedWebServers() {
		Vector<String> servers = new Vector<String>();
		// The prefix matches both "intel-win" and "intel-win64".
		if (getPlatform().startsWith("intel-win"))
			servers.add("IIS");
		servers.add("Apache");
		return servers;
	}

	public boolean isSupportedWebServer(String code) {
		return getSupportedWebServers().contains(code);
	}

	public String getSelectedWebServer(Object item) {
		// Anything other than the exact string "IIS", including null, maps to "Apache".
		return "IIS".equals(item) ? "IIS" : "Apache";
	}

	/**
	 * Where the bundled modules sit in the jar, e.g. "IIS/intel-win64", or "IIS/intel-win" for a
	 * 32-bit proxy.
	 */
	public String getResourcePath() {
		String platform = getPlatform();
		// Only a 32-bit proxy on a 64-bit platform is changed: the last two characters are
		// dropped, so "intel-win64" becomes "intel-win". A bitness64 proxy on "linux" keeps
		// "linux".
		if ("bitness32".equals(bitness) && platform.endsWith("64"))
			platform = platform.substring(0, platform.length() - 2);
		return webServer + "/" + platform;
	}

	public String getSharedResourcePath() {
		return "shared";
	}

	public String toString() {
		// Null fields print as "null"; e.g. "Apache,/srv/a/conf,localhost,8581,bitness64".
		return webServer + "," + webServerDir + "," + host + "," + serverConnectport + "," + bitness;
	}
}
