package dtv.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Loads the working folder's system.properties into the Java system properties.
 */
public class SystemPropertiesLoader {

	private static final String FILE_NAME = "system.properties";


	/**
	 * Sets each property of system.properties as a system property. Without the file nothing is set.
	 */
	public void loadSystemProperties() throws IOException {
		File file = new File(FILE_NAME);
		if (!file.isFile()) {
			return;
		}
		Properties props = new Properties();
		try (Reader r = new FileReader(file)) {
			props.load(r);
		}
		props.stringPropertyNames().forEach(name -> System.setProperty(name, props.getProperty(name)));
	}

}
