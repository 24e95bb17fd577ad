/*
 * Base class for installing the websocket proxy into a web server. installProxy drives the steps
 * in a fixed order. It gives a new proxy a key, lets the subclass install the module and extract
 * its files, and then writes config.ini into the key's directory. The proxy's record is saved
 * through WSProxyConfigParser only after all steps succeed.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class ProxyInstaller {

	private static final String IIS_PROXY_MODULE = "CFWebSocketProxy.dll";
	private static final String PROXY_MODULE = "WebSocketProxy.dll";
	private static final String CONFIG_INI = "config.ini";
	final static String JNI_APPCMD_EXE = "ExecuteAppCmd.exe";
	private static final String JNI_EXE_PATH_64 = "IIS/intel-win64/ExecuteAppCmd.exe";
	private static final String JNI_EXE_PATH = "IIS/intel-win/ExecuteAppCmd.exe";
	final static String BIN = "bin"; // For IIS the configuration goes into a bin folder
	final static String DEFAULT_CONNECTION_POOL_SIZE = "10";
	private final static String DEFAULT_PACKET_SIZE = "8192";
	private final static String DEFAULT_MESSAGEQ_SIZE = "50000";
	

	boolean installProxy(WSProxyInfo proxyInfo) throws Exception {

		// A null key marks a proxy that is being installed for the first time; only then is a key
		// generated, and only then is it removed on failure.
		boolean newKey = proxyInfo.getKey() == null;
		if (newKey) {
			generateProxyConfigLocation(proxyInfo);
		}
		try {
			installProxyModule(proxyInfo);
			extractProxy(proxyInfo);
			createConfigurationFile(proxyInfo);
		} catch (Exception e) {
			// A refused or failed install takes back the key it recorded, so no later write records it.
			if (newKey) {
				WSProxyConfigParser.getInstance().removeKey(proxyInfo.getKey());
			}
			// The original exception is rethrown after the rollback, so callers still see why the
			// install failed.
			throw e;
		}

		
		WSProxyConfigParser propEditor = WSProxyConfigParser.getInstance();
		// The install may have changed the proxy (an Apache found to be 32-bit), so its record is renewed.
		propEditor.addElement(proxyInfo, proxyInfo.getKey());
		propEditor.writePropertyFile();

		return true;
	}

	abstract boolean installProxyModule(WSProxyInfo proxyInfo) throws Exception;

	abstract void extractProxy(WSProxyInfo proxyInfo) throws Exception;

	abstract boolean removeProxy(WSProxyInfo proxyInfo) throws Exception;

	private void generateProxyConfigLocation(WSProxyInfo proxyInfo) throws IOException {
		WSProxyConfigParser propEditor = WSProxyConfigParser.getInstance();
		propEditor.updateKey(proxyInfo);
	}

	private static void createConfigurationFile(WSProxyInfo proxyInfo) throws IOException{
		String configPath = ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(), false);
		File f = null;
		// IIS proxies keep config.ini in a bin subfolder of the key directory; every other web
		// server uses the key directory itself.
		if (proxyInfo.getWebServer().equals("IIS")) {
			f = new File(configPath + File.separator + BIN);
		}
		else {
			f = new File(configPath);
		}
		if (!f.exists()) {
			f.mkdirs();
		}

		// Any old config.ini is deleted first, so the file always holds the current settings.
		f = new File(f.getAbsolutePath() + File.separator + CONFIG_INI);
		if (f.exists()) {
			f.delete();
		}

		// If the file cannot be created, the method returns without writing and without an error.
		if (! f.createNewFile()) {
			return;
		}

		PrintWriter out = new PrintWriter(f);

		out.println("Host=" + proxyInfo.getHost());
		out.println("Port=" + proxyInfo.getServerConnectport());
		out.println("ConnectionPoolSize=" + proxyInfo.getConnectionPoolSize());
		// Packet and message queue sizes are always written as 8192 and 50000; only host, port and
		// pool size come from the proxy.
		out.println("PacketSize=" + DEFAULT_PACKET_SIZE);
		out.println("EnableLogging=false");
		out.println("MessageQueueSize=" + DEFAULT_MESSAGEQ_SIZE);
		
		out.flush();
		out.close();

	}
}
