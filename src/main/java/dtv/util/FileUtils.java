package dtv.util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}


	/**
	 * @return the whole file read as UTF-8 text
	 */
	public static String loadFile(File argFile) throws IOException {
		return Files.readString(argFile.toPath(), StandardCharsets.UTF_8);
	}


	/**
	 * @return a buffered stream that writes the file anew
	 */
	public static OutputStream getOutputStream(File argFile) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(argFile));
	}


	/**
	 * @return a buffered writer that writes the file anew in the platform's charset, as FileReader reads it
	 */
	public static Writer getFileWriter(File argFile) throws IOException {
		return new BufferedWriter(new FileWriter(argFile));
	}

}
