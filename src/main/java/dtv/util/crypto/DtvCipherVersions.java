package dtv.util.crypto;

import java.util.List;

/**
 * The known CIP file formats, oldest first.
 */
public class DtvCipherVersions {

	private static final DtvCipherVersions INSTANCE = new DtvCipherVersions();

	private final List<AbstractDtvCipherVersion> _versions = List.of(new DtvCipherVersion1());


	public static DtvCipherVersions getInstance() {
		return INSTANCE;
	}


	/**
	 * @return the version whose format the CIP file's contents have
	 * @throws IllegalArgumentException when no version knows the contents
	 */
	public IDtvCipherVersion getCipherVersionBasedOnContent(String argContents) {
		return _versions.stream()
			.filter(v -> v.handles(argContents))
			.findFirst()
			.orElseThrow(() -> new IllegalArgumentException("not a CIP file of a known cipher version"));
	}


	/**
	 * @return the version in which new CIP files are stored
	 */
	public IDtvCipherVersion getLatestCipherVersion() {
		return _versions.get(_versions.size() - 1);
	}

}
