/*
 * Runs the silent converter main in a child JVM against application folders and a home folder
 * built under a temporary directory, then checks the files on disk and the printed output. The
 * helper run puts the new salt in a manifest on the child's class path, while app registers each
 * application folder in the home folder's registry file, so app must be called before run. The
 * tests cover a salt change of two application types followed by a repeat run, an IPC secret that
 * the old salt cannot decrypt, and a run without a new salt.
 */
package dtv.crypto.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.DtvEncrypter;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherConverterSilentMainTest {

	/** The two application folder names whose types have an ant install property, with that property. */
	private static final String[][] APP_TYPES = { { "xstore", "customerId.salt" }, { "environment", "clientCode.salt" } };

	@TempDir
	Path _tmp;
	/** What the last run printed. */
	private String _output;


	/** Runs the silent main in a child JVM, with the manifest folder on the class path when a salt is given. */
	private int run(String argNewSalt) throws Exception {
		// The child inherits this JVM's class path, so it sees the classes under test and the
		// test's own dependencies.
		String classPath = System.getProperty("java.class.path");
		if (argNewSalt != null) {
			// Only when a salt is given is a META-INF/MANIFEST.MF carrying the NEW_SALT attribute
			// put on the child's class path; exitsWithFourWithoutANewSalt passes null to leave it
			// off.
			Path manifest = Files.createDirectories(_tmp.resolve("manifest/META-INF")).resolve("MANIFEST.MF");
			Files.writeString(manifest, "Manifest-Version: 1.0\n" + CipherConverterSilentMain.NEW_SALT + ": " + argNewSalt + "\n");
			classPath += File.pathSeparator + _tmp.resolve("manifest");
		}
		// user.home points at the temporary home folder, where app writes the registry file and
		// the tests place .xstoreipc; standard error is merged into out.txt so any failure shows
		// in _output.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath, "-Duser.home=" + Files.createDirectories(_tmp.resolve("home")),
				CipherConverterSilentMain.class.getName())
			.directory(Files.createDirectories(_tmp.resolve("work")).toFile())
			.redirectErrorStream(true)
			.redirectOutput(_tmp.resolve("out.txt").toFile())
			.start();
		// Waiting first means out.txt holds everything the child printed before it is read.
		int exit = process.waitFor();
		_output = Files.readString(_tmp.resolve("out.txt"));
		return exit;
	}


	/** Makes an application folder under the old salt and names it in the registry file. */
	private Path app(String argName) throws Exception {
		Path app = _tmp.resolve("apps").resolve(argName);
		Files.createDirectories(app.resolve("res/keys"));
		Files.writeString(app.resolve("system.properties"), "dtv.CustomerId.salt=oldsalt1\n");
		// APPEND adds one name=folder line per call, so both application types end up registered,
		// and CREATE makes the file on the first call.
		Files.writeString(Files.createDirectories(_tmp.resolve("home")).resolve(".installx.registry.properties"),
				argName + "=" + app + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return app;
	}


	private static Properties load(Path argFile) throws Exception {
		Properties props = new Properties();
		try (Reader r = new FileReader(argFile.toFile())) {
			props.load(r);
		}
		return props;
	}


	@Test
	void changesTheSaltOfEachApplicationOnce() throws Exception {
		// The IPC secret is encrypted under the same old salt as the applications, with no
		// associated data and the key name ipc-secret.
		Path ipc = Files.createDirectories(_tmp.resolve("home")).resolve(".xstoreipc");
		Files.writeString(ipc, DtvEncrypter.getInstance("oldsalt1", null, "ipc-secret").encrypt("ipc text"));
		for (String[] type : APP_TYPES) {
			Path app = app(type[0]);
			CipherConverterTest.storeKeys(app.resolve("res/keys").toFile(), "oldsalt1");
			Files.writeString(Files.createDirectories(app.resolve("installx/log")).resolve("ant.install.properties"),
					type[1] + "=oldsalt1\n");
			Files.writeString(Files.createDirectories(app.resolve("updates")).resolve("base-xstore.properties"),
					"dtv.CustomerId.salt=oldsalt1\ninstallx.clientCode.salt=oldsalt1\n");
		}

		// The message supplier shows the child's output only when the exit code is not 0.
		assertEquals(0, run("newsalt22"), () -> _output);

		for (String[] type : APP_TYPES) {
			Path app = _tmp.resolve("apps").resolve(type[0]);
			// Exactly one backup folder is expected, holding the old CIP files and the three
			// properties files as they were.
			File[] backups = app.resolve("res/keys/backup").toFile().listFiles();
			assertEquals(1, backups.length);
			for (String name : new String[] { "alpha-1000-0.cip", "alpha-2000-0.cip", "beta-1000-0.cip" }) {
				// storeCipher names each file name-effective millis-sequence, so Date(1000) with
				// sequence 0 gives alpha-1000-0.cip; the key data read under the old salt from the
				// backup must equal that read under the new salt from res/keys.
				assertArrayEquals(CipherConverterTest.read(new File(backups[0], name), "oldsalt1").getKeyData(),
						CipherConverterTest.read(app.resolve("res/keys").resolve(name).toFile(), "newsalt22").getKeyData());
			}
			for (String name : new String[] { "system.properties", "ant.install.properties", "base-xstore.properties" }) {
				assertTrue(new File(backups[0], name).isFile(), name);
			}
			assertEquals("newsalt22", load(app.resolve("system.properties")).getProperty("dtv.CustomerId.salt"));
			assertEquals("newsalt22", load(app.resolve("installx/log/ant.install.properties")).getProperty(type[1]));
			Properties updates = load(app.resolve("updates/base-xstore.properties"));
			assertEquals("newsalt22", updates.getProperty("dtv.CustomerId.salt"));
			assertEquals("newsalt22", updates.getProperty("installx.clientCode.salt"));
		}
		assertEquals("ipc text", DtvDecrypter.getInstance("newsalt22", null, "ipc-secret").decrypt(Files.readString(ipc)));
		// Only the environment application folder is checked for the log file.
		assertTrue(Files.isRegularFile(_tmp.resolve("apps/environment/log/cipherconvert.log")));

		// A second run with the same salt must still exit with 0 and report that nothing needs
		// changing.
		assertEquals(0, run("newsalt22"), () -> _output);
		assertTrue(_output.contains("Salt already matches."), _output);
	}


	@Test
	void deletesAnIpcSecretThatDoesNotDecrypt() throws Exception {
		app("other");
		Path ipc = Files.createDirectories(_tmp.resolve("home")).resolve(".xstoreipc");
		// The secret is encrypted under a salt other than the application's oldsalt1, and the run
		// is expected to delete it and still exit with 0.
		Files.writeString(ipc, DtvEncrypter.getInstance("another1", null, "ipc-secret").encrypt("ipc text"));

		assertEquals(0, run("newsalt22"), () -> _output);
		assertFalse(Files.exists(ipc));
	}


	@Test
	void exitsWithFourWithoutANewSalt() throws Exception {
		// With no manifest holding NEW_SALT, the child is expected to exit with code 4.
		assertEquals(4, run(null));
	}

}
