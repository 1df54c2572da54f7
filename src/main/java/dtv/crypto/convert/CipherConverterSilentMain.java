/*
 * Runs without a UI, moving every installed application found on this machine to a new salt. The
 * new salt and an OS-specific reboot command come from the first classpath manifest that declares
 * Convert-To-Salt. The tool visits each directory listed in the registry properties file in the
 * user's home, then a fixed list of names under the OS root. For each application whose salt
 * differs, it backs up and re-encrypts the CIP files through CipherConverter. It then rewrites the
 * salt properties, keeping backups, and re-encrypts the IPC secret once per run. The exit code is
 * 0 on success, 4 when no new salt is found and 2 on any other failure.
 */
package dtv.crypto.convert;

import dtv.util.FileUtils;
import dtv.util.NioFileUtils;
import dtv.util.StringUtils;
import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.DtvEncrypter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * Silently converts the encryption salt of installed applications to a new salt, re-encrypting the CIP files,
 * the stored salt properties and the IPC secret with it.
 * Applications are found in the installx registry and in the known application directories.
 * Params are taken from MANIFEST.MF.
 */
@SuppressWarnings("boxing")
public class CipherConverterSilentMain {

	// Manifest parameters.
	static final String NEW_SALT = "Convert-To-Salt";
	/**
	 * Manifest attribute names for the reboot command; only the one for the current OS is read.
	 */
	static final String LINUX_REBOOT = "Reboot-After-Convert-Linux";
	static final String WINDOWS_REBOOT = "Reboot-After-Convert-Windows";
	
  /**
   * Created in the working directory, then moved into the first environment application's log
   * directory.
   */
  private static final String CIPHERCONVERT_LOG = "cipherconvert.log";

	/**
	 * Holds the current salt in the system properties and is the first property rewritten with the
	 * new salt.
	 */
	private static final String PROP_SALT = "dtv.CustomerId.salt";
	/** Known applications. */
	private static String[] KNOWN_APPS = new String[] {
					"xstore",
					"xservices-config",
					"xstore-mobile",
					"environment"
	};


	/**
	 * Names the timestamp folder under each key directory's backup folder, so every application
	 * processed in one run uses the same folder name.
	 */
	private static final long START_TIME = System.currentTimeMillis();


	public static void main(String[] args) {
		CipherConverterSilentMain converter = new CipherConverterSilentMain();
		int result = converter.process();

		// Reboots only after a successful run and only when the system property
		// reboot.when.finished is "true"; the five-second sleep gives the command time to start
		// before System.exit.
		if (result == 0 && Boolean.getBoolean("reboot.when.finished")) {

			String rebootCommand = converter._manifestInfo.rebootCommand;
			if (!StringUtils.isEmpty(rebootCommand)) {
				System.out.println("Will reboot now (" + rebootCommand + ")");
				try {
					Runtime.getRuntime().exec(rebootCommand);
					Thread.sleep(5000);
				} catch (IOException | InterruptedException ex) {
					ex.printStackTrace();
				}
			}

		}
		System.exit(result);
	}


	private static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Holds canonical roots, so a registry entry and a known directory that resolve to the same
	 * path are processed once.
	 */
	private final Set<File> _processedApps = new HashSet<>();
	private CipherManifestInfo _manifestInfo;
	private String _newSalt;

	/**
	 * Opened first in process before any log call, and reopened at its new location by
	 * setEnvironmentHome.
	 */
	private BufferedWriter _log;

	// The log is moved to the first environment home found only.
	private final AtomicBoolean _environmentHomeFound = new AtomicBoolean();
	// The secret file is only processed once.
	private final AtomicBoolean _ipcSecretProcessed = new AtomicBoolean();


	/**
	 * @param keyDir
	 * @return backup directory
	 * @throws IOException
	 */
	private File backupCurrentCipFiles(File keyDir) throws IOException {
		// Moves, rather than copies, each regular .cip file, leaving the key directory empty for
		// the converter to refill; the isFile check keeps the backup folder itself out of the
		// match.
		File backupDir = new File(new File(keyDir, "backup"), String.valueOf(START_TIME));
    log("Moving CIP files to " + backupDir);
    backupDir.mkdirs();
    for (File cipFile : keyDir.listFiles(f->f.isFile() && f.getName().toLowerCase().endsWith(".cip"))) {
      NioFileUtils.moveFileToDir(cipFile.toPath(), backupDir.toPath());
    }
    return backupDir;
  }

