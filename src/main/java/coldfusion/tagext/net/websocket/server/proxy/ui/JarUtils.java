package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/** 
 * Library class for archive utilities, for extracting entries from JAR files. 
 *  
 */
public final class JarUtils {
	// the JAR file name
	private String jarFileName;

	/** 
	 * Creates an instance of this class for a given JAR file. 
	 * @param jarFileName the JAR file name 
	 */
	public JarUtils(String jarFileName) {
		this.jarFileName = jarFileName;

	}

	/** 
	 * Extracts a single resource of the current JAR file to a file. 
	 * @param resourceName the JAR resource  
	 * @param outputFile the output file
	 * @exception IOException if an I/O error has occurred or the resource is not found 
	 */
	public void extractToFile(String resourceName, String outputFile) throws IOException {
		// Scans every entry for an exact name match and skips directories. Throws
		// FileNotFoundException when none matches.
		JarFile jarFile = new JarFile(jarFileName);
		Enumeration<JarEntry> e = jarFile.entries();
		byte jarBytes[] = new byte[4096];

		ZipEntry ze = null;
		FileOutputStream output = null;
		InputStream input = null;
		while (e.hasMoreElements()) {
			ze = e.nextElement();

			if (ze.isDirectory())
				continue;

			if (ze.getName().equals(resourceName)) {
				File outputFileF =new File(outputFile);
				// Parent directories are created only when the output file does not exist yet. An
				// existing file is overwritten.
				if (outputFileF !=null && !outputFileF.exists()) {
					new File(outputFileF.getParent()).mkdirs();
				}
				output =new FileOutputStream(outputFile);
				input = jarFile.getInputStream(ze);
				int len;

				while ((len = input.read(jarBytes)) != -1) {
					output.write(jarBytes, 0, len);
				}

				input.close();
				output.close();

				// The entry's timestamp is copied so the extracted file keeps the archive's
				// modification time.
				outputFileF.setLastModified(ze.getTime());
				jarFile.close();
				return;
			}
		}
		jarFile.close();
		throw new FileNotFoundException(resourceName);
	}
}
