/*
 * Shared helpers for the integration tests: the tool's data folder beside the packaged jar, a
 * reader for its properties record, a removal that does what the main window's Remove does, and a
 * check that an add is refused with a given message.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** What the tests share: the tool's data folder beside the packaged jar, and its record. */
final class ProxyTestSupport {

	/**
	 * Resolved against the working directory.
	 */
	static final Path CONFIG = Paths.get("target/dist/config/wsproxy").toAbsolutePath();

	static Properties records() throws IOException {
		Properties p = new Properties();
		Path file = CONFIG.resolve("wsproxy.properties");
		// A missing file gives empty Properties, so every lookup returns null.
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				p.load(in);
			}
		}
		return p;
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), "UTF-8");
	}

	/** What the main window's Remove does. */
	static void remove(ProxyInstaller installer, WSProxyInfo info) throws Exception {
		// Same order as the window: installer first, then the record; the window's list model is
		// not involved.
		installer.removeProxy(info);
		WSProxyConfigParser.getInstance().removeElement(info);
	}

	static void assertRefused(ProxyInstaller installer, String messageKey, WSProxyInfo info) {
		Exception e = assertThrows(Exception.class, () -> installer.installProxy(info));
		// The message must equal the bundle string exactly.
		assertEquals(WSProxyConfigurationFrame.message_bundle.getString(messageKey), e.getMessage());
	}
}
