/*
 * Converts the CIP files in one directory into another directory, changing the salt that protects
 * them. For each file ending in ".cip", the format version is detected from the file's content.
 * The key info is decrypted with the input salt and parsed into CipherData. The result is written
 * by the latest cipher version under the output salt. Callers set both directories and both salts
 * through the chained setters before calling convert, which validates them first and reports one
 * message per file to a callback.
 */
package dtv.crypto.convert;

import dtv.util.ByteArrayReader;
import dtv.util.FileUtils;
import dtv.util.crypto.AbstractDtvCipherVersion;
import dtv.util.crypto.AbstractDtvCipherVersion.CipherData;
import dtv.util.crypto.DtvCipherVersions;
import dtv.util.crypto.IDtvCipherVersion;
import dtv.util.crypto.SecretKeyCipherStoreException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.crypto.BadPaddingException;

/**
 * Utility for converting CIP files.
 */
class CipherConverter {

	/**
	 * Stored in canonical form so validate can compare it with the output directory by plain
	 * equality.
	 */
	private File _inputDirectory;
	private File _outputDirectory;
	private String _inputSalt;
	private String _outputSalt;
	/**
	 * Defaults to false, so a failed file is reported and the loop moves on to the next file.
	 */
	private boolean _stopOnError;


	/**
	 * A salt counts as strong at eight characters or more: "abcdefgh" passes, "abcdefg" (7) fails.
	 */
	private static boolean isStrong(CharSequence argOutputSalt) {
		return argOutputSalt.length() > 7;
	}

	/**
	 * @param argSalt
	 * @throws IllegalStateException if the salt is not strong
	 */
	private static void throwIfNotStrongSalt(CharSequence argSalt) {
		if (!isStrong(argSalt)) {
			throw new IllegalStateException("Output salt must be strong");
		}
	}
	

	/**
	 * Collects only the message text in file order and drops the error flag; yields an empty
	 * collection when no CIP files are found.
	 */
	Collection<CharSequence> convert() {
		Collection<CharSequence> results = new LinkedList<>();
		convert((msg,isError) -> results.add(msg));
		return results;
	}


	/**
	 * Converts files.
	 * @param argResultReceiver
	 * @throws IllegalStateException
	 */
	void convert(BiConsumer<String,Boolean> argResultReceiver) {
		// Runs before any file is listed, so a missing setting or equal directories fail without
		// touching any file.
		validate();
		// The suffix match ignores case, so "KEY.CIP" is picked up too; listFiles returns null
		// when the directory cannot be read, which gives no messages.
		File[] files = _inputDirectory.listFiles((f) -> f.getName().toLowerCase().endsWith(".cip"));
		if (files != null) {
			for (File file : files) {
				Exception exc;
				try {
					convert(file); 
					argResultReceiver.accept(String.format("Converted %s", file.getName()),false);
					exc = null;
				} catch (BadPaddingException ex) {
					System.err.println("EXCEPTION WITH " + file + "\n" + ex);
					// Left null so the generic stop check below does not fire; with stop-on-error
					// this case throws right here, wrapped.
					exc = null;
					argResultReceiver.accept(String.format("Error with %s: Input salt is incorrect.", file.getName()),true);
					// A padding failure during decryption is reported as a wrong input salt.
					if (_stopOnError) {
						throw new RuntimeException(ex);
					}
				} catch (Exception ex) {
					System.err.println("EXCEPTION WITH " + file);
					ex.printStackTrace();
					exc = ex;
					argResultReceiver.accept(String.format("Error with %s: %2s", file.getName(),ex.getMessage()),true);
				}
				// Runtime exceptions are rethrown unchanged and checked ones are wrapped, so the
				// caller always gets an unchecked exception.
				if (_stopOnError && exc != null) {
					
					throw (exc instanceof RuntimeException)
						? (RuntimeException) exc
						: new RuntimeException(exc);
				}
			}
		}
	}


	File getInputDirectory() {
		return _inputDirectory;
	}


	/**
	 * getCanonicalFile can throw IOException; paths such as "keys" and "./keys" resolve to the
	 * same File here.
	 */
	CipherConverter setInputDirectory(File argInputDirectory) throws IOException {
		File dir = argInputDirectory.getCanonicalFile();
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(dir + " is not a directory");
		}
		_inputDirectory = dir;
		return this;
	}

	CipherConverter setInputDirectory(String argInputDirectory) throws IOException {
		return setInputDirectory(new File(argInputDirectory));
	}


	/**
	 * Only null and empty are rejected; unlike the output salt, the input salt has no length rule.
	 */
	CipherConverter setInputSalt(String argInputSalt) {
		if (argInputSalt == null || argInputSalt.length() == 0) {
			throw new IllegalArgumentException("cannot be empty");
		}
		_inputSalt = argInputSalt;
		return this;
	}


	CipherConverter setOutputDirectory(File argOutputDirectory) throws IOException {
		File dir = argOutputDirectory.getCanonicalFile();
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(argOutputDirectory + " is not a directory");
		}
		_outputDirectory = dir;
		return this;
	}

	CipherConverter setOutputDirectory(String argOutputDirectory) throws IOException {
		return setOutputDirectory(new File(argOutputDirectory));
	}


	/**
	 * Checked here as well as in validate, so a short salt fails as soon as it is set.
	 */
	CipherConverter setOutputSalt(String argOutputSalt) {
		throwIfNotStrongSalt(argOutputSalt);
		_outputSalt = argOutputSalt;
		return this;
	}


	CipherConverter setStopOnError(boolean argStopOnError) {
		_stopOnError = argStopOnError;
		return this;
	}



	private void convert(File argFile) throws IOException, GeneralSecurityException {
		CipherData extracted = extractCipherData(argFile);
		store(extracted);
	}

	
	/**
	 * The cast is needed for getPayload, decryptKeyInfo and parseCipher; files from older formats
	 * are read with the version that matches their content.
	 */
	private CipherData extractCipherData(File argFile) throws IOException, GeneralSecurityException {
		String contents = FileUtils.loadFile(argFile);
		AbstractDtvCipherVersion version = (AbstractDtvCipherVersion)
				DtvCipherVersions.getInstance()
					.getCipherVersionBasedOnContent(contents);
		String payload = version.getPayload(contents);
		byte[] keyInfo = version.decryptKeyInfo(_inputSalt, payload);
		return version.parseCipher(new ByteArrayReader(keyInfo));
	}


	/**
	 * Always writes with the latest version, whatever version the file was read with; the
	 * effective date is unwrapped to a Date while the expiration date is passed as it stands.
	 */
	private void store(CipherData argExtracted) throws SecretKeyCipherStoreException {
		IDtvCipherVersion version = DtvCipherVersions.getInstance().getLatestCipherVersion();
		
		Date effectiveDate = argExtracted.getEffectiveDate().getDate();
		version.storeCipher(_outputDirectory,
				argExtracted.getName(), 
				argExtracted.getAlgorithm(), 
				argExtracted.getKeyData(), 
				argExtracted.getIv(), 
				effectiveDate,
				argExtracted.getExpirationDate(), 
				0, _outputSalt);
	}
	
	private void validate() {
		Objects.requireNonNull(_inputDirectory, "Input directory must be specified");
		Objects.requireNonNull(_outputDirectory, "Output directory must be specified");
		Objects.requireNonNull(_inputSalt, "Input salt must be specified");
		Objects.requireNonNull(_outputSalt, "Output salt must be specified");
		if (_outputDirectory.equals(_inputDirectory)) {
			throw new IllegalStateException("input and output directories may not be equal");
		}
		
		throwIfNotStrongSalt(_outputSalt);
	}
	
}
