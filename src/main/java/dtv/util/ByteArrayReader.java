package dtv.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads values from a byte array in the form that a {@link java.io.DataOutputStream} writes them.
 */
public class ByteArrayReader extends DataInputStream {

	public ByteArrayReader(byte[] argBytes) {
		super(new ByteArrayInputStream(argBytes));
	}


	/**
	 * Reads a byte array written as its length, then its bytes; a negative length stands for null.
	 */
	public byte[] readBytes() throws IOException {
		int length = readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		readFully(bytes);
		return bytes;
	}

}