  /**
   * Get application directory.
   * @param argAppName
   */
	private File getAppDir(String argAppName) {
		// For example, "environment" becomes "/opt/environment" on Linux and "c:\environment" on
		// Windows.
		return new File(isWindows() ? "c:\\" : "/opt/", argAppName);
	}


	/**
	 * Scans every manifest visible to the context class loader; the first one carrying
	 * Convert-To-Salt wins, and a manifest that fails to read is skipped. The reboot command is
	 * null when its attribute is absent, and null is returned when no manifest carries the salt.
	 */
	private CipherManifestInfo getManifestInfo() {
		try {
			Enumeration<URL> resEnum = Thread.currentThread().getContextClassLoader().getResources(JarFile.MANIFEST_NAME);
			while (resEnum.hasMoreElements()) {
				try {
					URL url = resEnum.nextElement();
					try (InputStream is = url.openStream()) {
						if (is == null) {
							continue;
						}
						Manifest manifest = new Manifest(is);
						Attributes mainAttribs = manifest.getMainAttributes();
						String newSalt = mainAttribs.getValue(NEW_SALT);
						if (newSalt == null) {
							continue;
						}

						String rebootCommand = mainAttribs.getValue(isWindows()
										? WINDOWS_REBOOT
										: LINUX_REBOOT);

						return new CipherManifestInfo(newSalt, rebootCommand);
					}
				} catch (IOException ioex) {
					// carry on
				}
			}
		} catch (IOException ex) {
			//
		}
		return null;
	}


	/**
	 * @param argPropertiesFile
	 * @return the loaded properties, empty if the file is missing
	 */
	private Properties loadProperties(File argPropertiesFile) {
		// A missing file yields empty properties, so with no registry only the known directories
		// are processed; a read error is logged and leaves whatever was loaded.
		Properties props = new Properties();
		if (argPropertiesFile.exists()) {
			try (Reader r = new FileReader(argPropertiesFile)) {
				props.load(r);
			} catch (IOException ex) {
				logError(ex);
			}
		}
		return props;
	}


	/**
	 * @param argMessage
	 */
	private void log(String argMessage) {
		// Entries are prefixed with the current instant in ISO-8601 UTC form; write failures to
		// the file are ignored, while console output still happens.
		String msg = new Date().toInstant().toString() + " " + argMessage;
		try {
			System.out.println(msg);
			_log.append(msg);
			_log.newLine();
		} catch (IOException ex) {
		}
	}

	private void logError(String argMessage) {

		log("ERROR " + argMessage);
	}


	/**
	 * Logs the full stack trace as a single error entry.
	 */
	private void logError(Throwable argThrowable) {
		StringWriter out = new StringWriter();
		argThrowable.printStackTrace(new PrintWriter(out));
		logError(out.toString());
	}


