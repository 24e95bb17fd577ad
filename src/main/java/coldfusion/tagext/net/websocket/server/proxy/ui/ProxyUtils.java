/*
 * Static helpers for the proxy configuration UI. They find the jar this code runs from and extract
 * bundled resources from it, such as the architecture-specific ExecuteAppCmd.exe. They also run
 * external commands and manage the per-key proxy directories under config/wsproxy. Paths are built
 * from the jar location three directories up, so the jar's position in the install tree decides
 * where proxy files go.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

public class ProxyUtils {

	private final static String JAR_FILENAME = "wsproxyconfig.jar";
	private static final String JNI_EXE_PATH_64 = "IIS/intel-win64/";
	private static final String JNI_EXE_PATH = "IIS/intel-win/";	
	final static String JNI_APPCMD_EXE = "ExecuteAppCmd.exe";
	private static final String CONFIG = "config";
	final static String BASENAME = "wsproxy";


	/**
	 * Make the given file executable (Unix) 
	 */
	public static void makeExecutable(String file) {

		// *Only* do this on unixlike systems...
		if (File.separatorChar == '/') {
			// Runtime.exec splits this string on whitespace into arguments; the exit value is not
			// checked.
			ProxyUtils.exec("chmod +x " + file);
		}

	}

	/**
	 * Make the given file readable, writable and executable for everyone (Unix) 
	 */
	public static void makeExecutableAndWritable(String file) {

		// *Only* do this on unixlike systems...
		if (File.separatorChar == '/') {
			ProxyUtils.exec("chmod 777 " + file);
		}
	}

	/**
	 * Execute the given command, and return the exit value 
	 */
	public static int exec(String command) {

		Runtime r = Runtime.getRuntime();
		// Stays -1 when the process cannot be started or the wait is interrupted.
		int exitValue = -1;

		try {
			Process p = r.exec(command);

			try {
				p.waitFor();
				exitValue = p.exitValue();
			} catch (InterruptedException e) {
			}

		} catch (IOException e) {
		}

		return exitValue;
	}

	/**
	 * Consume all the streams of the process
	 */
	private static void consumeStreams(final Process p) {
		// Each stream is drained on its own thread so the child process cannot stall on a full
		// output pipe while waitFor blocks.
		consumeStream(p.getInputStream(), false);
		consumeStream(p.getErrorStream(), true);
	}

	private static void consumeStream(final InputStream in, final boolean log) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buff = new byte[512];
				int read = -1;
				try {
					while ((read = in.read(buff)) != -1) {
						// Each chunk read is decoded with the default charset and printed as it
						// arrives.
						String data = new String(buff, 0, read);
							System.out.println(data);
					}
				} catch (IOException e) {				
				}
				finally {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		});
		t.start();
	}

	public static int executeCommand(String cmd[]) throws IOException
	{
		Runtime r = Runtime.getRuntime();
		Process p = r.exec(cmd);
		consumeStreams(p);
		try {
			p.waitFor();
		}
		catch (InterruptedException e) {
			//ignore
		}
		// Any non-zero exit is reported as -1 with a console message; the process is destroyed
		// only on success.
		int ret = p.exitValue();
		if (ret != 0) {
			System.out.println("Error while configuring proxy for IIS. Make sure you have administrator privileges");
			return -1;
		}
		p.destroy();
		return 0;
	}

	private static String getJarDir() {		
		// URI.getPath decodes escapes such as %20 in the jar location.
		return URI.create(ProxyInstaller.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();		
	}

	/**
	 * Extracts the resource to a file. 
	 * @param resource Resource inside the jar containing this class
	 * @param dest Destination
	 * @param force not used, the file is always extracted
	 * @return true once the file has been extracted
	 * @exception IOException
	 */
	static boolean extractProxy(String resource, String dest, boolean force) throws IOException {
		String jarFileName = getJarDir();

		// On Windows the URI path looks like /C:/cf/lib/x.jar, so the leading slash is dropped to
		// give C:/cf/lib/x.jar.
		if (File.separatorChar != '/' && jarFileName.startsWith("/")) {
			jarFileName = jarFileName.substring(1);
		}
		JarUtils jar = new JarUtils(jarFileName);
		jar.extractToFile(resource, dest);
		makeExecutable(dest);

		return true;
	}

	static String extractExe() throws IOException{

		String exePath;
		String resource;
		String osArch = System.getProperty("os.arch");
		// An os.arch such as "amd64" contains "64" and selects the intel-win64 build; anything
		// else uses intel-win.
		if (osArch.indexOf("64") != -1) {
			resource = JNI_EXE_PATH_64 + JNI_APPCMD_EXE;
		} else {
			resource = JNI_EXE_PATH + JNI_APPCMD_EXE;
		}
		// A new temp directory is created on each call, so every extraction gets a fresh copy.
		File f = Files.createTempDirectory("ExecuteAppCmd").toFile();
		exePath = f.getAbsolutePath() + File.separator + JNI_APPCMD_EXE;
		extractProxy(resource, exePath, true);
		return exePath;
	}

	static String getProxyFilesPath() {

		String jarFile =getJarDir();

		if (File.separatorChar != '/' && jarFile.startsWith("/")) {
			jarFile = jarFile.substring(1);
		}

		File jar = new File(jarFile);
		// For a jar at /cf/a/b/x.jar the three parents lead to /cf, giving /cf/config/wsproxy.
		String dir = jar.getParentFile().getParentFile().getParentFile() + File.separator + CONFIG + File.separator + BASENAME;
		return dir;
	}

	static boolean deleteDirectory(String path) {

		File dir = new File(path);
		// Returns false for a path that is missing or is not a directory.
		if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
			return false;
		}
		String[] files = dir.list();
		final int len = files.length;
		for (int i = 0; i < len; i++) {
			File f = new File(dir, files[i]);
			if (f.isDirectory()) {
				// Child failures are not reported directly; they surface when the final dir.delete
				// fails on a non-empty directory.
				deleteDirectory(f.getAbsolutePath());
			} else {
				f.delete();
			}
		}

		if (!dir.delete()) {
			return false;			
		}

		return true;
	}

	static String getWSProxyFilePath(String key, boolean reCreate) {
		String path = getProxyFilesPath();
		File f = new File(path  + File.separator + key);
		// With reCreate false the path is only computed, and nothing is created or checked.
		if (!reCreate) {
			return f.getAbsolutePath();
		}
		// An existing directory is wiped and recreated empty; null is returned if either the
		// delete or the mkdirs fails.
		if (f.exists()) {
			if (deleteDirectory(f.getAbsolutePath())) {
				if (f.mkdirs()) {
					return f.getAbsolutePath();
				}
			}
			return null;
		} 

		if (f.mkdirs()) {
			return f.getAbsolutePath();
		}
		return null;
	}
}
