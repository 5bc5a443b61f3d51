package com.fendenex.common;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple profiling tool for measuring how long processes take. Easy to use throughout a process and when done prints
 * all the elapsed times for a process.
 */
public class Profiler {
    /**
     * One Profiler per key, shared by every caller of the static methods; no method here removes
     * an entry.
     */
    private static final Map<String, Profiler> PROFILERS = new HashMap<>();
    private static final DecimalFormat TIME_FORMAT = new DecimalFormat("#.######");

    /**
     * Begins a profile and creates the Profiler if needed
     *
     * @param key the key used to map to this Profiler
     */
    public static void start(String key) {
        // A repeated start on the same key reuses the instance, and doStart discards its earlier
        // checkpoints.
        if (!PROFILERS.containsKey(key)) {
            PROFILERS.put(key, new Profiler());
        }
        PROFILERS.get(key).doStart(key);
    }

    /**
     * Adds an important point as the profile continues.
     *
     * @param key the key used to map to this Profiler
     * @param checkpointName the name used for this point in the process
     */
    public static void checkpoint(String key, String checkpointName) {
        // A key never passed to start is ignored here and in stop.
        Profiler profiler = PROFILERS.get(key);
        if (profiler != null) {
            profiler.addCheckpoint(checkpointName);
        }
    }

    /**
     * Completes the profile
     *
     * @param key the key used to map to this Profiler
     */
    public static void stop(String key) {
        Profiler profiler = PROFILERS.get(key);
        if (profiler != null) {
            profiler.doStop();
        }
    }

    private LinkedHashMap<String, Long> profile = new LinkedHashMap<>();
    private long startTime;
    private long checkpointTime;

    /**
     * Begins a profile
     *
     * @param name the name of the profile
     */
    private void doStart(String name) {
        startTime = System.nanoTime();
        checkpointTime = startTime;
        profile = new LinkedHashMap<>();
        // The key goes in first with a null value so doStop can print it as the header; a
        // checkpoint with the same name keeps that slot and its time is never printed.
        profile.put(name, null);
    }

    /**
     * Adds an important point as the profile continues.
     *
     * @param name the name of the event
     */
    private void addCheckpoint(String name) {
        long time = System.nanoTime();
        // Each delta runs from the previous checkpoint, or from start for the first one.
        long deltaTime = time - checkpointTime;
        checkpointTime = time;
        profile.put(name, deltaTime);
    }

    /**
     * Completes the profile
     */
    private void doStop() {
        long deltaTime = System.nanoTime() - startTime;
        // Measured from start rather than summed from checkpoints; a checkpoint named "Total Time"
        // is overwritten here.
        profile.put("Total Time", deltaTime);

        // Write out profile
        System.out.println("------- PROFILE -------");
        Iterator<Map.Entry<String, Long>> iterator = profile.entrySet().iterator();
        // Print profiler key first
        System.out.println(iterator.next().getKey());
        // Print all checkpoints
        while (iterator.hasNext()) {
            Map.Entry<String, Long> checkpoint = iterator.next();
            // Converts nanoseconds to seconds with up to six decimals, so 1,234,567 ns prints as
            // 0.001235.
            System.out.println(checkpoint.getKey() + " : " + TIME_FORMAT.format(checkpoint.getValue() / 1000000000.0));
        }
        System.out.println("-------   END   -------");
    }
}
