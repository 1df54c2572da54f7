/*
 * Builds one deployable jar by merging dtv-crypto-convert.jar, each file ending in ".jar" under
 * lib/ext, and the util and version jars, all found under a root directory. The setters supply the
 * salt, optional reboot commands and output directory. make() then copies each kept entry name
 * once, in jar order, into a new zip whose first entry is xenvironment.zip. Only the
 * crypto-convert manifest is kept, rewritten to start CipherConverterSilentMain and to carry the
 * new salt and any reboot command. On an I/O or runtime failure the partly written jar is deleted
 * and the exception rethrown.
 */
package dtv.crypto.convert;

import dtv.util.FileUtils;
import dtv.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Builds a fat jar that can be deployed with XStore to handle a salt change.
 */
class DeployableJarMaker {

    /**
     * Reboot command copied into the manifest; when it is null no Linux reboot attribute is
     * written.
     */
    private String _linuxRebootCommand;
    /**
     * Salt written into the manifest; setNewSalt only stores values of at least eight characters.
     */
    private String _newSalt;
    private String _outputDirectory;
    /**
     * Directory whose lib and lib/ext subdirectories supply the jars to merge.
     */
    private File _rootDir;
    private String _windowsRebootCommand;

    /**
     * Defaults the root to the canonical working directory; if canonicalization fails, the
     * relative "." file is kept instead.
     */
    DeployableJarMaker() {
        File rootDir = new File(".");
        try {
            rootDir = rootDir.getCanonicalFile();
        } catch (IOException ex) {
        }
        _rootDir = rootDir;
    }

