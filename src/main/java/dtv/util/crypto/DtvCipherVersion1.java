package dtv.util.crypto;

/**
 * The latest, and only, CIP file format.
 */
public class DtvCipherVersion1 extends AbstractDtvCipherVersion {

	DtvCipherVersion1() {
		super("DTV-CIP-1");
	}

}
