/*
 * Checks that a record file which fails partway still yields the proxies read before the failure.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartOnABrokenRecordIT {

	@Test
	void aRecordThatBreaksOffListsWhatCameBefore() throws Exception {
		Files.createDirectories(ProxyTestSupport.CONFIG);
		Files.write(ProxyTestSupport.CONFIG.resolve("wsproxy.properties"), Arrays.asList(
				"1=Apache,/srv/a/conf,localhost,8581,bitness64", "2=Apache,/srv/\\u00zz"));

		WSProxyConfigurationFrame.loadConfigurations();

		assertEquals(1, WSProxyConfigurationFrame.configs.size());
		assertEquals("Apache,/srv/a/conf,localhost,8581,bitness64", WSProxyConfigurationFrame.configs.get(0).toString());
	}
}
