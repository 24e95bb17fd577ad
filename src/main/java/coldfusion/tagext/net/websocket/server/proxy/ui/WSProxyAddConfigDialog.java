/*
 * Builds a Swing dialog for adding a web server proxy configuration. It collects the application
 * server host and port, a web server type, and either a configuration directory or an IIS site. On
 * OK it fills one WSProxyInfo, passes it to the IIS or Apache ProxyInstaller, and on success hands
 * it to the owning frame through addConfigEntry. The panels must be built before
 * addActionListeners runs, because getWebServerPanel creates the web server combo that the
 * listeners use. The listeners and the OK handler all write into the same wsInfo instance.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class WSProxyAddConfigDialog extends JDialog {

	/**
	 * Used only as the initial text of portFld, so the user can overwrite it.
	 */
	private static final String DEFAULT_CONNECT_PORT = "8583"; //$NON-NLS-1$
	/**
	 * These labels are resolved from the frame's message bundle when the class is initialised, so
	 * a missing key makes class initialisation fail.
	 */
	private static final String WEBSERVER_PANEL_TITLE = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_panel_title"); //$NON-NLS-1$
	private static final String WEB_SERVER_PROMPT = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_prompt"); //$NON-NLS-1$
	private static final String WEBSERVER_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_name"); //$NON-NLS-1$
	private static final String IIS_PROMPT = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_choose_iis"); //$NON-NLS-1$
	private static final String WEBSITE_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_iis"); //$NON-NLS-1$
	private static final String WEBSERVER_DIR_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_config_dir"); //$NON-NLS-1$
	private static final String CHOOSE_DIR_BUTTON = "..."; //$NON-NLS-1$
	private static final String AP_WEBSITE_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_apache_site"); //$NON-NLS-1$
	private static final String W32_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_32"); //$NON-NLS-1$
	private static final String CONNECTIONPOOL_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_pool"); //$NON-NLS-1$
	private static final String OK_BUTTON = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_ok"); //$NON-NLS-1$
	private static final String CANCEL_BUTTON = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_cancel"); //$NON-NLS-1$
	private static final String APPSERVER_HOST_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_host"); //$NON-NLS-1$
	private static final String CONNECT_PORT_LABEL = WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.ws_port"); //$NON-NLS-1$
	
	/**
	 * Owning frame; it receives the new entry and supplies the existing configurations used to
	 * filter the IIS site list.
	 */
	private WSProxyConfigurationFrame frameInstance;
	private TitledBorder webServerBorder;
	/**
	 * Single per-dialog record, mutated by the bitness checkbox and the OK handler, then handed to
	 * the frame.
	 */
	private WSProxyInfo wsInfo;
	private JComboBox webServerCombo;
	private JLabel webServerLbl=new JLabel(WEBSERVER_LABEL);
	private JLabel webSiteLbl=new JLabel(WEBSITE_LABEL);
	private JLabel webServerDirLbl=new JLabel(WEBSERVER_DIR_LABEL);
	private JTextField webServerDirFld=new JTextField(25);
	private JButton chooseDirButton=new JButton(CHOOSE_DIR_BUTTON);
	private JLabel apWebSiteLbl=new JLabel(AP_WEBSITE_LABEL);			
	/**
	 * Created only when IIS is a supported web server; otherwise it stays null, which is why the
	 * code checks it before use.
	 */
	private JComboBox webSiteCombo;
	private JCheckBox w32CheckBox= new JCheckBox(W32_LABEL);
	private JLabel appServerHostLbl= new JLabel(APPSERVER_HOST_LABEL);
	private JTextField appServerHostFld= new JTextField("localhost",20); //$NON-NLS-1$
	private JLabel portLbl = new JLabel(CONNECT_PORT_LABEL);
	private JTextField portFld= new JTextField(DEFAULT_CONNECT_PORT,10);
	private JPanel webServerPanel;
	private JButton okButton=new JButton(OK_BUTTON);
	private JButton cancelButton=new JButton(CANCEL_BUTTON);
	private JPanel buttonsPanel;
	private JPanel appServerPanel;
	private JFileChooser chooser= new JFileChooser("/"); //$NON-NLS-1$
	
	public WSProxyAddConfigDialog(WSProxyConfigurationFrame frame) {
		wsInfo = new WSProxyInfo();
		frameInstance=frame;
		Container contentPane=getContentPane();
		GridBagLayout rootGrid= new GridBagLayout();
		contentPane.setLayout(rootGrid);
		GridBagConstraints rootCons=new GridBagConstraints();
		// Rows fill their cell both ways and get 10 pixels of extra height.
		rootCons.fill= GridBagConstraints.BOTH;
		rootCons.ipady=10;
		rootCons.ipadx=0;
		
		// Panels are created before addActionListeners because webServerCombo only exists once
		// getWebServerPanel has run.
		appServerPanel=getAppServerPanel();
		// The one constraints object is reused for all rows; GridBagLayout.setConstraints stores a
		// copy, so changing gridy afterwards does not move earlier panels.
		rootCons.gridy=1;
		rootCons.anchor=GridBagConstraints.EAST;
		rootGrid.setConstraints(appServerPanel, rootCons);
		contentPane.add(appServerPanel);
		
		webServerPanel=getWebServerPanel();
		rootCons.gridy=2;
		rootGrid.setConstraints(webServerPanel, rootCons);
		contentPane.add(webServerPanel);
		
		buttonsPanel =getButtonsPanel();
		rootCons.gridy=3;
		rootGrid.setConstraints(buttonsPanel, rootCons);
		contentPane.add(buttonsPanel);
		
		// pack sizes the dialog from the preferred sizes of the three stacked panels, rows 1 to 3.
		pack();
		addActionListeners();
	}
	
	private void addActionListeners() {
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		});
		
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				String webserver = null;
				String dir=null;
				// The combo item is mapped to a web server code; only "IIS" is treated specially,
				// and every other code takes the directory branch.
				webserver=wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
				if(webserver.equals("IIS")){ //$NON-NLS-1$
					// For IIS the dir value carries the chosen site name, not a filesystem path.
					dir=(String)webSiteCombo.getSelectedItem();
				}
				else
					dir = webServerDirFld.getText();
				String host = appServerHostFld.getText();
				String port = portFld.getText();
				
				if (webserver != null && dir != null && host != null && port != null) {
					try{
						// The installer reads webserver, host, port and directory from wsInfo, so
						// they are set before the installer is chosen.
						wsInfo.setWebserver(webserver);
						wsInfo.setHost(host);
						wsInfo.setServerConnectport(port);
						wsInfo.setWebServerDirectory(dir);
						ProxyInstaller  installer;
						if(webserver.equals("IIS")) //$NON-NLS-1$
							installer = IISProxyInstaller.getInstance();
						else
							installer = ApacheProxyInstaller.getInstance();
						
						boolean installed = installer.installProxy(wsInfo);
						// A false return is turned into an exception so it shares the error path
						// with thrown failures; addConfigEntry runs only after a successful
						// install.
						if(!installed)
							throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.failed_config")); //$NON-NLS-1$
						frameInstance.addConfigEntry(wsInfo);
					}catch(Exception e){
						// The exception's own message is shown when it is non-empty; otherwise the
						// generic failure text is used.
						String msg=WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.failed_config"); //$NON-NLS-1$
						if (e.getMessage()!=null && !e.getMessage().equals("")) //$NON-NLS-1$
							msg=e.getMessage();
						// With no frame dialog, the error goes to standard output instead of a
						// popup.
						if(WSProxyConfigurationFrame.dialog != null){
							JOptionPane optionPane = new JOptionPane(msg, JOptionPane.ERROR_MESSAGE);
							JDialog dialog = optionPane.createDialog(WSProxyConfigurationFrame.message_bundle.getString("WSProxyConfigurationFrame.error_label")); //$NON-NLS-1$
							dialog.setAlwaysOnTop(true);
							dialog.setVisible(true);
						}else
							System.out.println(WSProxyConfigurationFrame.message_bundle.getString("WSProxyConfigurationFrame.error_label")+":" +msg); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// The dialog closes on success, on failure and when the null guard rejects the
				// input.
				dispose();
			}
		});
		
		// Bitness is written only when the box is toggled; if it is never clicked, wsInfo keeps
		// whatever bitness it held from construction.
		w32CheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				if(w32CheckBox.isSelected())
					wsInfo.setBitness("bitness32"); //$NON-NLS-1$
				else wsInfo.setBitness("bitness64"); //$NON-NLS-1$
			}
		});
		
		// Repeats the enable and disable part of setWebServer for a new selection, but does not
		// update tooltips or wsInfo's web server.
		webServerCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem() );
				boolean isIIS = false;
				if(wsCode.equals("IIS")) { //$NON-NLS-1$
					isIIS = true;
				}else
					isIIS = false;
				webServerDirLbl.setEnabled(!isIIS);
				setTextEnable(webServerDirFld, !isIIS);
				chooseDirButton.setEnabled(!isIIS);					
				// webSiteCombo is null when IIS is unsupported, so only the directory controls are
				// toggled then.
				if (webSiteCombo != null) {
					webSiteLbl.setEnabled(isIIS);
					webSiteCombo.setEnabled(isIIS);
					w32CheckBox.setEnabled(isIIS);
				}
			}
		});
		
		chooseDirButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.dialog_title")); //$NON-NLS-1$
				int returnVal=chooser.showDialog(webServerPanel, WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.select")); //$NON-NLS-1$
				if (returnVal== JFileChooser.APPROVE_OPTION) {
					File file=chooser.getSelectedFile();
					// A typed name that is not an existing directory is ignored, and the field
					// keeps its old text.
					if(file.isDirectory())
					webServerDirFld.setText(file.getAbsolutePath());
				}
			}
		});
	}
	
	/**
	 * Two rows: labels right-aligned in column 1, fields left-aligned in column 2; fields get no
	 * left inset so they sit next to their labels.
	 */
	private JPanel getAppServerPanel() {
		JPanel appServerPanel = new JPanel();
		SetTitledBorder(appServerPanel, WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.cf_label")); //$NON-NLS-1$
		appServerHostLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.host_prompt")); //$NON-NLS-1$
		
		appServerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.fill=GridBagConstraints.NONE;
		gbc.gridx=1;
		gbc.gridy=1;
		gbc.anchor=GridBagConstraints.EAST;
		gbc.insets=new Insets(10,10,10,10);
		appServerPanel.add(appServerHostLbl,gbc);
		gbc.gridx=2;
		gbc.anchor=GridBagConstraints.WEST;
		gbc.insets=new Insets(10,0,10,10);
		appServerPanel.add(appServerHostFld,gbc);
		
		gbc.gridx=1;
		gbc.gridy=2;
		gbc.anchor=GridBagConstraints.EAST;
		gbc.insets=new Insets(10,10,10,10);
		appServerPanel.add(portLbl,gbc);
		gbc.gridx=2;
		gbc.anchor=GridBagConstraints.WEST;
		gbc.insets=new Insets(10,0,10,10);
		appServerPanel.add(portFld,gbc);
		
		return appServerPanel;
	}
	
	private JPanel getButtonsPanel() {
		JPanel buttonsPanel=new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		return buttonsPanel;
	}
	
	/**
	 * Shared static colour for titled borders, used for both the border line and the title text.
	 */
	static Color getLightColor(){
		return new Color(80,100,90);
	}
	
	/**
	 * Pads the title with three spaces on each side and derives a bold font 2 points larger than
	 * the panel's. Returns the border so callers can adjust it further.
	 */
	static TitledBorder SetTitledBorder(JPanel panel, String title){
		Border empty= new LineBorder(getLightColor());
		TitledBorder titled = new TitledBorder(empty,"   "+title+"   ", TitledBorder.LEFT, TitledBorder.TOP); //$NON-NLS-1$ //$NON-NLS-2$
		titled.setTitleColor(getLightColor());
		Font f = panel.getFont();
		Font bigf = f.deriveFont(Font.BOLD, f.getSize()+2);
		titled.setTitleFont(bigf);
		panel.setBorder(titled);
		return titled;
	}
	
	/**
	 * Disabled text components get the system control background and enabled ones white; other
	 * components only change their enabled state.
	 */
	static void setTextEnable(Component comp, boolean enable){
		comp.setEnabled(enable);	
		if((comp instanceof JTextComponent) && enable==false)
			comp.setBackground(SystemColor.control);
		else if(comp instanceof JTextComponent)
			comp.setBackground(Color.white);
	}
	
	/**
	 * Called once while the web server panel is built, before webSiteCombo exists, so at that
	 * point the check on webSiteCombo skips the site controls and only the directory controls are
	 * toggled.
	 */
	private void setWebServer() throws Exception{
		String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
		wsInfo.setWebserver(wsCode);
		webServerLbl.setToolTipText(WEB_SERVER_PROMPT);
		boolean isIIS = false;
		boolean isApache = false;
		// Codes other than IIS and Apache set no extra tooltips and leave the directory controls
		// enabled.
		if(wsCode.equals("IIS")) { //$NON-NLS-1$
			webSiteLbl.setToolTipText(IIS_PROMPT);
			isIIS = true;
		}else if(wsCode.equals("Apache")){ //$NON-NLS-1$
			webServerDirLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.apache_conf_label")); //$NON-NLS-1$
			webServerDirFld.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.apache_conf_label")); //$NON-NLS-1$
			chooseDirButton.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.apache_conf_label")); //$NON-NLS-1$
			apWebSiteLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString("WSProxyAddConfigDialog.apache_conf_label")); //$NON-NLS-1$
			isApache = true;
		}
		webServerDirLbl.setEnabled(!isIIS);
		setTextEnable(webServerDirFld, !isIIS);
		chooseDirButton.setEnabled(!isIIS);
		
		if (webSiteCombo != null) {
			webSiteLbl.setEnabled(isIIS);
			webSiteCombo.setEnabled(isIIS);
			w32CheckBox.setEnabled(isIIS);
		}
	}
	
	/**
	 * Linear, case-insensitive match of the site name against each configuration's stored
	 * directory, which for IIS entries holds the site name; an empty list gives false.
	 */
	private boolean isConfiguredSites(ArrayList<WSProxyInfo> configuredSites,String siteName){
		for(int i=0;i<configuredSites.size();i++){
			if(configuredSites.get(i).getWebServerDir().equalsIgnoreCase(siteName))
				return true;
		}
		return false;
	}
	
	private JPanel getWebServerPanel() {
		JPanel webServerPanel = new JPanel(true);
		webServerBorder = SetTitledBorder(webServerPanel, WEBSERVER_PANEL_TITLE);
		webServerBorder.setTitleColor(getLightColor());
		ArrayList<IISWebsite> sites = null;
		
		webServerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		// The first supported server is preselected so setWebServer has a selection to read.
		webServerCombo =new JComboBox(wsInfo.getSupportedWebServers());
		if(webServerCombo.getItemCount()>0)
			webServerCombo.setSelectedIndex(0);
		// Any exception from setWebServer is dropped, and the panel is still built.
		try{
			setWebServer();
		}catch(Exception e){
		}
		if (wsInfo.isSupportedWebServer("IIS")) { //$NON-NLS-1$
			webSiteCombo = new JComboBox();
			//IIS Sites
			try {
				sites = IISSiteManager.getWebSites();
				// The All entry is offered only when at least one site exists and the IIS site
				// manager reports that not all sites are configured.
				if (sites.size()>0 && !IISSiteManager.isAllSiteConfigured()){
					webSiteCombo.addItem(IISWebsite.All);
				}
				// Sites that already have a configuration are left out, so the same site cannot be
				// added twice from this list.
				ArrayList<WSProxyInfo> configuredSites = frameInstance.getConfigurations();
				for (int i=0; i<sites.size(); i++) {
					if(!isConfiguredSites(configuredSites,sites.get(i).getSiteName()))
						webSiteCombo.addItem(sites.get(i).getSiteName());
				}
			}
			catch (Exception e) {
				// Items added before the failure stay in the combo, but it is disabled.
				webSiteCombo.setEnabled(false);
			}
			if (webSiteCombo.getItemCount ()>0) {
				webSiteCombo.setSelectedIndex(0);
			}
			else {
				// An empty list gets a disabled "None" placeholder so the combo still shows
				// something.
				webSiteCombo.addItem("None"); //$NON-NLS-1$
				webSiteCombo.setEnabled(false);
			}
		}
		
		gbc.gridx=1;
		gbc.gridy=1;
		gbc.anchor=GridBagConstraints.EAST;
		gbc.fill=GridBagConstraints.NONE;
		gbc.insets=new Insets(10,10,10,10);
		webServerPanel.add(webServerLbl,gbc);
		gbc.gridx=2;
		gbc.anchor=GridBagConstraints.WEST;
		gbc.insets=new Insets(10,0,10,0);
		webServerPanel.add(webServerCombo,gbc);
		
		gbc.gridx=1;
		gbc.gridy=2;
		gbc.anchor=GridBagConstraints.EAST;
		gbc.insets=new Insets(0,10,10,10);
		webServerPanel.add(webServerDirLbl,gbc);
		gbc.gridx=2;
		gbc.anchor=GridBagConstraints.WEST;
		gbc.insets=new Insets(0,0,10,0);
		webServerPanel.add(webServerDirFld,gbc);
		chooseDirButton.setMargin(new Insets(0,0,0,0));
		gbc.gridx=3;
		gbc.anchor=GridBagConstraints.CENTER;
		gbc.insets=new Insets(0,5,10,10);
		webServerPanel.add(chooseDirButton,gbc);
		
		if(webSiteCombo!=null){
			gbc.gridx=1;
			// gridy++ moves the site row below the directory row, to row 3.
			gbc.gridy++;
			gbc.anchor=GridBagConstraints.EAST;
			gbc.insets=new Insets(0,10,10,10);
			webServerPanel.add(webSiteLbl,gbc);
			gbc.gridx=2;
			gbc.anchor=GridBagConstraints.WEST;
			gbc.insets=new Insets(0,0,10,0);
			webServerPanel.add(webSiteCombo,gbc);		
		}
		
		// The 32-bit checkbox is added only on these two 64-bit platform strings and spans the
		// label and field columns.
		if(wsInfo.getPlatform().equals("intel-win64") || wsInfo.getPlatform().equals("sparc-solaris64")){ //$NON-NLS-1$ //$NON-NLS-2$
			gbc.gridx=1;
			gbc.gridy++;
			gbc.gridwidth=2;
			gbc.anchor=GridBagConstraints.CENTER;
			gbc.insets=new Insets(0,10,10,10);
			webServerPanel.add(w32CheckBox,gbc);
		}
		
		gbc.gridx=2;
		gbc.gridy++;
		gbc.gridwidth=2;
		gbc.anchor=GridBagConstraints.EAST;
		gbc.insets=new Insets(0,10,10,10);
		return webServerPanel;
		
	}

}
