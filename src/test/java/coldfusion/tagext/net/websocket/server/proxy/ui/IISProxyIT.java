/*
 * Integration tests for the IIS installer, run with os.name set to a Windows name so that the tool
 * takes its Windows paths. IIS_HOME points at a folder seeded from stubs/iis-sample with a sites
 * file and a registry file. The tests read IIS_HOME/apps/<site> to see which proxy folder each
 * site is mapped to. They cover single sites, the site name All that covers every site without its
 * own proxy, and adds that must be refused without leaving a record.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.CONFIG;
import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.assertRefused;
import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.read;
import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IIS proxies added, refused and removed on the stand-in IIS of stubs/ (IIS_HOME and PATH are set by the pom). */
class IISProxyIT {

	/**
	 * Read once when the class loads; if IIS_HOME is unset, Paths.get throws and no test here
	 * runs.
	 */
	private static final Path IIS = Paths.get(System.getenv("IIS_HOME"));
	private final IISProxyInstaller installer = IISProxyInstaller.getInstance();

	@BeforeAll
	static void windows() throws Exception {
		// JDK 17 reads os.name when it first starts a process and refuses a Windows name on Linux.
		Class.forName("java.lang.ProcessImpl");
		// Set for the whole JVM and never restored, so getPlatform reports a Windows folder, e.g.
		// "intel-win64" on a 64-bit JVM.
		System.setProperty("os.name", "Windows 10");
		ProxyUtils.deleteDirectory(CONFIG.toString());
		// Both folders are wiped and the sample files copied in again, so each run starts from the
		// same sites and registry.
		ProxyUtils.deleteDirectory(IIS.toString());
		Files.createDirectories(IIS);
		for (String f : new String[] { "sites", "registry" })
			Files.copy(Paths.get("stubs/iis-sample", f), IIS.resolve(f));
	}

	private WSProxyInfo install(String site, String bitness) throws Exception {
		WSProxyInfo info = new WSProxyInfo(null, "IIS", site, "localhost", "8583", bitness);
		installer.installProxy(info);
		return info;
	}

	private static String app(String site) throws Exception {
		Path app = IIS.resolve("apps").resolve(site);
		// A missing file means the site is mapped to no proxy, and the method returns null.
		return Files.exists(app) ? read(app).trim() : null;
	}

	private static String dir(WSProxyInfo info) {
		return CONFIG.resolve(info.getKey()).toString();
	}

	@Test
	void addOneSiteAndRemoveIt() throws Exception {
		WSProxyInfo shop = install("Shop", "bitness32");
		Path dir = Paths.get(dir(shop));
		for (String f : new String[] { "web.config", "NLog.config", "bin/config.ini", "bin/CFWebSocketProxy.dll", "bin/NLog.dll" })
			assertTrue(Files.exists(dir.resolve(f)), f);
		// bitness32 on a 64-bit platform makes getResourcePath drop the "64", giving
		// IIS/intel-win/.
		assertTrue(read(dir.resolve("bin/CFWebSocketProxy.dll")).contains("IIS/intel-win/"));
		assertEquals(dir.toString(), app("Shop"));
		assertEquals(shop.toString(), records().getProperty(shop.getKey()));

		ProxyTestSupport.remove(installer, shop);
		assertNull(app("Shop"));
		assertFalse(Files.exists(dir));
		assertNull(records().getProperty(shop.getKey()));
	}

	@Test
	void allConfiguresTheOtherSitesAndRemovesFallBack() throws Exception {
		WSProxyInfo site = install("Default Web Site", "bitness64");
		WSProxyInfo all = install("All", "bitness64");
		// All is recorded in configs exactly once, even though it maps several sites.
		assertEquals(1, Collections.frequency(WSProxyConfigurationFrame.configs, all));
		assertEquals(dir(site), app("Default Web Site"));
		// All takes every site that has no proxy of its own.
		assertEquals(dir(all), app("Shop"));
		assertEquals(dir(all), app("Intranet"));

		// A site removed while All is configured falls back to All's proxy.
		ProxyTestSupport.remove(installer, site);
		assertEquals(dir(all), app("Default Web Site"));

		// Removing All installs the remaining site proxies again.
		WSProxyInfo shop = install("Shop", "bitness64");
		assertEquals(dir(shop), app("Shop"));
		ProxyTestSupport.remove(installer, all);
		assertEquals(dir(shop), app("Shop"));
		assertNull(app("Intranet"));
		assertFalse(Files.exists(Paths.get(dir(all))));
		// After All is removed, only the Shop proxy's key is still recorded.
		assertEquals(Arrays.asList(shop.getKey()), new ArrayList<Object>(records().keySet()));
		ProxyTestSupport.remove(installer, shop);
	}