	private int process() {

		try {
	    _log = Files.newBufferedWriter(new File(CIPHERCONVERT_LOG).toPath(), StandardOpenOption.DSYNC, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			log("\n***********************\n** STARTING\n***********************");

			_manifestInfo = getManifestInfo();
			// isBlank also rejects a salt made only of whitespace.
			if (_manifestInfo == null || _manifestInfo.salt.isBlank()) {
				logError("missing '" + NEW_SALT + "' in '" + JarFile.MANIFEST_NAME + "'");
				return 4;
			}
			_newSalt = _manifestInfo.salt;

			Properties registry = loadProperties(new File(System.getProperty("user.home"), ".installx.registry.properties"));

			// Registry applications come first; an exception from any application ends the whole
			// run with code 2, leaving later applications unprocessed.
			for (Object value : registry.values()) {
				processApplication(new File(String.valueOf(value)));
			}
      for (String appName : KNOWN_APPS) {
        processApplication(getAppDir(appName));
      }

      log("\n***********************\n** FINISHED\n***********************");
			return 0;
		} catch (Throwable t) {
			logError(t);
			return 2;
		} finally {
			try {
				// Closes whichever writer is current, which may be the one at the moved location.
				_log.close();
			} catch (IOException ex) {
				//
			}

		}
	}


	/**
	 * @param argAppRoot
	 * @throws IOException
	 */
	private void processApplication(File argAppRoot) throws IOException {
		File appRoot = argAppRoot.getCanonicalFile();
		if (!_processedApps.add(appRoot)) {
			return;
		}

		log("** Processing " + argAppRoot);
		if (!appRoot.isDirectory()) {
			log(appRoot + " is not a directory");
			return;
		}

		File keyDir = new File(new File(appRoot, "res"), "keys");
		if (!keyDir.isDirectory()) {
			logError(keyDir + " is not a directory");
			return;
		}

		// The type comes from the last name component of the given path, not the canonical one;
		// unknown names map to other.
		AppType appType = AppType.forName(argAppRoot.getName());
		if (appType == AppType.environment) {
		  // Happens before the properties check, so the log moves even if this application is then
		  // skipped.
		  setEnvironmentHome(argAppRoot);
		}

		File systemPropertiesFile = new File(appRoot, appType.getSystemPropertiesFileName());
		if (!systemPropertiesFile.isFile()) {
			logError(systemPropertiesFile + " is not a file");
			return;
		}

		Properties systemProperties = loadProperties(systemPropertiesFile);
		// Falls back to dtv.CustomerId when dtv.CustomerId.salt is absent. If neither is set, the
		// salt is null and setInputSalt throws before any file is moved, which ends the run with
		// code 2.
		String currentSalt = systemProperties.getProperty(PROP_SALT, systemProperties.getProperty("dtv.CustomerId"));
		if (_newSalt.equals(currentSalt)) {
			log("Salt already matches.");
			return;
		}

		// The salts are checked first. Then the CIP files are moved out, so the converter reads from
		// the backup and writes into the emptied key directory. The converter requires the two
		// directories to differ.
		CipherConverter converter = new CipherConverter()
			.setInputSalt(currentSalt)
			.setOutputSalt(_newSalt);
		File backupDir = backupCurrentCipFiles(keyDir);
		converter
			.setInputDirectory(backupDir)
			.setOutputDirectory(keyDir)
			.setStopOnError(true)
			.convert((msg, isError) -> {
				if (isError) {
					logError(msg);
				} else {
					log(msg);
				}
			});

		// The first name is always written; in the base properties file the second name is
		// replaced only when it is already present. For types with no ant property name, the ant
		// install file is left untouched.
		storeNewSalt(backupDir, systemPropertiesFile, PROP_SALT);
		storeNewSalt(backupDir, new File(argAppRoot, "installx/log/ant.install.properties"), appType.getAntInstallPropertyName());
    storeNewSalt(backupDir, new File(argAppRoot, "updates/base-xstore.properties"), PROP_SALT, "installx.clientCode.salt");
		// Runs only for the first application that gets this far, using that application's current
		// salt.
		reencryptIpcSecret(currentSalt);
	}


	/**
	 * @param argCurrentSalt
	 */
	private void reencryptIpcSecret(String argCurrentSalt) {
	  // The flag is set before any work, so a failed attempt is not retried for later
	  // applications.
	  if (_ipcSecretProcessed.getAndSet(true)) {
	    return;
	  }
    File secretFile = new File(System.getProperty("user.home"), ".xstoreipc");
    if (!secretFile.exists()) {
      return;
    }

    boolean success = false;
    try {
      String oldEncrypted = FileUtils.loadFile(secretFile).trim();
      if (!oldEncrypted.isEmpty()) {
        String plainText = DtvDecrypter.getInstance(argCurrentSalt, null, "ipc-secret").decrypt(oldEncrypted);
        String encrypted = DtvEncrypter.getInstance(_newSalt, null, "ipc-secret").encrypt(plainText);
        if (encrypted != null) {
          NioFileUtils.writeFileDsync(secretFile.toPath(), encrypted);
          log("Re-encrypted " + secretFile + " using the new salt.");
          if (isWindows()) {
            Files.setAttribute(secretFile.toPath(), "dos:hidden", Boolean.TRUE);
          }
          success = true;
        }
      }
    } catch (Throwable t) {
      logError(t);
    }

    // An empty file, a null encryption result or any exception all end here, and the file is
    // deleted.
    if (!success) {
      logError(secretFile + " could not be re-encrypted.  Deleting so Xenvironment can recreate.");
      secretFile.delete();
    }
  }


  private void setEnvironmentHome(File argEnvironmentHome) throws IOException {
	  // Move the log into the environment's log directory and keep appending there.
	  if (!_environmentHomeFound.getAndSet(true)) {
      _log.close();
      Path moved = NioFileUtils.moveFileToDir(new File(CIPHERCONVERT_LOG).toPath(), new File(argEnvironmentHome, "log").toPath());
      // CREATE is not needed because the moved file already exists.
      _log = Files.newBufferedWriter(moved, StandardOpenOption.DSYNC, StandardOpenOption.APPEND);
	  }
  }


  /**
	 * Writes the new salt into the given properties, backing up the original file.
	 *
	 * @param argBackupDir
	 * @param argPropertiesFile The properties file to back up
	 * @param argPropertyNames    The property name to replace with the new salt.
	 * @throws IOException
	 */
	private void storeNewSalt(File argBackupDir, File argPropertiesFile, String... argPropertyNames) throws IOException {
	  // Does nothing for a missing file or a missing first property name.
	  if (!argPropertiesFile.exists()) {
	    return;
	  }

	  if (argPropertyNames == null || argPropertyNames.length == 0 || argPropertyNames[0] == null) {
	    return;
	  }

	  PropertiesConfiguration config = new PropertiesConfiguration();
	  try (InputStream stream = Files.newInputStream(argPropertiesFile.toPath())) {
	    new FileHandler(config).load(stream);
	  } catch (ConfigurationException ex) {
	    throw new IOException(ex);
	  }

	  updateProperty(argPropertiesFile, config, argPropertyNames[0]);

	  // replace additional properties (if present)
	  for (int i = 1; i < argPropertyNames.length; i++) {
	    String prop = argPropertyNames[i];
	    if (config.containsKey(prop)) {
	      updateProperty(argPropertiesFile, config, prop);
	    }
	  }

		// The temporary file is made in the same directory so the final rename stays within one
		// file system.
		File temp = File.createTempFile("." + argPropertiesFile.getName(), ".tmp", argPropertiesFile.getParentFile());

		try (Writer out = FileUtils.getFileWriter(temp)) {
			config.write(out);
		} catch (ConfigurationException ex) {
			throw new IOException(ex);
		}
		// The original is moved into the backup directory before the rename, so the target name is
		// free.
		Path backupFile = NioFileUtils.moveFileToDir(argPropertiesFile.toPath(), argBackupDir.toPath());
		log("Backed up '" + argPropertiesFile + "' as '" + backupFile + "'");
		if (!temp.renameTo(argPropertiesFile)) {
			throw new IOException("failed to rename '" + temp + "' to '" + argPropertiesFile + "'");
		}
	}

  private void updateProperty(File argPropertiesFile, PropertiesConfiguration config, String prop) {
    log("Updating '" + prop + "' in '" + argPropertiesFile + "'");
    // setProperty replaces an existing value or adds the key if it is absent.
    config.setProperty(prop, _newSalt);
  }


  /**
   * The salt is never null when built by getManifestInfo; the reboot command may be null.
   */
  private static class CipherManifestInfo {

		final String salt;
		final String rebootCommand;

		CipherManifestInfo(String argSalt, String argRebootCommand) {
			salt = argSalt;
			rebootCommand = argRebootCommand;
		}
	}


	/**
	 * The system properties file is "system.properties" except for XSERVICES_CONFIG; only xstore
	 * and environment have an ant install property name.
	 */
	private enum AppType {
		xstore {
			@Override
			String getAntInstallPropertyName() {
				return "customerId.salt";
			}
		},
		environment {
			@Override
			String getAntInstallPropertyName() {
				return "clientCode.salt";
			}
		},
		XSERVICES_CONFIG {
			@Override
			String getSystemPropertiesFileName() {
				return "xservices.properties";
			}
		},
		other;

		/**
		 * Subclasses override if different.
		 */
		String getAntInstallPropertyName() {
			return null;
		}


		String getSystemPropertiesFileName() {
			return "system.properties";
		}


		/**
		 * Matches exact directory names only; any other name, including "xstore-mobile", maps to
		 * other.
		 */
		private static AppType forName(String argName) {
			switch (argName) {
				case "xservices-config":
					return XSERVICES_CONFIG;
				case "xstore":
					return xstore;
				case "environment":
					return environment;
			}
			return other;
		}
	}

}
