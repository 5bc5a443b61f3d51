/*
 * Finds a module's jar in the modules folder under the station's home and reads the version
 * recorded in that jar's manifest. getVendorVersion builds the path with getModuleFile, reads the
 * main attributes with getVersion, and for the core module falls back to the implementation
 * version of the package Environet was loaded from. The class holds no state and throws if
 * constructed.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.baja.sys.Sys;

/**
 * Reads the configuration of the station's installation: the modules under the home folder and
 * their versions.
 */
public class SystemConfigurationUtils {

    /**
     * Folder of the module jars, below the home folder.
     */
    public static final String MODULES_DIR_NAME = "modules";

    /**
     * Manifest attributes that carry a module's version, in the order they are tried.
     */
    private static final String[] VERSION_ATTRIBUTES = {"Implementation-Version", "Bundle-Version", "Specification-Version"};

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private SystemConfigurationUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @param moduleName a module name, e.g. "environetCore"
     * @return the module's jar under the home folder (it may not exist)
     */
    public static File getModuleFile(String moduleName) {
        // The path is built from the name alone, so a missing jar still yields a File;
        // getVendorVersion checks isFile before opening it.
        return new File(new File(Sys.getNiagaraHome(), MODULES_DIR_NAME), moduleName + ".jar");
    }

    /**
     * Gets the version the vendor gave a module: the version in the manifest of the module's jar
     * under the home folder. For the Environet core module, whose classes are loaded already, the
     * version of the package this class was loaded from is used when the jar can't be read.
     *
     * @param moduleName a module name, e.g. "environetCore"
     * @return the version, or null when none is recorded
     */
    public static String getVendorVersion(String moduleName) {
        // A null or blank name returns null before any file is touched; the trimmed name is used
        // for both the path and the core-module check, so surrounding spaces don't change the
        // result.
        if (moduleName == null || moduleName.trim().isEmpty()) {
            return null;
        }

        String version = null;
        File moduleFile = getModuleFile(moduleName.trim());
        if (moduleFile.isFile()) {
            // try-with-resources closes the jar even when reading fails; a jar without a manifest
            // leaves version null.
            try (JarFile jar = new JarFile(moduleFile)) {
                Manifest manifest = jar.getManifest();
                if (manifest != null) {
                    version = getVersion(manifest.getMainAttributes());
                }
            } catch (IOException e) {
                // A read failure is only logged, and version stays null so the package fallback
                // below can still apply.
                EnvironetLogging.coreWarning(SystemConfigurationUtils.class, "Could not read the manifest of " + moduleFile, e);
            }
        }

        if (version == null && Environet.ENVIRONET_CORE.equals(moduleName.trim())) {
            Package modulePackage = Environet.class.getPackage();
            version = modulePackage == null ? null : modulePackage.getImplementationVersion();
        }
        return version;
    }

    private static String getVersion(Attributes attributes) {
        // The first non-blank attribute wins, trimmed: Bundle-Version " 2.1 " with no
        // Implementation-Version gives "2.1".
        for (String name : VERSION_ATTRIBUTES) {
            String value = attributes.getValue(name);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }
}
