/*
 * Runs the Apache installer against scratch server roots under target/apache-it. Each root has an
 * httpd.conf and a shell script bin/httpd that appends its arguments to a calls file and prints
 * version, architecture and MPM lines. The tests check the files written into the data folder, the
 * Include line appended to httpd.conf and the properties record. They also check that Remove
 * restores httpd.conf and the record. The data folder is wiped once before all tests, and the
 * tests share it and the static configs list, so their records build up across tests.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.CONFIG;
import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.assertRefused;
import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.read;
import static coldfusion.tagext.net.websocket.server.proxy.ui.ProxyTestSupport.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApacheProxyIT {

	private final ApacheProxyInstaller installer = ApacheProxyInstaller.getInstance();

	@BeforeAll
	static void clean() {
		// Runs once, not before each test, so the record keys keep counting up through the class.
		ProxyUtils.deleteDirectory(CONFIG.toString());
	}

	/** A stand-in server root: conf/httpd.conf, and bin/httpd answering -V and logging its calls. Returns the conf dir. */
	private static String serverRoot(String name, String version, String architecture, String mpm) throws Exception {
		// Absolute, so paths written into the config files compare exactly with the paths the
		// tests build.
		Path root = Paths.get("target/apache-it", name).toAbsolutePath();
		Files.createDirectories(root.resolve("bin"));
		Files.createDirectories(root.resolve("conf"));
		// The existing Include of another folder must survive: after removal the file, minus blank
		// lines, has to equal this content.
		Files.write(root.resolve("conf/httpd.conf"), Arrays.asList("ServerRoot \"" + root + "\"", "Listen 80",
				"Include \"/other/proxy/mod_wsproxy.conf\""));
		Path httpd = root.resolve("bin/httpd");
		// The logged arguments let the failed-remove test check the stop and start calls; the
		// echoed lines are what ApacheWSManager parses, e.g. "2.2.31" gives major 2, minor 2.
		Files.write(httpd, Arrays.asList("#!/bin/sh", "echo \"$@\" >> " + root.resolve("calls"), "echo 'Server version: Apache/" + version + " (Unix)'",
				"echo 'Architecture:   " + architecture + "'", "echo 'Server MPM:     " + mpm + "'"));
		// Without the execute bit the process cannot start; the "#!/bin/sh" line ties these tests
		// to a Unix shell.
		httpd.toFile().setExecutable(true);
		return root.resolve("conf").toString();
	}

	private static WSProxyInfo proxy(String conf) {
		// The key is null here; installProxy assigns it, which is why the tests read getKey only
		// after installing.
		return new WSProxyInfo(null, "Apache", conf, "localhost", "8583");
	}

	@Test
	void addWritesTheProxyAndRemoveUndoesIt() throws Exception {
		String conf = serverRoot("good", "2.4.58", "64-bit", "event");
		Path httpdConf = Paths.get(conf, "httpd.conf");
		List<String> before = Files.readAllLines(httpdConf);
		WSProxyInfo info = proxy(conf);

		assertTrue(installer.installProxy(info));
		Path dir = CONFIG.resolve(info.getKey());
		String modConf = read(dir.resolve("mod_wsproxy.conf"));
		assertTrue(modConf.contains("LoadModule websocket_module \"" + dir.resolve("mod_websocket.so") + "\""), modConf);
		assertTrue(modConf.contains("WebSocketHandler \"" + dir.resolve("mod_wsproxy.so") + "\" proxy_init"), modConf);
		// The module is read as text and must name the folder Apache/linux64/2.4/, so this
		// assertion assumes a 64-bit Linux JVM.
		assertTrue(read(dir.resolve("mod_wsproxy.so")).contains("Apache/linux64/2.4/"));
		assertTrue(read(dir.resolve("mod_websocket.so")).contains("Apache/linux64/2.4/"));
		assertEquals(Arrays.asList("Host=localhost", "Port=8583", "ConnectionPoolSize=10", "PacketSize=8192",
				"EnableLogging=false", "MessageQueueSize=50000"), Files.readAllLines(dir.resolve("config.ini")));
		List<String> lines = Files.readAllLines(httpdConf);
		// The new Include has to be the last line and has to quote the absolute path.
		assertEquals("Include \"" + dir.resolve("mod_wsproxy.conf") + "\"", lines.get(lines.size() - 1));
		assertEquals(info.toString(), records().getProperty(info.getKey()));

		ProxyTestSupport.remove(installer, info);
		assertFalse(Files.exists(dir));
		List<String> after = new ArrayList<String>(Files.readAllLines(httpdConf));
		// Removal may leave empty lines behind, so these are dropped before comparing.
		after.removeAll(Collections.singleton(""));
		assertEquals(before, after);
		assertNull(records().getProperty(info.getKey()));
	}

	@Test
	void aFailedRemoveStartsApacheAgain() throws Exception {
		// Building the frame needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		String conf = serverRoot("down", "2.4.58", "64-bit", "event");
		WSProxyInfo info = proxy(conf);
		installer.installProxy(info);
		// With httpd.conf gone, removal fails after the server has been stopped; the last two
		// logged calls must then be a stop and a start.
		Files.delete(Paths.get(conf, "httpd.conf"));
		WSProxyConfigurationFrame.dialog = new WSProxyConfigurationFrame();
		try {
			assertThrows(Exception.class, () -> installer.removeProxy(info));
		} finally {
			WSProxyConfigurationFrame.dialog.dispose();
			WSProxyConfigurationFrame.dialog = null;
		}
		// The calls file sits in the server root, which is the conf directory's sibling.
		List<String> calls = Files.readAllLines(Paths.get(conf).resolveSibling("calls"));
		assertEquals(Arrays.asList("-k stop", "-k start"), calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	void aToolInAFolderWithASpaceKeepsItsDataBesideItsJar() throws Exception {
		// The folder name contains a space; the data folder is expected at target/with
		// space/config, two levels above the jar's lib folder.
		Path jar = Paths.get("target/with space/runtime/lib/wsproxyconfig.jar").toAbsolutePath();
		ProxyUtils.deleteDirectory(Paths.get("target/with space/config").toString());
		Files.createDirectories(jar.getParent());
		Files.copy(Paths.get("target/dist/runtime/lib/wsproxyconfig.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
		String conf = serverRoot("spaced", "2.4.58", "64-bit", "event");
		// The program as loaded from that jar alone, with its own statics
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			Class<?> info = loader.loadClass(WSProxyInfo.class.getName());
			Object proxy = info.getConstructor(String.class, String.class, String.class, String.class, String.class)
					.newInstance(null, "Apache", conf, "localhost", "8583");
			// The parameter type is the WSProxyInfo class loaded from the jar, not this test's
			// class of the same name, which is why everything is looked up through the loader.
			Method install = loader.loadClass(ProxyInstaller.class.getName()).getDeclaredMethod("installProxy", info);
			install.setAccessible(true);
			install.invoke(loader.loadClass(ApacheProxyInstaller.class.getName()).getMethod("getInstance").invoke(null), proxy);
		}
		// Key 1, because the data folder was just emptied and this is its first proxy.
		Path dir = Paths.get("target/with space/config/wsproxy/1").toAbsolutePath();
		assertTrue(read(dir.resolve("mod_wsproxy.so")).contains("Apache/linux64/2.4/"));
		List<String> lines = Files.readAllLines(Paths.get(conf, "httpd.conf"));
		assertEquals("Include \"" + dir.resolve("mod_wsproxy.conf") + "\"", lines.get(lines.size() - 1));
	}

	@Test
	void refusedAddsLeaveNoRecord() throws Exception {
		String conf = serverRoot("taken", "2.4.58", "64-bit", "event");
		Set<Object> keysBefore = records().keySet();
		// A recorded proxy with the same directory but a different port is enough to refuse the
		// add.
		WSProxyConfigurationFrame.configs.add(new WSProxyInfo("9", "Apache", conf, "localhost", "8581"));
		assertRefused(installer, "ApacheProxyInstaller.eror_configured", proxy(conf));
		WSProxyConfigurationFrame.configs.clear();
		// An existing directory with no httpd.conf in it, and then an empty path, are both refused
		// as invalid.
		String noConf = Files.createDirectories(Paths.get("target/apache-it/empty/conf")).toAbsolutePath().toString();
		assertRefused(installer, "ApacheProxyInstaller.invalid_conf_dir", proxy(noConf));
		assertRefused(installer, "ApacheProxyInstaller.invalid_conf_dir", proxy(""));
		// The prefork MPM is refused.
		assertRefused(installer, "ApacheProxyInstaller.worker_mpm", proxy(serverRoot("prefork", "2.4.58", "64-bit", "prefork")));

		WSProxyInfo good = proxy(conf);
		installer.installProxy(good);
		Set<Object> added = records().keySet();
		added.removeAll(keysBefore);
		// Only the one successful add left a key behind.
		assertEquals(Collections.singleton(good.getKey()), added);
	}

	@Test
	void a32BitApacheGetsTheModulesOfItsOwnFolder() throws Exception {
		// The server reports 32-bit, so the modules must come from Apache/linux/2.4/ even on a
		// 64-bit JVM.
		WSProxyInfo info = proxy(serverRoot("x86", "2.4.58", "32-bit", "event"));
		assertTrue(installer.installProxy(info));
		Path dir = CONFIG.resolve(info.getKey());
		assertTrue(read(dir.resolve("mod_wsproxy.so")).contains("Apache/linux/2.4/"));
		assertTrue(read(dir.resolve("mod_websocket.so")).contains("Apache/linux/2.4/"));
		assertTrue(Files.exists(dir.resolve("config.ini")));
		// The record must equal info.toString() after install, so whatever the installer changes
		// on the proxy is also what it records.
		assertEquals(info.toString(), records().getProperty(info.getKey()));

		// The record matches the proxy, so Remove in the same run drops it.
		ProxyTestSupport.remove(installer, info);
		assertNull(records().getProperty(info.getKey()));
	}

	@Test
	void aFailedExtractionLeavesNoRecord() throws Exception {
		WSProxyInfo info = proxy(serverRoot("mac", "2.4.58", "64-bit", "event"));
		// JDK 17 reads os.name when it first starts a process and refuses a foreign name.
		Class.forName("java.lang.ProcessImpl");
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X"); // a platform the jar carries no modules for
		try {
			assertThrows(FileNotFoundException.class, () -> installer.installProxy(info));
		} finally {
			// Restored in finally so later tests see the real operating system again.
			System.setProperty("os.name", os);
		}
		// Writing the parser's state to disk and then finding no record shows that none was kept
		// in memory either.
		WSProxyConfigParser.getInstance().writePropertyFile();
		assertNull(records().getProperty(info.getKey()));
	}

	@Test
	void managerReadsVersionArchitectureAndMpmFromDashV() throws Exception {
		// "Worker" is given capitalised; getMPMType must return it in lower case.
		WSProxyInfo info = proxy(serverRoot("old", "2.2.31", "32-bit", "Worker"));
		ApacheWSManager manager = new ApacheWSManager(info);
		assertEquals(2, info.getWSMajorVersion());
		assertEquals(2, info.getWSMinorVersion());
		assertEquals("32", manager.getApacheArchitecture());
		assertEquals("worker", manager.getMPMType());

		// Modules for Apache before 2.4 come from the platform folder itself.
		info.setKey("old");
		installer.extractProxy(info);
		assertTrue(read(CONFIG.resolve("old/mod_wsproxy.so")).contains("Apache/linux64/."));
	}
}
