/*
 * Builds the list of IIS sites for the proxy configuration UI and checks them against the proxies
 * already configured. The static block extracts the ExecuteAppCmd.exe helper once, when the class
 * loads. getWebSites runs that helper with "-list" and then has readIISSites parse each line of
 * the IISSites file in the temp directory into a site name and binding. The result is cached in
 * iisWebSites. The other methods compare site names, or the special "All" entry, with
 * WSProxyConfigurationFrame.configs.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads IIS sites and port information using appcmd
 * 
 */
public class IISSiteManager {

	/**
	 * Cached result of the first successful getWebSites call; once set, the command is not run
	 * again for the life of the class.
	 */
	static ArrayList<IISWebsite> iisWebSites;
	static String appCmdPath;
	
	static{
		try {
			// If extraction fails, a message is printed and appCmdPath stays null, so a later
			// getWebSites call starts a command with a null path.
			appCmdPath = ProxyUtils.extractExe();
		} catch (IOException e) {
			System.out.println(WSProxyConfigurationFrame.message_bundle.getString("IISSiteManager.error_extract")); //$NON-NLS-1$
		}
	}
	
	public static ArrayList<IISWebsite> getWebSites() throws Exception {

		if (null != iisWebSites) {
			return iisWebSites;
		}

		Runtime r = Runtime.getRuntime();
		String[] cmd = { appCmdPath, "-list" };

		try {
			Process p = r.exec(cmd);

			// Blocks until the helper exits; only exit code 0 leads on to reading the sites file.
			int ret = p.waitFor();
			if (ret != 0) {
				System.out.println(WSProxyConfigurationFrame.message_bundle.getString("IISSiteManager.site_list_error")); //$NON-NLS-1$
				return null;
			}
			iisWebSites = readIISSites();
			if (null == iisWebSites) {
				return null;
			}
			return iisWebSites;
		} catch (IOException e) {
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("IISSiteManager.site_list_error")); //$NON-NLS-1$
		} catch (InterruptedException e) {
			// An interrupted wait gives null, not an exception, and leaves the cache unset so the
			// next call retries.
			return null;
		}
	}

	static ArrayList<IISWebsite> readIISSites() {

		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath + File.separator + "IISSites";
		File file = new File(iisFilePath);

		// These values are declared outside the line loop, so a line that lacks a name or a
		// binding keeps the previous line's value.
		String name = null;
		String no = null;
		String portNo = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		ArrayList<IISWebsite> webSites = new ArrayList<IISWebsite>();

		try {
			fis = new FileInputStream(file);
			// Here BufferedInputStream is added for fast reading.
			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			// Reads until no bytes remain; a missing file skips the loop through
			// FileNotFoundException and gives an empty list.
			while (dis.available() != 0) {
				String line = dis.readLine();

				if (null == line) {
					continue;
				}

				//... Create matcher object.
				int len = line.length();
				String s;
				Matcher m = Pattern.compile
				("((\"[^\"]+?\")|('[^']+?')|([^\\s]+?))\\s++") //$NON-NLS-1$
				.matcher(line);

				// Walks the line token by token: after a match, i jumps to the end of the token
				// and its trailing whitespace. For SITE "Default Web Site" (id:1,...), the token
				// at index 5 is "Default Web Site" with its quotes stripped, and it becomes the
				// name.
				for (int i = 0; i < len; i++) {
					m.region(i, len);
					if (m.lookingAt()) {
						//group 1 includes the double quote
						s = m.group(1);
						if ((s.startsWith("\"") && s.endsWith("\"")) ||
								(s.startsWith("'") && s.endsWith("'"))) {
							s = s.substring(1,s.length()-1);
						}
						// Only a token that starts exactly at character 5 is taken as the name.
						if (i == 5) {
							name = s;
						}
						i +=  m.group(0).length() - 1;
					}
				}

				// Parse the "(id:..,bindings:..)" part of the line
				int loc = line.indexOf("(");
				// With no "(" the index is -1, so the whole line is searched.
				s = line.substring(loc + 1);
				if (s != null) {
					int loc1 = s.indexOf("id:");
					if (loc1 != -1) {
						String[] items = s.split(",");
						if (items == null || items.length == 0) {
							continue;
						}
						for (int j = 0; j < items.length; j++) {
							String tmp = items[j];
							if (tmp != null && tmp.indexOf("id:") != -1) {
								no = tmp.substring(3);
							} else if (tmp != null
									&& tmp.indexOf("bindings:") != -1) {
								portNo = tmp.substring(tmp.indexOf(":") + 1);
							}
						}
					}
				}
				IISWebsite site = new IISWebsite(name, portNo);
				webSites.add(site);
			}
			dis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return webSites;
	}

	/**
	 * Checks whether the ISSite file in the temp directory mentions the "jakarta" virtual directory
	 *
	 */
	public static boolean isSiteConfigured() {

		String tmpFilePath = System.getProperty("java.io.tmpdir");
		// Reads a different file, ISSite, from the IISSites file used by readIISSites. A missing
		// or unreadable file gives false.
		String iisFilePath = tmpFilePath + File.separator + "ISSite";
		String virdir = "jakarta";
		File tmpfile = new File(iisFilePath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(tmpfile));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.contains(virdir)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				//ignore
			}
		}
	}

	/**
	 * True when any configured proxy's web server directory is exactly "All".
	 */
	public static boolean isAllSiteConfigured() {

		for (int j = 0; j < WSProxyConfigurationFrame.configs.size(); j++) {
			if (WSProxyConfigurationFrame.configs.get(j).getWebServerDir().equals(IISWebsite.All)) {
				return true;
			}
		}
		return false;
	}

	/** 
	 * Returns unconfigured IIS sites
	 */
	public static ArrayList<IISWebsite> getUnConfiguredSites() {
		// The list is worked out afresh at each call, as the configured proxies change. A failed
		// or null lookup gives an empty list.
		ArrayList<IISWebsite> unconfiguredList = new ArrayList<IISWebsite>();

		ArrayList<IISWebsite> iisWebSites;
		try {
			iisWebSites = getWebSites();
		} catch (Exception e) {

			return unconfiguredList;
		}

		if (null == iisWebSites) {

			return unconfiguredList;
		}

		// Keeps each IIS site whose name matches no configured proxy's web server directory,
		// compared by exact equals.
		for (int i = 0; i < iisWebSites.size(); i++) {
			boolean found = false;

			ArrayList<WSProxyInfo> configured = WSProxyConfigurationFrame.configs;
			for (int j = 0; j < configured.size(); j++) {
				if (configured.get(j).getWebServerDir().equals(iisWebSites.get(i).getSiteName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				unconfiguredList.add(iisWebSites.get(i));
			}
		}

		return unconfiguredList;
	}

	public static void main(String[] args) {

		// Parses only the existing temp file; no command is run.
		readIISSites();
	}

	/**
	 * Returns the first configured proxy for "All", or null when there is none.
	 */
	public static WSProxyInfo getAllSiteConfiguration() {
		for (int j = 0; j < WSProxyConfigurationFrame.configs.size(); j++) {
			if (WSProxyConfigurationFrame.configs.get(j).getWebServerDir().equals(IISWebsite.All)) {
				return WSProxyConfigurationFrame.configs.get(j);
			}
		}
		return null;
	}
}