	@Test
	void eachAllTakesOnlyTheSitesWithoutAProxyThen() throws Exception {
		WSProxyInfo shop = install("Shop", "bitness64");
		// An All that was added and then removed must not stop a later All from mapping the free
		// sites.
		ProxyTestSupport.remove(installer, install("All", "bitness64"));
		WSProxyInfo intranet = install("Intranet", "bitness64");
		WSProxyInfo all = install("All", "bitness64");
		// The second All takes only Default Web Site, because Shop and Intranet now have their own
		// proxies.
		assertEquals(dir(all), app("Default Web Site"));
		assertEquals(dir(intranet), app("Intranet"));
		assertEquals(dir(shop), app("Shop"));

		ProxyTestSupport.remove(installer, all);
		WSProxyInfo site = install("Default Web Site", "bitness64");
		// With every sample site holding its own proxy, All has nothing to cover and is refused.
		assertRefused(installer, "IISProxyInstaller.site_configured_error", new WSProxyInfo(null, "IIS", "All", "localhost", "8583"));
		for (WSProxyInfo info : new WSProxyInfo[] { shop, intranet, site })
			ProxyTestSupport.remove(installer, info);
	}

	@Test
	void removingAllKeepsTheOtherServersProxies() throws Exception {
		WSProxyInfo apache = new WSProxyInfo("9", "Apache", "/srv/apache/conf", "localhost", "8581");
		WSProxyConfigurationFrame.configs.add(apache);
		ProxyTestSupport.remove(installer, install("All", "bitness64"));
		// The Apache entry is still in configs after All is removed, so a new Apache proxy at the
		// same directory is still refused.
		assertRefused(ApacheProxyInstaller.getInstance(), "ApacheProxyInstaller.eror_configured",
				new WSProxyInfo(null, "Apache", "/srv/apache/conf", "localhost", "8583"));
		WSProxyConfigurationFrame.configs.remove(apache);
	}

	@Test
	void refusedAddsLeaveNoRecord() throws Exception {
		Path registry = IIS.resolve("registry");
		// Turning WebSockets off in the registry file makes the add fail; the original file is
		// copied back straight after.
		Files.write(registry, Arrays.asList("WebSockets REG_DWORD 0x0"));
		assertRefused(installer, "IISProxyInstaller.enable_options", new WSProxyInfo(null, "IIS", "Shop", "localhost", "8583"));
		Files.copy(Paths.get("stubs/iis-sample/registry"), registry, StandardCopyOption.REPLACE_EXISTING);
		// A site that IIS does not have: the helper fails, and so does the Add.
		assertRefused(installer, "IISProxyInstaller.configured_error", new WSProxyInfo(null, "IIS", "Gone", "localhost", "8583"));

		List<WSProxyInfo> sites = new ArrayList<WSProxyInfo>();
		for (String site : new String[] { "Default Web Site", "Shop", "Intranet" })
			sites.add(install(site, "bitness64"));
		assertRefused(installer, "IISProxyInstaller.site_configured_error", new WSProxyInfo(null, "IIS", "All", "localhost", "8583"));
		// Only the three site proxies are recorded, which relies on the other tests having removed
		// their records.
		assertEquals(3, records().size());
		for (WSProxyInfo site : sites)
			ProxyTestSupport.remove(installer, site);
	}

	@Test
	void readsSiteNamesFromAppcmdLines() throws Exception {
		Path dir = Files.createTempDirectory("iis-sites");
		Files.write(dir.resolve("IISSites"), Arrays.asList(
				"SITE \"Default Web Site\" (id:1,bindings:http/*:80:,state:Started)",
				"SITE Shop (id:2,bindings:http/*:8080:,state:Started)"));
		String tmp = System.getProperty("java.io.tmpdir");
		// readIISSites reads a file named IISSites from java.io.tmpdir, so the property is pointed
		// at the prepared folder and restored in finally.
		System.setProperty("java.io.tmpdir", dir.toString());
		List<String> names = new ArrayList<String>();
		try {
			for (IISWebsite site : IISSiteManager.readIISSites())
				names.add(site.getSiteName());
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		// A quoted name keeps its space; a bare name ends at the first space.
		assertEquals(Arrays.asList("Default Web Site", "Shop"), names);
	}
}
