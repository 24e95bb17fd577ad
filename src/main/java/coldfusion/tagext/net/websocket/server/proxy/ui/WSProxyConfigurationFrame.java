/*
 * Builds the main window that lists the configured proxies and lets the user add or remove them,
 * and holds the static state that the rest of the tool and the tests read. The constructor calls
 * loadConfigurations, which fills the static configs list from the properties parser, then copies
 * that list into the window's list model. Add opens a modal dialog that is given this frame.
 * Remove runs the installer that matches the selected entry's web server, then drops the stored
 * record and the list row. main builds the frame on the Swing event thread and keeps it in dialog.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The main window and the program's start: lists the configured proxies, adds and removes them.
 * Loading this class opens no window, so the installers can use its statics without a display.
 */
public class WSProxyConfigurationFrame extends JFrame {

	/**
	 * The tests compare installer exception messages with strings from this bundle, so keys must
	 * match exactly.
	 */
	static ResourceBundle message_bundle = ResourceBundle.getBundle("coldfusion.tagext.net.websocket.server.proxy.ui.messages"); //$NON-NLS-1$
	/**
	 * Static and shared; tests add to and clear it directly, and they expect the installers to
	 * consult it when refusing a duplicate site.
	 */
	static ArrayList<WSProxyInfo> configs = new ArrayList<WSProxyInfo>();
	// The main window while it runs, else null
	static WSProxyConfigurationFrame dialog;

	/**
	 * Backs the visible list; addConfigEntry and removeConfigEntry change only this model, never
	 * configs.
	 */
	private DefaultListModel<WSProxyInfo> listModel = new DefaultListModel<WSProxyInfo>();
	private JList<WSProxyInfo> list = new JList<WSProxyInfo>(listModel);

	public WSProxyConfigurationFrame() {
		super(message_bundle.getString("WSProxyConfigurationFrame.title")); //$NON-NLS-1$
		// loadConfigurations appends without clearing, so entries appended by an earlier call are
		// copied into the model as well.
		loadConfigurations();
		for (int i = 0; i < configs.size(); i++)
			listModel.addElement(configs.get(i));
		// Each row shows the key, then the record text, e.g. "1 =
		// Apache,/srv/a/conf,localhost,8581,bitness64"; a null key prints as "null".
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				WSProxyInfo info = (WSProxyInfo) value;
				return super.getListCellRendererComponent(l, info.getKey() + " = " + info, index, selected, focus); //$NON-NLS-1$
			}
		});
		JPanel listPanel = new JPanel(new BorderLayout());
		WSProxyAddConfigDialog.SetTitledBorder(listPanel, message_bundle.getString("WSProxyConfigurationFrame.configured")); //$NON-NLS-1$
		listPanel.add(new JScrollPane(list));
		JButton addButton = new JButton(message_bundle.getString("WSProxyConfigurationFrame.add")); //$NON-NLS-1$
		JButton removeButton = new JButton(message_bundle.getString("WSProxyConfigurationFrame.remove")); //$NON-NLS-1$
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(addButton);
		buttonsPanel.add(removeButton);
		getContentPane().add(listPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		setSize(560, 320);
		// Closing the window ends the JVM, which is why the tests dispose the frame instead of
		// closing it.
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				WSProxyAddConfigDialog add = new WSProxyAddConfigDialog(WSProxyConfigurationFrame.this);
				// Modal, so setVisible below blocks until the dialog is closed.
				add.setModal(true);
				add.setLocationRelativeTo(WSProxyConfigurationFrame.this);
				add.setVisible(true);
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				WSProxyInfo info = list.getSelectedValue();
				// With nothing selected, Remove does nothing.
				if (info != null)
					removeConfigEntry(info);
			}
		});
	}

	/**
	 * Reads every proxy recorded in wsproxy.properties into configs.
	 */
	static void loadConfigurations() {
		WSProxyConfigParser parser = WSProxyConfigParser.getInstance();
		String entry;
		// The parser hands out entries until it returns null; an entry it cannot turn into a proxy
		// gives null and is skipped, e.g. "4=not a proxy".
		while ((entry = parser.nextFullEntry()) != null) {
			WSProxyInfo info = parser.getWSProxyInfo(entry);
			if (info != null)
				configs.add(info);
		}
	}

	/**
	 * True when another configured proxy has the same web server and directory.
	 */
	static boolean isSiteConfigured(WSProxyInfo proxyInfo) {
		for (int i = 0; i < configs.size(); i++) {
			WSProxyInfo other = configs.get(i);
			// Host and port are ignored: an Apache entry at /srv/apache/conf blocks a new Apache
			// proxy at the same directory on any port. Both strings are compared exactly, so
			// "/srv/a/conf/" does not match "/srv/a/conf".
			if (other.getWebServer().equals(proxyInfo.getWebServer())
					&& other.getWebServerDir().equals(proxyInfo.getWebServerDir()))
				return true;
		}
		return false;
	}

	ArrayList<WSProxyInfo> getConfigurations() {
		// Returns the live static list, not a copy.
		return configs;
	}

	void addConfigEntry(WSProxyInfo proxyInfo) {
		listModel.addElement(proxyInfo);
	}

	private void removeConfigEntry(WSProxyInfo proxyInfo) {
		try {
			ProxyInstaller installer;
			// Only the exact string "IIS" picks the IIS installer; any other web server uses the
			// Apache one.
			if (proxyInfo.getWebServer().equals("IIS")) //$NON-NLS-1$
				installer = IISProxyInstaller.getInstance();
			else
				installer = ApacheProxyInstaller.getInstance();
			// The installer runs first; if it throws, the record and the list row stay and only
			// the error dialog appears.
			installer.removeProxy(proxyInfo);
			WSProxyConfigParser parser = WSProxyConfigParser.getInstance();
			parser.removeElement(proxyInfo);
			listModel.removeElement(proxyInfo);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), message_bundle.getString("WSProxyConfigurationFrame.error_label"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Kept in the static field so that other code can reach the running window; tests
				// set and clear it by hand.
				dialog = new WSProxyConfigurationFrame();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
	}
}