    /**
     * Returns the new jar file, or throws after deleting whatever had been written.
     */
    File make()
        throws IOException {

        File fatJar = null;
        try {

            File libDir = new File(_rootDir, "lib");
            File libExtDir = new File(libDir, "ext");
            // Order matters: when two jars hold the same entry name, the one earlier in this list
            // wins, so crypto-convert classes take precedence over ext and util jars.
            List<File> jarFiles = new LinkedList<>();

            jarFiles.add(new File(libDir, "dtv-crypto-convert.jar"));
            // listFiles returns null when the path is missing or is not a directory, hence the
            // explicit check.
            File[] extJars = libExtDir.listFiles();
            if(extJars == null) {
                throw new FileNotFoundException(libExtDir + " is not a readable directory");
            }
            for(File jar : extJars) {
                if(jar.getName().endsWith(".jar")) {
                    jarFiles.add(jar);
                }
            }
            jarFiles.add(new File(libDir, "dtv-util.jar"));
            jarFiles.add(new File(libDir, "dtv-version.jar"));

            // The millisecond suffix gives each run its own file name unless two runs fall in the
            // same millisecond; a null output directory leaves the file relative to the working
            // directory.
            fatJar = new File(_outputDirectory, "00-changesalt-xstore-"
                + System.currentTimeMillis() + ".jar");

            // Track names of entries that have been included in the jar file.
            Set<String> entryNames = new HashSet<>();

            try (OutputStream fileOut = FileUtils.getOutputStream(fatJar);
                ZipOutputStream zipOut = new ZipOutputStream(fileOut);) {

                // Start with an empty zip entry named xenvironment.zip.
                zipOut.putNextEntry(new ZipEntry("xenvironment.zip"));
                zipOut.write(new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
                zipOut.closeEntry();

                for(File jar : jarFiles) {
                    try (JarFile jf = new JarFile(jar)) {

                        Enumeration<JarEntry> entries = jf.entries();
                        while(entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            // Entries matching any test below are left out entirely; signature
                            // files would otherwise carry digests of their source jar rather than
                            // of the merged one.
                            String entryName = entry.getName();
                            // explicitly ignore directories and module-info.
                            if(!entry.isDirectory()
                                && !entryName.equals("module-info.class")
                                && !entryName.startsWith("META-INF/versions/")
                                && !(entryName.startsWith("META-INF/") && entryName
                                    .endsWith(".SF"))
                                && !entryName.endsWith(".RSA")
                                && !entryName.endsWith("Log4j2Plugins.dat")) {

                                // Manifests from every jar other than dtv-crypto-convert.jar land
                                // here and are dropped, so the output holds at most one manifest.
                                if(entryName.equals(JarFile.MANIFEST_NAME)) {
                                    if(jar.getName().equals(
                                        "dtv-crypto-convert.jar")) {

                                        // rewrite the manifest file so that the
                                        // crypto convert main class is used.
                                        zipOut.putNextEntry(new ZipEntry(
                                            JarFile.MANIFEST_NAME));
                                        try (InputStream entryIn = jf
                                            .getInputStream(entry)) {
                                            Manifest manifest = new Manifest(
                                                entryIn);
                                            Attributes mainAttributes = manifest
                                                .getMainAttributes();
                                            // Main-Class is overwritten so that running the merged
                                            // jar starts the silent converter, whatever entry
                                            // point the source manifest named.
                                            mainAttributes
                                                .put(
                                                    Name.MAIN_CLASS,
                                                    CipherConverterSilentMain.class
                                                        .getName());
                                            // The salt attribute is always written, but the reboot
                                            // attributes only when a command was set, so an
                                            // unchecked platform leaves no attribute at all.
                                            mainAttributes.put(new Name(
                                                CipherConverterSilentMain.NEW_SALT), _newSalt);
                                            if(!StringUtils.isEmpty(_linuxRebootCommand)) {
                                                mainAttributes
                                                    .put(
                                                        new Name(
                                                            CipherConverterSilentMain.LINUX_REBOOT),
                                                        _linuxRebootCommand);
                                            }
                                            if(!StringUtils.isEmpty(_windowsRebootCommand)) {
                                                mainAttributes
                                                    .put(
                                                        new Name(
                                                            CipherConverterSilentMain.WINDOWS_REBOOT),
                                                        _windowsRebootCommand);
                                            }
                                            // Manifest.write flushes without closing, so the zip
                                            // stream stays open for the entries that follow.
                                            manifest.write(zipOut);
                                        }
                                        zipOut.closeEntry();
                                    }
                                }
                                else if(entryNames.add(entryName)) {
                                    // entryNames.add returned true, so this is the first
                                    // occurrence of the name; later duplicates from other jars are
                                    // skipped without notice.
                                    zipOut.putNextEntry(clone(entry));
                                    try (InputStream entryIn = jf
                                        .getInputStream(entry)) {
                                        // Reads the decompressed bytes of the source entry; the
                                        // output stream compresses them again.
                                        IOUtils.copy(entryIn, zipOut);
                                    }
                                    zipOut.closeEntry();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (IOException | RuntimeException ex) {
            // we're not going to leave partial progress on the system.
            if(fatJar != null && fatJar.exists()) {
                // Only the partial output is removed; the original exception is rethrown unchanged
                // to the caller.
                fatJar.delete();
            }
            throw ex;
        }

        return fatJar;
    }

    /**
     * Maps the checkbox state to a fixed Linux reboot command, or to null so that no attribute is
     * written.
     */
    DeployableJarMaker setLinuxReboot(boolean argSelected) {
        _linuxRebootCommand = argSelected ? "sudo /sbin/shutdown -r now"
            : null;
        return this;
    }

    DeployableJarMaker setNewSalt(String argNewSalt) {
        // Rejects null and anything under eight characters; for example, a seven-character salt
        // throws "weak salt" before any jar is built.
        if(argNewSalt == null || argNewSalt.length() < 8) {
            throw new IllegalArgumentException("weak salt");
        }

        _newSalt = argNewSalt;
        return this;
    }

    /**
     * May be relative, in which case it is resolved against the working directory when the output
     * file is created.
     */
    DeployableJarMaker setOutputDirectory(String argDirectory) {
        _outputDirectory = argDirectory;
        return this;
    }

    /**
     * Replaces the constructor's default root and must be called before make() to take effect.
     */
    DeployableJarMaker setRootDir(File argRootDir) {
        _rootDir = argRootDir;
        return this;
    }

    DeployableJarMaker setWindowsReboot(boolean argSelected) {
        _windowsRebootCommand = argSelected ? "shutdown.exe /r /t 5 /f /d 4:1"
            : null;
        return this;
    }

    /**
     * Copies only the name, times and extra field, leaving method, sizes and CRC unset so
     * ZipOutputStream computes them for the recompressed data; copied compressed sizes would not
     * match what it writes.
     */
    private ZipEntry clone(ZipEntry argEntry) {
        ZipEntry entry = new ZipEntry(argEntry.getName());
        FileTime creationTime = argEntry.getCreationTime();
        if (creationTime != null) {
            entry.setCreationTime(creationTime);
        }
        FileTime lastAccessTime = argEntry.getLastAccessTime();
        if (lastAccessTime != null) {
            entry.setLastAccessTime(lastAccessTime);
        }
        FileTime lastModifiedTime = argEntry.getLastModifiedTime();
        if (lastModifiedTime != null) {
            entry.setLastModifiedTime(lastModifiedTime);
        }
        byte[] extra = argEntry.getExtra();
        if (extra != null && extra.length > 0) {
            entry.setExtra(extra);
        }
        return entry;
    }
}
