package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public final class WSProxyConfigParser {
	private static final String PROPERTY_FILE_HEADER = "ColdFusion WebServer Proxy Configuration File"; //$NON-NLS-1$
	private Properties properties = new Properties();
	private Enumeration keyEntry = properties.propertyNames();
	private static WSProxyConfigParser instance=new WSProxyConfigParser();
	
	private WSProxyConfigParser(){
		// A missing file is created empty, together with its directory, so the load below always
		// has a file to read.
		File propertyFile = new File(getPropertyFile());
		FileInputStream is;
		try {
			if(! propertyFile.exists()) {
				File dir = new File(ProxyUtils.getProxyFilesPath());
				if(! dir.exists()) {
					// On systems with '/' as separator the path is made executable and writable
					// before the directory is created.
					if(File.separatorChar == '/')  ProxyUtils.makeExecutableAndWritable(dir.getAbsolutePath());
					boolean created = dir.mkdirs();
					if(! created) throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("WSProxyCOnfigParser.error_dir")); //$NON-NLS-1$
				}
				try {
					propertyFile.createNewFile();
				} catch (IOException e1) {
					System.out.println(WSProxyConfigurationFrame.message_bundle.getString("WSProxyCOnfigParser.error_create_propFile") + propertyFile.getAbsolutePath()); //$NON-NLS-1$
					// If the file cannot be created, the properties stay empty and so does
					// keyEntry.
					return;
				}
			}
			
			is = new FileInputStream(propertyFile);
			try { properties.load(is); }
			finally { is.close(); }
			// The keys are taken once here. Entries added later are not visited by nextFullEntry.
			keyEntry = properties.propertyNames();
		} catch (Exception e) {
			System.out.println(WSProxyConfigurationFrame.message_bundle.getString("WSProxyCOnfigParser.error_create_propFile") + propertyFile.getAbsolutePath()); //$NON-NLS-1$
			// The entries read before the failure are still listed.
			keyEntry = properties.propertyNames();
		}
	}
	public static WSProxyConfigParser getInstance(){
		return instance;
	}
	
	public void writePropertyFile() throws IOException{
		FileOutputStream outStream = new FileOutputStream(getPropertyFile());
		try { properties.store(outStream,PROPERTY_FILE_HEADER); }
		finally { outStream.close(); }
	}
	
	private String getPropertyFile(){
		String dir = ProxyUtils.getProxyFilesPath();
		return 	dir+File.separator+"wsproxy.properties"; //$NON-NLS-1$
	}
	
	
	public String nextFullEntry(){
		
		if(keyEntry.hasMoreElements()){
			// This pairs the next key of the load-time enumeration with its own value and returns
			// null when the keys run out.
			String key=(String)keyEntry.nextElement();
			return key+"="+properties.getProperty(key); //$NON-NLS-1$
		}
		else 
			return null;
	}
	
	public WSProxyInfo getWSProxyInfo(String entry){
		// The line is split at the first '='. The value must have four or five comma-separated
		// fields, otherwise null is returned. For example, "3=a,b,c,d" gives key "3" and four
		// fields.
		String value=entry.substring(entry.indexOf("=")+1); //$NON-NLS-1$
		String key=entry.substring(0,entry.indexOf("=")); //$NON-NLS-1$
		StringTokenizer tokens=new StringTokenizer(value,","); //$NON-NLS-1$
		if(tokens.countTokens()==5){
			return (new WSProxyInfo(key,tokens.nextToken(),tokens.nextToken(),tokens.nextToken(),tokens.nextToken(),tokens.nextToken()));
		}
		else if(tokens.countTokens()==4)
			return (new WSProxyInfo(key,tokens.nextToken(),tokens.nextToken(),tokens.nextToken(),tokens.nextToken()));
		else 
			return null;
	}
	
	
	public String removeElement(WSProxyInfo proxy) throws IOException{
		Enumeration e = properties.propertyNames();
		while(e.hasMoreElements()){
			String key = (String) e.nextElement();
			// An entry matches when its stored value equals proxy.toString(). A match is removed
			// and the file rewritten without it.
			if(properties.get(key).equals(proxy.toString())){
				properties.remove(key);
				writePropertyFile();
				File f = new File(ProxyUtils.getProxyFilesPath()+File.separator+key);
				return f.getAbsolutePath();
			}
		}
		writePropertyFile();
		return null;
	}
	
	
	public void updateKey(WSProxyInfo wsProxyInfo){
		// This picks the smallest unused positive integer key, e.g. keys 1, 2 and 4 give 3.
		// Nothing is written to disk.
		int key = 1;
		while(properties.containsKey(String.valueOf(key)))
		{
			key++;
		}
		
		properties.put(String.valueOf(key), wsProxyInfo.toString());
		wsProxyInfo.setKey(String.valueOf(key));
	}
	
	public void removeKey(String key){
		properties.remove(key);
	}
	
	public void addElement(WSProxyInfo wsInfo,String key){
		// An existing entry under the same key is replaced.
		properties.put(key,wsInfo.toString());
	}
	
	
}
