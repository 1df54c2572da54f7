package dtv.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * File helpers on java.nio paths.
 */
public final class NioFileUtils {

	private NioFileUtils() {
	}


	/**
	 * Moves a file into a directory, creating the directory if needed. A file of the same name that is
	 * already there is kept: the moved file then gets the first free name of the form "name.1", "name.2"...
	 * @return the moved file
	 */
	public static Path moveFileToDir(Path argFile, Path argDir) throws IOException {
		Files.createDirectories(argDir);
		String name = argFile.getFileName().toString();
		Path target = argDir.resolve(name);
		for (int i = 1; Files.exists(target); i++) {
			target = argDir.resolve(name + "." + i);
		}
		return Files.move(argFile, target);
	}


	/**
	 * Writes the text as UTF-8 over the file's contents, each write reaching the disk before it returns.
	 */
	public static void writeFileDsync(Path argFile, String argContents) throws IOException {
		Files.writeString(argFile, argContents, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.DSYNC);
	}

}
