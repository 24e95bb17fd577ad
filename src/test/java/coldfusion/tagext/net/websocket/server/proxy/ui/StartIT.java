/*
 * Checks that loadConfigurations gives each record its own key, skips a line that is not a proxy,
 * and gives a four-field record the default bitness.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StartIT {

	@Test
	void recordedProxiesLoadWithTheirOwnKeys() throws Exception {
		Files.createDirectories(ProxyTestSupport.CONFIG);
		// Overwrites the record file in the shared data folder.
		Files.write(ProxyTestSupport.CONFIG.resolve("wsproxy.properties"), Arrays.asList(
				"1=Apache,/srv/a/conf,localhost,8581,bitness64",
				"2=Apache,/srv/b/conf,localhost,8582,bitness32",
				"3=Apache,/srv/c/conf,localhost,8583",
				"4=not a proxy"));

		WSProxyConfigurationFrame.loadConfigurations();

		Map<String, String> loaded = new HashMap<String, String>();
		for (WSProxyInfo info : WSProxyConfigurationFrame.configs)
			loaded.put(info.getKey(), info.toString());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("1", "Apache,/srv/a/conf,localhost,8581,bitness64");
		expected.put("2", "Apache,/srv/b/conf,localhost,8582,bitness32");
		// Record 3 has no bitness, so it takes the default from the platform; bitness64 holds only
		// on a 64-bit JVM.
		expected.put("3", "Apache,/srv/c/conf,localhost,8583,bitness64");
		assertEquals(expected, loaded);
	}
}
