/*
 * Installs and removes a WebSocket proxy in an Apache web server through one shared instance.
 * extractProxy copies the two Apache modules into the key's proxy directory, taking them from a
 * 2.4 subfolder when the version on the WSProxyInfo calls for it. installProxyModule probes Apache
 * through ApacheWSManager, writes mod_wsproxy.conf into the key's proxy directory and appends an
 * Include for it to httpd.conf or apache2.conf. removeProxy deletes that directory and drops those
 * Include lines, stopping and restarting Apache only when the configuration dialog exists.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ApacheProxyInstaller extends ProxyInstaller{
	
	private static final String APACHE_PROXY_MODULE="mod_wsproxy.so";
	private static final String PROXY_LOG_FILE="log4cplusU.dll";
	private static final String APACHE_WEBSOCKET_MODULE="mod_websocket.so";
	private static final String CONFIG_INI="config.ini";
	private static final String WEB_CONFIG="web.config";
	private static final String WS_CONFIG="mod_wsproxy.conf";
	private static final String APACHE_CONF_FILE = "/httpd.conf";
	private static final String APACHE2_CONF_FILE = "/apache2.conf";
	private static ApacheProxyInstaller instance=new ApacheProxyInstaller();
	
	/**
	 * Replaced on each installProxyModule and removeProxy call; createProxyConfig reads its
	 * architecture, so it must be assigned before that method runs.
	 */
	private ApacheWSManager wsManager;
	
	private ApacheProxyInstaller(){
		
	}
	
	public static ApacheProxyInstaller getInstance(){
		return instance;
	}

	@Override
	void extractProxy(WSProxyInfo proxyInfo) throws Exception, IOException {
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(), false);
		String resourcePath=proxyInfo.getResourcePath();
		// Major and minor are tested separately: 2.4 or 2.6 selects the 2.4 subfolder, while 2.2
		// keeps the base resource path.
		if (proxyInfo.getWSMajorVersion() >= 2 && proxyInfo.getWSMinorVersion() >= 4) {
			resourcePath =resourcePath+"/2.4";
		}
		ProxyUtils.extractProxy(resourcePath+"/"+APACHE_PROXY_MODULE, configPath+File.separator+APACHE_PROXY_MODULE, true);
		ProxyUtils.extractProxy(resourcePath+"/"+APACHE_WEBSOCKET_MODULE, configPath+File.separator+APACHE_WEBSOCKET_MODULE, true);
	}

	@Override
	boolean installProxyModule(WSProxyInfo proxyInfo) throws Exception {
	    if(WSProxyConfigurationFrame.isSiteConfigured(proxyInfo)){
	    	throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.eror_configured"));
	    }
		try{
			// Constructing the manager finds the Apache binary and runs it with -V, setting
			// architecture and MPM on the manager and the version numbers on proxyInfo.
			wsManager = new ApacheWSManager(proxyInfo);
			String architecture=wsManager.getApacheArchitecture();
			if(architecture != null && architecture.equals("32"))
				proxyInfo.setBitness("bitness32");
			String mpm=wsManager.getMPMType();
			// A slash separator means a Unix-like system, where a prefork MPM is refused; on
			// Windows the MPM is not checked, and an MPM that -V did not report is an empty
			// string, which passes.
			if(File.separatorChar=='/' && mpm.equals("prefork")){
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.worker_mpm"));
			}
			runConfigureCommand(proxyInfo, true);
			
			if(WSProxyConfigurationFrame.dialog!=null)
			{
				WSProxyConfigurationFrame.configs.add(proxyInfo);
				JOptionPane.showMessageDialog(WSProxyConfigurationFrame.dialog, WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.restart_apache"));
			}
			
		}catch(Exception e) {
			// A null or empty message becomes the permission error text; any other exception is
			// rethrown as a plain Exception with only its message, so its type and cause are not
			// kept.
			if(e.getMessage()==null || e.getMessage().equals(""))
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.perm_error"));
			else
				throw new Exception(e.getMessage());
		}
		
		return true;
	}

    private void runConfigureCommand(WSProxyInfo proxyInfo,boolean reCreate) throws Exception{
    	String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),reCreate);
		configPath=configPath+File.separator+WS_CONFIG;	
		//writing mod_wsproxy.conf file
		FileWriter writer=null;
		try
		{
			createProxyConfig(configPath,proxyInfo);
			// httpd.conf is preferred and apache2.conf is tried only when it is absent; as both
			// names begin with a slash, getWebServerDir must be the conf directory itself, e.g.
			// /etc/httpd/conf gives /etc/httpd/conf/httpd.conf.
			File apacheConfFile = new File(proxyInfo.getWebServerDir() + APACHE_CONF_FILE);
			if (!apacheConfFile.exists()) {
				apacheConfFile = new File(proxyInfo.getWebServerDir() + APACHE2_CONF_FILE);
			}
			if (!apacheConfFile.isFile()) {
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.invalid_conf_dir"));
			}
			// Append mode keeps the existing configuration; the leading newline keeps the Include
			// off a last line that has no line break.
			writer=new FileWriter(apacheConfFile,true);
			writer.append("\n");
			writer.append("Include \""+configPath+"\"");
		}finally
		{
			if(writer!=null){
				writer.flush();
				writer.close();
			}
		}
	}

    private void createProxyConfig(String configPath,WSProxyInfo proxyInfo) throws IOException{
		File f=new File(configPath);
		if(f.exists())
			f.delete();
		// An existing file is deleted first; if createNewFile still returns false, the method
		// returns without writing anything or raising an error.
		if(!f.createNewFile())
			return ;
		String methodName="proxy_init";
		// On Windows with a 32-bit Apache the handler entry is named _proxy_init@0, otherwise
		// proxy_init.
		if(File.separator.equals("\\") && wsManager.getApacheArchitecture().equals("32"))
			methodName="_proxy_init"+"@0";
		String webSocketLibPath=f.getParent()+File.separator+APACHE_WEBSOCKET_MODULE;
		String webSocketProxyLibPath=f.getParent()+File.separator+APACHE_PROXY_MODULE;
		PrintWriter out=new PrintWriter(f);
		out.println("LoadModule websocket_module "+"\""+webSocketLibPath+"\"");
		out.println("<IfModule mod_websocket.c>");
		out.println("<Location /cfws>");
		out.println("SetHandler websocket-handler");
		out.println("WebSocketHandler "+"\""+webSocketProxyLibPath+"\" "+methodName);
		out.println("</Location>");
		out.println("</IfModule>");
		out.flush();
		out.close(); 
	}
    
	@Override
	boolean removeProxy(WSProxyInfo proxyInfo) throws Exception {
		
		wsManager=new ApacheWSManager(proxyInfo);
		// With the UI running, Apache is stopped before its files and config are changed, and
		// started again at the end, also when changing them fails.
		if(WSProxyConfigurationFrame.dialog!=null &&  !wsManager.executeApacheCmd("stop")){
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.stop_error"));
		}
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),false);
		try{
			// A null path returns false before any file is changed.
			if(configPath==null) return false;
			ProxyUtils.deleteDirectory(configPath);
			
			runUnConfigureCommand(proxyInfo,configPath);
		}catch(Exception e){
			if(WSProxyConfigurationFrame.dialog!=null)
				wsManager.executeApacheCmd("start");
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.stop_iis_error"));
		}
		if(WSProxyConfigurationFrame.dialog!=null){
			WSProxyConfigurationFrame.configs.remove(proxyInfo);
			if(!wsManager.executeApacheCmd("start")){
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.start_apache_error"));
			}
		}
		
		return true;
	}

	private void runUnConfigureCommand(WSProxyInfo proxyInfo,String proxyFilePath) throws Exception {
		File apacheConfFile = new File(proxyInfo.getWebServerDir() + APACHE_CONF_FILE);
		if (!apacheConfFile.exists()) {
			apacheConfFile = new File(proxyInfo.getWebServerDir() + APACHE2_CONF_FILE);
		}
		if (!apacheConfFile.isFile()) {
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.invalid_conf_dir"));
		}
		FileReader reader=new FileReader(apacheConfFile);
		BufferedReader bReader=new BufferedReader(reader);
		String line=bReader.readLine();
		Vector<String> fileData=new Vector<String>();
		while(line!=null){
			// A line is dropped only if it contains the proxy directory path and starts,
			// case-insensitively, with include: Include "/p/mod_wsproxy.conf" goes, while a
			// comment naming the path, or an indented Include, stays because the line is not
			// trimmed.
			if(!line.contains(proxyFilePath) || !(line.toLowerCase().startsWith("include")))
				fileData.add(line);
			line=bReader.readLine();
		}
		bReader.close();
		reader.close();
		PrintWriter writer=new PrintWriter(apacheConfFile);
		for(int i=0;i<fileData.size();i++)
			writer.println(fileData.get(i));
		writer.flush();
		writer.close();
	}

}
