/*
 * Builds small jars under lib in a temporary root, runs DeployableJarMaker over them and checks
 * the merged jar's entries, their order and its manifest. Each entry holds the path of the jar it
 * came from, which shows which jar wins for a duplicate entry.
 */
package dtv.crypto.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployableJarMakerTest {

	@TempDir
	Path _tmp;


	/** Writes a jar with a manifest and the named entries, each holding its jar's name. */
	private void jar(String argPath, String... argEntries) throws IOException {
		// createDirectories makes lib/ext and getParent gives lib, so a path such as ext/lib.jar
		// lands in lib/ext.
		Path path = Files.createDirectories(_tmp.resolve("lib/ext")).getParent().resolve(argPath);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, argPath);
		try (OutputStream out = Files.newOutputStream(path); JarOutputStream jar = new JarOutputStream(out, manifest)) {
			for (String entry : argEntries) {
				jar.putNextEntry(new ZipEntry(entry));
				jar.write(argPath.getBytes());
			}
		}
	}


	private DeployableJarMaker maker() {
		return new DeployableJarMaker().setRootDir(_tmp.toFile()).setOutputDirectory(_tmp.toString());
	}


	@Test
	void mergesTheJarsUnderTheSilentMainManifest() throws Exception {
		jar("dtv-crypto-convert.jar", "a/Convert.class", "a/Shared.class", "module-info.class");
		// This jar repeats a/Shared.class and adds signature files and a versioned class, none of
		// which are expected in the merged jar.
		jar("ext/lib.jar", "a/Shared.class", "b/Lib.class", "META-INF/LIB.SF", "META-INF/LIB.RSA",
				"META-INF/versions/9/b/Lib.class");
		// A file without the .jar ending is expected to be skipped even though its content is a
		// jar.
		jar("ext/notes.txt", "c/Ignored.class");
		jar("dtv-util.jar", "dtv/util/Util.class");
		// With no entries given, dtv-version.jar holds only its manifest.
		jar("dtv-version.jar");

		File made = maker().setNewSalt("newsalt22").setWindowsReboot(true).setLinuxReboot(false).make();

		assertTrue(made.getName().matches("00-changesalt-.*-\\d+\\.jar"), made.getName());
		try (JarFile jar = new JarFile(made)) {
			List<String> names = Collections.list(jar.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
			// xenvironment.zip comes first and the manifest second; module-info.class, the
			// META-INF signature files, META-INF/versions entries, c/Ignored.class and the second
			// a/Shared.class are all absent.
			assertEquals(List.of("xenvironment.zip", "META-INF/MANIFEST.MF", "a/Convert.class", "a/Shared.class",
					"b/Lib.class", "dtv/util/Util.class"), names);
			// The a/Shared.class that is kept comes from dtv-crypto-convert.jar, not from
			// ext/lib.jar.
			assertArrayEquals("dtv-crypto-convert.jar".getBytes(), jar.getInputStream(jar.getEntry("a/Shared.class")).readAllBytes());
			Attributes attributes = jar.getManifest().getMainAttributes();
			assertEquals(CipherConverterSilentMain.class.getName(), attributes.getValue(Attributes.Name.MAIN_CLASS));
			assertEquals("newsalt22", attributes.getValue(CipherConverterSilentMain.NEW_SALT));
			assertTrue(attributes.getValue(CipherConverterSilentMain.WINDOWS_REBOOT).startsWith("shutdown.exe"));
			// A reboot switched off leaves its attribute out of the manifest.
			assertNull(attributes.getValue(CipherConverterSilentMain.LINUX_REBOOT));
		}
	}


	@Test
	void rejectsAWeakSaltAndLeavesNoPartialJar() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> maker().setNewSalt("newsalt"));

		jar("dtv-crypto-convert.jar", "a/Convert.class");
		jar("dtv-util.jar", "dtv/util/Util.class");
		// Unlike the first test, dtv-version.jar is absent here, and make is expected to throw
		// IOException.
		assertThrows(IOException.class, () -> maker().setNewSalt("newsalt22").make());
		// The temporary root must hold only lib afterwards, so no partial jar is left in the
		// output folder.
		try (var files = Files.list(_tmp)) {
			assertEquals(List.of("lib"), files.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
		}
	}

}
