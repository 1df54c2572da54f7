package dtv.util.crypto;

import dtv.util.ByteArrayReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Date;

/**
 * A CIP file format: a first line that names the version, then the key info, encrypted under a salt by
 * {@link DtvEncrypter} with that line as associated data.
 */
public abstract class AbstractDtvCipherVersion implements IDtvCipherVersion {

	private static final String KEY_INFO_KEY_NAME = "cip-key-info";
	private static final long NO_DATE = Long.MIN_VALUE;

	private final String _header;


	protected AbstractDtvCipherVersion(String argHeader) {
		_header = argHeader;
	}


	/**
	 * @return true when the content's first line names this version
	 */
	boolean handles(String argContents) {
		return argContents.lines().findFirst().map(String::trim).orElse("").equals(_header);
	}


	/**
	 * @return the encrypted key info of the CIP file's contents: all after the first line
	 */
	public String getPayload(String argContents) {
		int lineEnd = argContents.indexOf('\n');
		return lineEnd < 0 ? "" : argContents.substring(lineEnd + 1).trim();
	}


	/**
	 * @return the key info bytes of the payload
	 * @throws javax.crypto.BadPaddingException when the salt is not the one the payload was encrypted with
	 */
	public byte[] decryptKeyInfo(String argSalt, String argPayload) throws GeneralSecurityException {
		return DtvDecrypter.getInstance(argSalt, _header, KEY_INFO_KEY_NAME).decryptBytes(argPayload);
	}


	/**
	 * Reads the key info that {@link #storeCipher} wrote.
	 */
	public CipherData parseCipher(ByteArrayReader argReader) throws IOException {
		return new CipherData(argReader.readUTF(), argReader.readUTF(), argReader.readBytes(), argReader.readBytes(),
				toDate(argReader.readLong()), toDate(argReader.readLong()));
	}


	@Override
	public void storeCipher(File argDirectory, String argName, String argAlgorithm, byte[] argKeyData,
			byte[] argIv, Date argEffectiveDate, Date argExpirationDate, int argSequence, String argSalt)
		throws SecretKeyCipherStoreException {
		File file = new File(argDirectory,
				String.format("%s-%d-%d.cip", argName, toLong(argEffectiveDate), argSequence));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(argName);
			out.writeUTF(argAlgorithm);
			writeBytes(out, argKeyData);
			writeBytes(out, argIv);
			out.writeLong(toLong(argEffectiveDate));
			out.writeLong(toLong(argExpirationDate));
			String payload = DtvEncrypter.getInstance(argSalt, _header, KEY_INFO_KEY_NAME).encrypt(bytes.toByteArray());
			Files.writeString(file.toPath(), _header + "\n" + payload + "\n", StandardCharsets.UTF_8);
		} catch (IOException | GeneralSecurityException ex) {
			throw new SecretKeyCipherStoreException("Unable to store " + file, ex);
		}
	}


	private static void writeBytes(DataOutputStream argOut, byte[] argBytes) throws IOException {
		argOut.writeInt(argBytes == null ? -1 : argBytes.length);
		if (argBytes != null) {
			argOut.write(argBytes);
		}
	}


	private static long toLong(Date argDate) {
		return argDate == null ? NO_DATE : argDate.getTime();
	}


	private static Date toDate(long argTime) {
		return argTime == NO_DATE ? null : new Date(argTime);
	}


	/**
	 * The date from which a key is in effect.
	 */
	public static class EffectiveDate {

		private final Date _date;


		EffectiveDate(Date argDate) {
			_date = argDate;
		}


		public Date getDate() {
			return _date;
		}
	}


	/**
	 * The key info of one CIP file.
	 */
	public static class CipherData {

		private final String _name;
		private final String _algorithm;
		private final byte[] _keyData;
		private final byte[] _iv;
		private final EffectiveDate _effectiveDate;
		private final Date _expirationDate;


		CipherData(String argName, String argAlgorithm, byte[] argKeyData, byte[] argIv, Date argEffectiveDate,
				Date argExpirationDate) {
			_name = argName;
			_algorithm = argAlgorithm;
			_keyData = argKeyData;
			_iv = argIv;
			_effectiveDate = new EffectiveDate(argEffectiveDate);
			_expirationDate = argExpirationDate;
		}


		public String getName() {
			return _name;
		}


		public String getAlgorithm() {
			return _algorithm;
		}


		public byte[] getKeyData() {
			return _keyData;
		}


		public byte[] getIv() {
			return _iv;
		}


		public EffectiveDate getEffectiveDate() {
			return _effectiveDate;
		}


		public Date getExpirationDate() {
			return _expirationDate;
		}
	}

}
