/*
 * Installs and removes the WebSocket proxy for IIS sites through one shared instance, driving a
 * command-line tool from ProxyUtils.extractExe with -configureApplication or -removeApplication.
 * extractProxy copies the handler and logging DLLs into a bin folder of the key's proxy directory.
 * installProxyModule checks the registry for the IIS WebSocket feature and configures one site,
 * each unconfigured site, or redoes a site when IISSiteManager reports the all-sites case. It then
 * writes web.config and NLog.config and records the proxy in WSProxyConfigurationFrame.configs.
 * removeProxy deletes the directory, removes the site's application and, in the all-sites case,
 * reinstalls per-site proxies or points the site back at the all-sites configuration.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

final class IISProxyInstaller extends ProxyInstaller {
	
	private static final String IIS_PROXY_MODULE="CFWebSocketProxy.dll";
	private static final String PROXY_LOG_FILE="NLog.dll";
	private static final String CONFIG_INI="config.ini";
	private static final String WEB_CONFIG="web.config";
	private static final String NLOG_CONFIG="NLog.config";

	private static IISProxyInstaller instance=new IISProxyInstaller();
	
	private IISProxyInstaller(){
		
	}
	public static IISProxyInstaller getInstance(){
		return instance;
	}
	
	@Override
	void extractProxy(WSProxyInfo proxyInfo) throws Exception, IOException {
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),false);
		String resourcePath=proxyInfo.getResourcePath();
		// The handler DLL comes from the platform resource path and the log DLL from the shared
		// one; both land in bin under the proxy directory.
		ProxyUtils.extractProxy(resourcePath+"/"+IIS_PROXY_MODULE, configPath+"/bin/"+IIS_PROXY_MODULE, true);
		ProxyUtils.extractProxy(proxyInfo.getSharedResourcePath()+"/"+PROXY_LOG_FILE, configPath+"/bin/"+PROXY_LOG_FILE, true);
	}

	@Override
	boolean installProxyModule(WSProxyInfo proxyInfo) throws Exception {
		try{
			if(!isWebSocketFeatureInstalled()){
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("IISProxyInstaller.enable_options"));
			}
			// With all sites already configured, this site's application is removed and then
			// configured again.
			if(IISSiteManager.isAllSiteConfigured()){
				runUnConfigureCommand(proxyInfo);
				runConfigureCommand(proxyInfo, false);
			}
			else if(proxyInfo.getWebServerDir().equals(IISWebsite.All) && WSProxyConfigurationFrame.configs.size()!=0){
				ArrayList<IISWebsite> unconfiguredSites=IISSiteManager.getUnConfiguredSites();
				if(unconfiguredSites.size()==0){
					throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("IISProxyInstaller.site_configured_error"));
				}
				for(int i=0;i<unconfiguredSites.size();i++){
					WSProxyInfo wsInfo=new WSProxyInfo(proxyInfo.getKey(),proxyInfo.getWebServer(),unconfiguredSites.get(i).getSiteName(),
																proxyInfo.getHost(),proxyInfo.getServerConnectport(),proxyInfo.getBitness());
					runConfigureCommand(wsInfo, false);
				}
			}
			else{
				runConfigureCommand(proxyInfo, false);
			}
			// Both files go to the directory for the original key, which the per-site copies share
			// because they reuse that key.
			createWebConfig(proxyInfo);
			createNLogConfig(proxyInfo);
			WSProxyConfigurationFrame.configs.add(proxyInfo);
		}catch(IOException e){
			// Only IOExceptions become this generic message; the feature and site errors thrown
			// above keep their own text.
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("IISProxyInstaller.configured_error"));
		}
		return true;
	}
	
	private boolean isWebSocketFeatureInstalled() throws IOException{
		// reg query prints the value as a line like WebSockets REG_DWORD 0x1 when enabled; a
		// missing key or value prints no such line, so the result is false. The exit value and
		// error stream are not read.
		Process proc=Runtime.getRuntime().exec("reg query HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\InetStp\\Components /v WebSockets");
		BufferedReader reader=new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line=null;
		while((line=reader.readLine())!=null){
			if(line.trim().toLowerCase().startsWith("websockets") && line.endsWith("0x1")){
				reader.close();
				return true;
			}
		}
		reader.close();
		return false;
	}
	
	private void createNLogConfig(WSProxyInfo proxyInfo) throws IOException{
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),false);
		File f=new File(configPath);
		if(!f.exists())
			f.mkdirs();
		f=new File(f.getAbsolutePath()+File.separator+NLOG_CONFIG);
		if(f.exists())
			f.delete();
		if(!f.createNewFile())
			return ;
		PrintWriter out=new PrintWriter(f);
		out.println("<?xml version=\"1.0\"?>");
		out.println("<nlog xmlns=\"http://www.nlog-project.org/schemas/NLog.xsd\"");
		out.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		out.println("<targets>");
		out.println("<target name=\"file\" xsi:type=\"File\"");
		out.println("layout=\"${longdate} ${logger} ${message}\"");
		out.println("fileName=\"${basedir}/logs/wsproxy.log\"");
		out.println("archiveFileName=\"${basedir}/logs/wsproxy.{#####}.log\"");
		out.println("archiveAboveSize=\"10240000\"");
		out.println("archiveNumbering=\"Sequence\"");
		out.println("maxArchiveFiles=\"10\"");
		out.println("concurrentWrites=\"true\"");
		out.println("keepFileOpen=\"false\"");
		out.println("encoding=\"iso-8859-2\" />");
		out.println("</targets>");
		out.println("<rules>");
		out.println("<logger name=\"*\" minlevel=\"Debug\" writeTo=\"file\" />");
		out.println("</rules>");
		out.println("</nlog>");
		out.flush();
		out.close();
	}
	
	private void createWebConfig(WSProxyInfo proxyInfo) throws IOException{
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),false);
		File f=new File(configPath);
		if(!f.exists())
			f.mkdirs();
		f=new File(f.getAbsolutePath()+File.separator+WEB_CONFIG);
		if(f.exists())
			f.delete();
		if(!f.createNewFile())
			return ;
		PrintWriter out=new PrintWriter(f);
		out.println("<?xml version=\"1.0\"?>");
		out.println("<configuration>");
		out.println("\t<system.web>");
		out.println("\t\t<compilation targetFramework=\"4.5\" />");
		out.println("\t\t<httpRuntime targetFramework=\"4.5\" />");
		out.println("\t\t</system.web>");
		out.println("\t\t<system.webServer>");
		out.println("\t\t  <handlers>");
		out.println("\t\t    <add name=\"CFWSHandler\" verb=\"*\" path=\"cfws\" type=\"WebSocketHandler\" resourceType=\"Unspecified\" />");
		out.println("\t\t  </handlers>");
		out.println("\t</system.webServer>");
		out.println("</configuration>");
		out.flush();
		out.close();
	}
	
	private void runConfigureCommand(WSProxyInfo proxyInfo,boolean reCreate) throws IOException{
		String appCmdPath=ProxyUtils.extractExe();
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),reCreate);
		// A null path raises an IOException, which installProxyModule turns into its generic
		// message.
		if(configPath==null)
			throw new IOException("Failed to create directory for proxy files.");
		// Nine arguments in fixed positions; literal null strings fill the ones this call does not
		// set, and a non-zero exit of the tool raises an IOException.
		String[] cmd={appCmdPath,"-configureApplication",proxyInfo.getWebServerDir(),"null",configPath,
						"null","null","null","null"};
		if(ProxyUtils.executeCommand(cmd)!=0)
			throw new IOException("Failed to configure the IIS application.");
	}
	
	@Override
	boolean removeProxy(WSProxyInfo proxyInfo) throws Exception{
		String configPath=ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(),false);
		try{
			if(configPath==null) return false;
			ProxyUtils.deleteDirectory(configPath);
			
			runUnConfigureCommand(proxyInfo);
			if(IISSiteManager.isAllSiteConfigured()){
				ArrayList<WSProxyInfo> configs=WSProxyConfigurationFrame.configs;
				if(proxyInfo.getWebServerDir().equals(IISWebsite.All)){
					// A snapshot of the IIS entries is taken because they are removed from configs
					// before they are walked. Other web servers' proxies stay.
					ArrayList<WSProxyInfo> iisConfigs=new ArrayList<WSProxyInfo>();
					for(int i=0;i<configs.size();i++)
						if(configs.get(i).getWebServer().equals("IIS"))
							iisConfigs.add(configs.get(i));
					configs.removeAll(iisConfigs);
					for(int j=0;j<iisConfigs.size();j++){
						// Each per-site entry is installed again through installProxy; the
						// all-sites entry being removed is not.
						if(!iisConfigs.get(j).getWebServerDir().equals(IISWebsite.All))
							installProxy(iisConfigs.get(j));
					}
				}
				else{	
					// Removing one site while all sites are configured reconfigures it with the
					// all-sites key, host and port but its own site name and bitness, so its
					// application points at the all-sites proxy directory.
					configs.remove(proxyInfo);
					WSProxyInfo allConfig=IISSiteManager.getAllSiteConfiguration();
					WSProxyInfo fallbackConfig=new WSProxyInfo(allConfig.getKey(),allConfig.getWebServer(), proxyInfo.getWebServerDir(), 
													allConfig.getHost(), allConfig.getServerConnectport(), proxyInfo.getBitness());
					runConfigureCommand(fallbackConfig, false);
			}
		}
			// ArrayList.remove returns false for an entry already removed above, so the repeat has
			// no effect.
			WSProxyConfigurationFrame.configs.remove(proxyInfo);
			return true;
		}catch(Exception e){
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("IISProxyInstaller.configured_error"));
		}
	}
	
	private void runUnConfigureCommand(WSProxyInfo proxyInfo) throws IOException{
		String appCmdPath=ProxyUtils.extractExe();
		String[] cmd={appCmdPath,"-removeApplication",proxyInfo.getWebServerDir(),"null","null",
			"null","null","null","null"};
		// The exit value is ignored, so a failing removal does not stop installProxyModule or
		// removeProxy.
		ProxyUtils.executeCommand(cmd);
	}
}
