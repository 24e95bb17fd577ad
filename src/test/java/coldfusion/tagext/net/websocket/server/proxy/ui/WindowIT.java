/*
 * Opens the main window over a one-record file and checks that it lists that record with key 1. It
 * then builds the Add dialog, picks Apache and cancels, and asserts that neither the file nor
 * configs changed. Skipped without a display.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WindowIT {

	@Test
	void windowListsTheProxiesAndCancelChangesNothing() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Files.createDirectories(ProxyTestSupport.CONFIG);
		Path record = ProxyTestSupport.CONFIG.resolve("wsproxy.properties");
		Files.write(record, Arrays.asList("1=Apache,/srv/a/conf,localhost,8581,bitness64"));

		// Builds the components on the event thread; a failed assertion inside comes back wrapped
		// by invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			WSProxyConfigurationFrame frame = new WSProxyConfigurationFrame();
			JList<?> list = find(frame, JList.class, null);
			assertEquals(1, list.getModel().getSize());
			assertEquals("1", ((WSProxyInfo) list.getModel().getElementAt(0)).getKey());

			WSProxyAddConfigDialog add = new WSProxyAddConfigDialog(frame);
			find(add, JComboBox.class, null).setSelectedItem("Apache");
			// The dialog was never made visible, so the click does not block.
			find(add, AbstractButton.class, "Cancel").doClick();
			// A dialog that is no longer displayable has been disposed by Cancel.
			assertFalse(add.isDisplayable());
			frame.dispose();
		});
		assertEquals(Arrays.asList("1=Apache,/srv/a/conf,localhost,8581,bitness64"), Files.readAllLines(record));
		assertEquals(1, WSProxyConfigurationFrame.configs.size());
	}

	/**
	 * Depth-first search that returns the first match; a non-null text casts the match to a
	 * button, so it is only for button lookups.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
