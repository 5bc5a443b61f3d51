package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.updateScripts.UpdateScript;

import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;

import org.reflections.Reflections;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class UpdateService {

    private final ApplicationContext applicationContext;
    private final SchemaVersionService schemaVersionService;

    /**
     * A stored schema version of "0" marks a fresh install, which needs no update scripts.
     */
    static final String INSTALL_SCHEMA_VERSION = "0";

    /**
     * Determine the current schema version and apply all required dynamic updates in order to bring the schema to the current version ready for use.
     *
     * @param currentVersion is the current application version.
     */
    public void performUpdates(String currentVersion) {

        if (null == currentVersion) {
            // Can't update unless we know the version we are upgrading to.
            return;
        }

        EvoLogger.info("Product version: " + currentVersion);

        // Get existing schema version.
        String schemaVersion = getSchemaVersion();
        if (schemaVersion.equals(INSTALL_SCHEMA_VERSION)) {
            // Special case for install - skip updates and sync schema version with product version.
            updateSchemaVersion(currentVersion);
            EvoLogger.info("Schema version: " + currentVersion);
            return;
        } else {
            EvoLogger.info("Schema version: " + schemaVersion);
            if (schemaVersion.equals(currentVersion)) {
                // Versions in sync so nothing to do.
                return;
            }
        }

        int count = 0;
        // If a script fails, this holds the last script version written, so the next start resumes
        // after it.
        String lastVersionApplied = schemaVersion;
        try {
            // Run updates according to the version number set in each update script.
            Map<String, UpdateScript> updateScripts = loadUpdateScripts("com.fendenex.environet.evo.updateScripts");
            for (Map.Entry<String, UpdateScript> updateScriptEntry : updateScripts.entrySet()) {
                String version = updateScriptEntry.getKey();
                UpdateScript updateScript = updateScriptEntry.getValue();
                // Ordering is numeric per part, so "1.10" runs after "1.9".
                if (compareVersionStrings(version, schemaVersion) <= 0) {
                    // Version is the same or lower than the current schema version so don't perform this update.
                    continue;
                }
                EvoLogger.info("Performing version " + version + " update.");
                // The schema version is saved after each script, not once at the end, so finished
                // scripts are not run again.
                updateScript.runUpdate();
                updateSchemaVersion(version);
                lastVersionApplied = version;
                count++;
            }
            // Ensure schema version is up-to-date with the current application version.
            if (!lastVersionApplied.equals(currentVersion)) {
                updateSchemaVersion(currentVersion);
                lastVersionApplied = currentVersion;
            }
        } catch (Exception e) {
            // Any failure stops later scripts and skips syncing to the product version.
            EvoLogger.severe("Error performing dynamic updates.", e);
        } finally {
            EvoLogger.info(count + " dynamic update(s) applied.");
            EvoLogger.info("Schema version is now: " + lastVersionApplied);
        }
    }

    /**
     * Every UpdateScript subtype must be a Spring bean with a version; otherwise startup of
     * updates fails here.
     */
    Map<String, UpdateScript> loadUpdateScripts(String packageName) {
        // Create tree map ensuring that entries are ordered by version.
        Map<String, UpdateScript> updateScripts = new TreeMap<>(this::compareVersionStrings);
        // Load up all update script classes in the provided package name and its sub packages.
        final Reflections reflections = new Reflections(packageName);
        reflections.getSubTypesOf(UpdateScript.class).forEach(clazz -> {
            try {
                UpdateScript updateScript = (UpdateScript)applicationContext.getBean(clazz);
                if (updateScript.getVersion() == null) {
                    throw new Exception("Script version is not set.");
                }
                // With this comparator "1.2" and "1.2.0" are equal keys, so they count as
                // duplicates.
                if (updateScripts.containsKey(updateScript.getVersion())) {
                    throw new Exception("Script version is already loaded.");
                }
                updateScripts.put(updateScript.getVersion(), updateScript);
            } catch (Exception e) {
                throw new RuntimeException("Error loading update script " + clazz.getName() + ".", e);
            }
        });
        return updateScripts;
    }

    String getSchemaVersion() {
        return schemaVersionService.getSchemaVersion();
    }

    void updateSchemaVersion(String version) {
        schemaVersionService.updateSchemaVersion(version);
    }

    /**
     * Every dot-separated part must be an integer. Missing parts count as 0, so "2" equals "2.0.0"
     * and "1.2" is below "1.2.1". A null string compares like "0".
     */
    private int compareVersionStrings(String a, String b) {
        String[] aParts = a != null ? a.split("\\.") : new String[]{};
        String[] bParts = b != null ? b.split("\\.") : new String[]{};
        int length = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < length; i++) {
            String aPart = aParts.length > i ? aParts[i] : "0";
            String bPart = bParts.length > i ? bParts[i] : "0";
            int result = new Integer(aPart).compareTo(Integer.parseInt(bPart));
            if (result != 0) return result;
        }
        return 0;
    }
}
