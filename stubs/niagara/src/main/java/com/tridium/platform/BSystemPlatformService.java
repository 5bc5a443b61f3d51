// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.platform;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.sys.station.Station;

/**
 * The host platform as the station sees it. JVM, OS, time, CPU and memory figures are read live
 * from this JVM (memory in bytes, CPU in percent); the settings are slots. The stand-in has no
 * watchdog or platform daemon, so those slots default to none / 0. While auto-save is enabled the
 * station is saved every stationAutoSaveFrequency. A restart stops and starts the station's
 * component tree.
 */
public class BSystemPlatformService extends BComponent {
    public static final Property niagaraVersion = newProperty(0, version(), null);
    public static final Property hostId = newProperty(0, hostId(), null);
    /**
     * The model is this fixed text, where the real platform service reports the host's hardware
     * model.
     */
    public static final Property model = newProperty(0, "stand-in station", null);
    public static final Property engineWatchdogPolicy = newProperty(0, "none", null);
    public static final Property engineWatchdogTimeout = newProperty(0, BRelTime.DEFAULT, null);
    public static final Property isStationAutoSaveEnabled = newProperty(0, false, null);
    public static final Property stationAutoSaveFrequency = newProperty(0, BRelTime.DEFAULT, null);
    public static final Property stationSaveBackupCount = newProperty(0, 0, null);
    public static final Property timezoneDayModeSupport = newProperty(0, "none", null);
    public static final Property localDaemonAccess = newProperty(0, "none", null);
    public static final Property localDaemonPort = newProperty(0, 0, null);
    public static final Property allowStationRestart = newProperty(0, true, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

    private ScheduledExecutorService autoSave;

    private static String version() {
        String v = BSystemPlatformService.class.getPackage().getImplementationVersion();
        return v == null ? "stand-in" : "stand-in " + v;
    }

    /** Derived from the host name, so it is stable on one machine. */
    private static String hostId() {
        String name = Sys.getLocalHost().getHostName();
        return "Host-" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
    }

    private static OperatingSystemMXBean os() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    public String getJavaVmName() {
        return System.getProperty("java.vm.name");
    }

    public String getJavaVmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public String getJavaVmVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getOsArch() {
        return System.getProperty("os.arch");
    }

    public String getOsName() {
        return System.getProperty("os.name");
    }

    public String getOsVersion() {
        return System.getProperty("os.version");
    }

    public String getModel() {
        return getString(model);
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public BAbsTime getSystemTime() {
        return Clock.time();
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** Recent CPU load of the whole machine. */
    public int getCurrentCpuUsage() {
        if (os() instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean) os()).getCpuLoad();
            return load < 0 ? 0 : (int) Math.round(load * 100);
        }
        return 0;
    }

    /** CPU used by this JVM since it started, as a share of all processors. */
    public int getOverallCpuUsage() {
        if (os() instanceof com.sun.management.OperatingSystemMXBean) {
            long cpuNanos = ((com.sun.management.OperatingSystemMXBean) os()).getProcessCpuTime();
            long upMillis = Math.max(1L, ManagementFactory.getRuntimeMXBean().getUptime());
            return (int) Math.round(100.0 * cpuNanos / 1_000_000.0 / upMillis / getNumCpus());
        }
        return 0;
    }

    public int getNumCpus() {
        return Runtime.getRuntime().availableProcessors();
    }

    public long getTotalPhysicalMemory() {
        return os() instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) os()).getTotalMemorySize() : 0L;
    }

    public long getFreePhysicalMemory() {
        return os() instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) os()).getFreeMemorySize() : 0L;
    }

    public String getEngineWatchdogPolicy() {
        return getString(engineWatchdogPolicy);
    }

    public BRelTime getEngineWatchdogTimeout() {
        return (BRelTime) get(engineWatchdogTimeout);
    }

    public boolean getIsStationAutoSaveEnabled() {
        return getBoolean(isStationAutoSaveEnabled);
    }

    public void setIsStationAutoSaveEnabled(boolean v) {
        setBoolean(isStationAutoSaveEnabled, v, null);
    }

    public BRelTime getStationAutoSaveFrequency() {
        return (BRelTime) get(stationAutoSaveFrequency);
    }

    public void setStationAutoSaveFrequency(BRelTime v) {
        set(stationAutoSaveFrequency, v, null);
    }

    public int getStationSaveBackupCount() {
        return getInt(stationSaveBackupCount);
    }

    public void setStationSaveBackupCount(int v) {
        setInt(stationSaveBackupCount, v, null);
    }

    public String getTimezoneDayModeSupport() {
        return getString(timezoneDayModeSupport);
    }

    public String getLocalDaemonAccess() {
        return getString(localDaemonAccess);
    }

    public int getLocalDaemonPort() {
        return getInt(localDaemonPort);
    }

    public boolean getAllowStationRestart() {
        return getBoolean(allowStationRestart);
    }

    public void setAllowStationRestart(boolean v) {
        setBoolean(allowStationRestart, v, null);
    }

    @Override
    public void started() {
        scheduleAutoSave();
    }

    @Override
    public void stopped() {
        cancelAutoSave();
    }

    @Override
    public void changed(Property property, Context cx) {
        if (property == isStationAutoSaveEnabled || property == stationAutoSaveFrequency) {
            scheduleAutoSave();
        }
    }

    private synchronized void scheduleAutoSave() {
        cancelAutoSave();
        long period = getStationAutoSaveFrequency().getMillis();
        if (!isRunning() || !getIsStationAutoSaveEnabled() || period <= 0) {
            return;
        }
        autoSave = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StationAutoSave");
            t.setDaemon(true);
            return t;
        });
        autoSave.scheduleAtFixedRate(() -> {
            try {
                Station.saveSync();
            } catch (Exception e) {
                Logger.getLogger("station").log(Level.WARNING, "Auto-save failed", e);
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelAutoSave() {
        if (autoSave != null) {
            autoSave.shutdownNow();
            autoSave = null;
        }
    }

    /** Stops and starts the local station on a thread of its own, so the caller's request can finish. */
    public void restartStation() {
        BStation station = Sys.getStation();
        if (!getAllowStationRestart() || station == null) {
            throw new IllegalStateException(station == null ? "No station to restart" : "Station restart is not allowed");
        }
        // Unlike the real platform service, which has the station's process restarted, this stops
        // and starts the component tree inside the same JVM, so static fields and JVM-wide
        // settings carry over the restart.
        Thread restart = new Thread(() -> {
            station.stop();
            station.start();
        }, "StationRestart");
        restart.start();
    }
}
