package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ImdgService {
	
    /**
     * Constant names are used as the distributed map names, so renaming one switches to a
     * different map.
     */
    public enum DistributedMapName {
        POINT_VALUE,
        POINT_STATUS,
        COMPONENT_STATUS,
        LAST_SUCCESSFUL_POLL,
        USER_AUTH_SCHEME
    }

    private HazelcastInstance hazelcastInstance;

    private static ImdgService instance = new ImdgService();

    private ImdgService() {
    }

    public static synchronized ImdgService getInstance() {
        return instance;
    }

    /**
     * Initializes this IMDG representer with an existing hazelcast servvice.
     */
    void initialize(HazelcastInstance hazelcastInstance) {
        // Called by either manager's startup; a later call replaces the instance for all callers.
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Retrieves a local copy of the entries of the distributed map with the specified name.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(DistributedMapName mapName) {
        Map<K, V> results = new HashMap<K, V>() ;
        // Before initialize, or while the instance is not running, this returns an empty map
        // instead of failing.
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            IMap<K, V> map = hazelcastInstance.<K, V>getMap(mapName.name());
            if (map != null) {
                // Entries are copied, so later changes to the distributed map do not show up in
                // the result.
                map.forEach(results::put);
            }
        }
        return results;
    }

    /**
     * Retrieves multiple values from the specified distributed map.
     */
    @SuppressWarnings("unchecked")
    public <K, V> List<V> getMapValues(DistributedMapName mapName, List<K> keys) {
        List<V> results = new ArrayList<V>();
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            IMap<K, V> map = hazelcastInstance.<K, V>getMap(mapName.name());
            // A null or empty key list gives an empty result without contacting the map.
            if (map != null && CollectionUtils.isNotEmpty(keys)) {
                // Duplicate keys are collapsed, absent keys are left out, and the order follows
                // getAll's result rather than the key list.
                results.addAll(map.getAll(new HashSet<K>(keys)).values());
            }
        }
        return results;
    }

    /**
     * Retrieves a single value from a distributed map.
     */
    public <K, V> V getMapValue(DistributedMapName mapName, K key) {
        List<V> results = getMapValues(mapName, Collections.singletonList(key));
        // Null when the key is absent or the instance is not running.
        return CollectionUtils.isNotEmpty(results) ? results.get(0) : null;
    }

    /**
     * Sets the value of the map entry with the specified key in the specified distributed map
     */
    public <K, V> void setMapValue(DistributedMapName mapName, K key, V value) {
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            IMap<K, V> map = hazelcastInstance.<K, V>getMap(mapName.name());
            // Null keys or values are ignored, and a value equal to the stored one is not written
            // again.
            if (map != null && key != null && value != null && !value.equals(map.get(key))) {
                map.set(key, value);
            }
        }
    }

    /**
     * Removes the map entry with the given key from the specified distributed map.
     */
    public void remove(DistributedMapName mapName, String key) {
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            // While not running, the remove is skipped silently.
            hazelcastInstance.getMap(mapName.name()).remove(key);
        }
    }

}
