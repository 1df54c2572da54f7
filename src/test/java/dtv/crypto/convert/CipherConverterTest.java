/*
 * Tests CipherConverter on CIP files written through the latest cipher version into temporary in
 * and out folders. storeKeys and read are static so CipherConverterSilentMainTest can write keys
 * under one salt and read them back under another. The tests check that every field of each key
 * survives a salt change, that per-file errors come back as messages unless stop-on-error is set,
 * and that bad settings fail before any file is written.
 */
package dtv.crypto.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.util.ByteArrayReader;
import dtv.util.FileUtils;
import dtv.util.crypto.AbstractDtvCipherVersion;
import dtv.util.crypto.AbstractDtvCipherVersion.CipherData;
import dtv.util.crypto.DtvCipherVersions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherConverterTest {

	@TempDir
	Path _tmp;


	/** Writes two keys of one name with different effective dates, and a third key, under the salt. */
	static void storeKeys(File argDir, String argSalt) throws Exception {
		// alpha-1000-0.cip and alpha-2000-0.cip share a name and sequence but differ in effective
		// date, so neither overwrites the other.
		DtvCipherVersions.getInstance().getLatestCipherVersion().storeCipher(argDir, "alpha", "AES",
				new byte[] { 1, 2 }, new byte[] { 3 }, new Date(1000), new Date(9000), 0, argSalt);
		DtvCipherVersions.getInstance().getLatestCipherVersion().storeCipher(argDir, "alpha", "AES",
				new byte[] { 4, 5 }, new byte[] { 6 }, new Date(2000), null, 0, argSalt);
		// The null IV is written as length -1 and read back as null, and each null expiration date
		// is stored as Long.MIN_VALUE and read back as null, so the round trip covers both null
		// cases.
		DtvCipherVersions.getInstance().getLatestCipherVersion().storeCipher(argDir, "beta", "DESede",
				new byte[] { 7 }, null, new Date(1000), null, 0, argSalt);
	}


	/** Reads a CIP file back the way CipherConverter reads it. */
	static CipherData read(File argFile, String argSalt) throws Exception {
		String contents = FileUtils.loadFile(argFile);
		// The cast is needed because getPayload, decryptKeyInfo and parseCipher are declared on
		// the abstract class, not on IDtvCipherVersion.
		AbstractDtvCipherVersion version = (AbstractDtvCipherVersion) DtvCipherVersions.getInstance()
			.getCipherVersionBasedOnContent(contents);
		// A wrong salt fails here in decryptKeyInfo, because the payload's GCM authentication does
		// not pass under a key derived from another salt.
		return version.parseCipher(new ByteArrayReader(version.decryptKeyInfo(argSalt, version.getPayload(contents))));
	}


	private CipherConverter converter(String argOldSalt, String argNewSalt) throws Exception {
		// createDirectories does nothing when the folder exists, so repeated calls in one test
		// share the same in and out folders.
		return new CipherConverter()
			.setInputSalt(argOldSalt)
			.setOutputSalt(argNewSalt)
			.setInputDirectory(Files.createDirectories(_tmp.resolve("in")).toFile())
			.setOutputDirectory(Files.createDirectories(_tmp.resolve("out")).toFile());
	}


	@Test
	void convertsEachKeyToTheNewSalt() throws Exception {
		CipherConverter converter = converter("oldsalt1", "newsalt22");
		storeKeys(converter.getInputDirectory(), "oldsalt1");

		// convert returns messages per file, and all three keys must yield one starting with
		// Converted.
		assertEquals(3, converter.convert().stream().filter(m -> m.toString().startsWith("Converted ")).count());

		File[] out = _tmp.resolve("out").toFile().listFiles();
		assertEquals(3, out.length);
		for (File file : out) {
			// Output files keep the input file names, so each is paired with its input by name.
			CipherData before = read(new File(converter.getInputDirectory(), file.getName()), "oldsalt1");
			CipherData after = read(file, "newsalt22");
			assertEquals(before.getName(), after.getName());
			assertEquals(before.getAlgorithm(), after.getAlgorithm());
			assertArrayEquals(before.getKeyData(), after.getKeyData());
			assertArrayEquals(before.getIv(), after.getIv());
			assertEquals(before.getEffectiveDate().getDate(), after.getEffectiveDate().getDate());
			assertEquals(before.getExpirationDate(), after.getExpirationDate());
		}
	}


	@Test
	void reportsWrongSaltAndUnknownContentPerFileAndStopsOnErrorWhenAsked() throws Exception {
		CipherConverter converter = converter("wrongsalt", "newsalt22");
		DtvCipherVersions.getInstance().getLatestCipherVersion().storeCipher(converter.getInputDirectory(), "alpha",
				"AES", new byte[] { 1 }, null, new Date(1000), null, 0, "oldsalt1");
		// With the wrong input salt the only message names the file and the cause, and no
		// exception is thrown while stop-on-error is off.
		assertEquals(List.of("Error with alpha-1000-0.cip: Input salt is incorrect."), converter.convert());
		assertThrows(RuntimeException.class, () -> converter.setStopOnError(true).convert());

		converter.setInputSalt("oldsalt1").setStopOnError(false);
		// The first line of junk.cip names no known version, so that file is reported as an error
		// while alpha still converts.
		Files.writeString(converter.getInputDirectory().toPath().resolve("junk.cip"), "not a key\n");
		List<CharSequence> results = List.copyOf(converter.convert());
		assertTrue(results.contains("Converted alpha-1000-0.cip"), results::toString);
		assertTrue(results.stream().anyMatch(m -> m.toString().startsWith("Error with junk.cip: ")), results::toString);
	}


	@Test
	void rejectsAWeakSaltAndEqualFoldersBeforeWritingAnything() throws Exception {
		assertThrows(IllegalStateException.class, () -> converter("oldsalt1", "newsalt"));

		CipherConverter converter = converter("oldsalt1", "newsalt22");
		storeKeys(converter.getInputDirectory(), "oldsalt1");
		// out/../in names the input folder by another path, and convert is still expected to
		// refuse it.
		converter.setOutputDirectory(_tmp.resolve("out/../in").toFile());
		assertThrows(IllegalStateException.class, converter::convert);
		// The input folder still holds its three files, readable under the old salt, so nothing
		// was moved or rewritten.
		assertEquals(3, converter.getInputDirectory().list().length);
		assertEquals("beta", read(new File(converter.getInputDirectory(), "beta-1000-0.cip"), "oldsalt1").getName());
	}

}
