/*
 * Finds an Apache httpd executable, asks it for its architecture, MPM and version, and later runs
 * start, stop or restart with it. The constructor fixes the order: setBinPath tries
 * platform-specific candidate paths and runs each existing one with -V until an architecture is
 * reported. getApacheWSVersion then runs -V again, with a library path set, to write the major and
 * minor version into the shared WSProxyInfo. Results stay in fields read through the getters, and
 * executeApacheCmd reuses binPath. A failure while reading the version is only printed, leaving
 * the version on WSProxyInfo as it was.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ApacheWSManager {

	private static final String[] ntBinPaths = { "apache.exe", "bin/apache.exe",
            "bin/httpd.exe" };
    private static final String[] unixBinPaths = { "bin/httpd", "/usr/sbin/httpd",
            "/usr/local/apache/bin/httpd", "/usr/apache/bin/httpd", 
            "/usr/sbin/apache2", "/usr/sbin/apache2ctl" };
    private static final String[] unixScriptPaths = { "bin/apachectl",
            "/usr/sbin/apachectl",
            "/etc/init.d/httpd",
            "/etc/init.d/apache",
            "/etc/rc.d/init.d/httpd",
            "/etc/rc.d/init.d/apache",
            "/sbin/init.d/apache",
            "/sbin/init.d/httpd",
            "/usr/local/apache/bin/apachectl",
            "/usr/apache/bin/apachectl",
            "/etc/init.d/apache2"};
    private String binPath = "";
    private String apacheArchitecture="";
    private String mpm="";
    private WSProxyInfo proxyInfo;
	
    public ApacheWSManager(WSProxyInfo info){
    	proxyInfo=info;
    	setBinPath();
    	try{
    		getApacheWSVersion();
    	}catch(Exception e){
    		System.out.println("Failed finding out the apache version");
    	}
    }

    /**
     * Starts/stops/restarts Apache Httpd Server
     *
     * @param cmdName start/stop/restart
     */
    public boolean executeApacheCmd(String cmdName) {

        // Runs binPath -k with the command and waits for it; true means only that the process
        // started and finished, since its exit value is not read.
        Runtime r = Runtime.getRuntime();
        Process proc = null;
        if (binPath == null) {
            return false;
        }
        try
        {
        	String[] command = new String[3];
            command[0] = binPath;
            command[1] = "-k";
            command[2] = cmdName; 
            proc = r.exec(command);
            proc.waitFor();
        } 
        catch (IOException e) {
            return false;
        } 
        catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Executes command binPath -V and sets Apache type and architecture.
     */
    private void setApacheProperties() {

        try {
            String[] command = new String[2];
            command[0] = binPath;
            command[1] = "-V";
            Runtime r = Runtime.getRuntime();
            Process proc = r.exec(command);

            InputStream is = proc.getInputStream();
            parseApacheProperties(is);
            proc.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseApacheProperties(InputStream is) {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // Reading stops once both architecture and MPM are known; since neither is reset,
            // values found for one candidate carry over when setBinPath tries the next.
            while ((line = br.readLine()) != null
                    && (apacheArchitecture.equals("") || mpm.equals(""))) {
                // A line such as Architecture: 64-bit sets 64; the 32 test runs first, so a line
                // holding both digits counts as 32.
                if (line.indexOf("Architecture:") != -1
                        && line.indexOf("32") != -1) {
                    apacheArchitecture="32";
                } else if (line.indexOf("Architecture:") != -1
                        && line.indexOf("64") != -1) {
                    apacheArchitecture="64";
                }
                // Matched case-insensitively, e.g. Server MPM: Prefork gives prefork; an MPM other
                // than winnt, worker or prefork leaves mpm empty.
                if(line.toLowerCase().indexOf("mpm:")!=-1){
                	if(line.toLowerCase().indexOf("winnt")!=-1){
                		mpm="winnt";
                	}else if(line.toLowerCase().indexOf("worker")!=-1){
                		mpm="worker";
                	}
                	else if(line.toLowerCase().indexOf("prefork")!=-1){
                		mpm="prefork";
                	}
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File serverRoot = null;

    /**
     * Computed once and cached as the parent of the web server directory, e.g. /etc/httpd/conf
     * gives /etc/httpd, so bin/httpd resolves to /etc/httpd/bin/httpd.
     */
    private File getServerRoot() {
        if (serverRoot == null) {
        	serverRoot =new File(proxyInfo.getWebServerDir()).getParentFile();
        }
        return serverRoot;
    }

    private void setBinPath() {
        File f = null;
        String[] pathPtr = null;
        if (File.separatorChar == '\\') {
            pathPtr = ntBinPaths;
        } else {
            pathPtr = unixBinPaths;
        }
        for (int i = 0; i < pathPtr.length; i++) {
            // Entries starting with the separator are absolute; the Windows entries never do, so
            // they always resolve against the server root.
            if (pathPtr[i].charAt(0) == File.separatorChar) {
                f = new File(pathPtr[i]);
            } else {
                f = new File(getServerRoot(), pathPtr[i]);
            }
            if (f.isFile()) {
                binPath = f.getPath();
                setApacheProperties();
                // An existing candidate that reports no architecture does not end the search, but
                // binPath keeps it unless a later candidate replaces it.
                if (apacheArchitecture.equalsIgnoreCase("32") || apacheArchitecture.equalsIgnoreCase("64")) {
                    return;
                }
            }
        }
    }

    void setApacheArchitecture(String apacheArchitecture){
    	this.apacheArchitecture=apacheArchitecture;
    }
    public String getApacheArchitecture() {
        return apacheArchitecture;
    }
    String getMPMType()
    {
    	return mpm;
    }
    
    private boolean parseVersionStr(String verStr)
    {
		if (verStr == null) {
		    return false;
		}
		// Splits on dots and spaces: 2.4.1 (Unix) gives tokens 2, 4, 1 and (Unix), so major 2 and
		// minor 4; fewer than three tokens sets nothing, and a non-numeric token throws
		// NumberFormatException up to the constructor's catch.
		StringTokenizer tok = new StringTokenizer(verStr, ". ");
		if (tok.countTokens() >= 3) {
		    proxyInfo.setWSMajorVersion(Integer.parseInt(tok.nextToken()));
		    proxyInfo.setWSMinorVersion(Integer.parseInt(tok.nextToken()));
		}
		return false;
    }
    
    void getApacheWSVersion() throws IOException, InterruptedException {
		String[] env = new String[1];
		// Passing an environment array replaces the inherited environment, so the child sees only
		// LD_LIBRARY_PATH, pointing at lib two levels above the binary:
		// /usr/local/apache/bin/httpd gives /usr/local/apache/lib.
		env[0] = LD_LIBRARY_PATH + "=" + 
			new File(new File(binPath).getParent()).getParent()+File.separatorChar+"lib"; 
	    String[] command = new String[2];
	    command[0] = binPath;
	    command[1] = "-V";
	    String line;
	    int beginIndex;
	    Runtime r = Runtime.getRuntime();
	    Process p = r.exec(command, env);
	    BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	    while ((line = in.readLine()) != null) {
			System.out.println(line);
	    }
	    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    while ((line = in.readLine()) != null) {
		    final String VERSION_STRING = "Server version:";
		    final String APACHE_STRING  = "Apache";
		    final String SLASH_STRING   = "/";
		    // Each marker is searched after the previous one: Server version: Apache/2.4.1 (Unix)
		    // passes 2.4.1 (Unix) to parseVersionStr, and only the first matching line is used.
		    if ((beginIndex = line.indexOf(VERSION_STRING)) >= 0) {
		   		if ((beginIndex = line.indexOf(APACHE_STRING,beginIndex)) >= 0) {
		    		if ((beginIndex = line.indexOf(SLASH_STRING, beginIndex)) >= 0) {
						beginIndex += SLASH_STRING.length();
						String wsVersionStr = line.substring(beginIndex);
						parseVersionStr(wsVersionStr);
						break;
				    }
		        }
		    }
		}
		p.waitFor();
    }
    
    private static final String LD_LIBRARY_PATH =  "LD_LIBRARY_PATH";
}
