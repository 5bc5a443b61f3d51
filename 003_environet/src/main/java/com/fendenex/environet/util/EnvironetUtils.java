/*
 * Looks up devices, points and their owners in the station tree by walking the component
 * hierarchy. Searches start from the station's Drivers folder and go through findComponents, which
 * collects matches in slot order and does not descend into a match. Devices are either BDevice
 * components or components carrying a DeviceData, and the uuid lookups compare exactly against the
 * DeviceData or StatExt uuid and return the first hit. Every lookup returns null, or an empty
 * list, when there is no station, no root or no match.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.Environet;
import com.fendenex.environet.ext.BStatExt;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Helpers for finding devices, their points and other components in the station tree.
 */
public class EnvironetUtils {

    /**
     * Slot name some devices give their points folder.
     */
    private static final String POINTS_UPPER = "Points";

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private EnvironetUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Finds the device a component belongs to by walking up its parents, rather than asking a
     * proxy extension for its device. Works for points, point extensions and anything else below
     * a device. The web application's devices that are not networked are folders with their
     * DeviceData, and count as devices too.
     *
     * @param component the component to start from (it is returned itself when it is a device)
     * @return the nearest device, or component with a DeviceData, at or above the component, or
     *         null when there is none
     */
    public static BComponent getDeviceForComponentManually(BComplex component) {
        // The walk stops at the station, so the station is never returned, even when it carries a
        // DeviceData.
        for (BComplex current = component; current != null && !(current instanceof BStation); current = current.getParent()) {
            // && binds tighter than ||, so a BComplex that is not a BComponent is tested only
            // against BDevice.
            if (current instanceof BDevice || current instanceof BComponent && DeviceDataUtils.getDeviceData((BComponent) current) != null) {
                return (BComponent) current;
            }
        }
        return null;
    }

    /**
     * Gets the folder holding a device's points: its "points" slot, else its "Points" slot.
     *
     * @param device the device
     * @return the points folder, or null when the device has none
     */
    public static BComponent getPointsFolder(BComponent device) {
        if (device == null) {
            return null;
        }
        // The lowercase slot is tried first, so a device with both slots returns "points". A value
        // in that slot that is not a component falls through to "Points".
        BValue folder = device.get(Environet.POINTS_LOWER);
        if (!(folder instanceof BComponent)) {
            folder = device.get(POINTS_UPPER);
        }
        // A "Points" value that is not a component also gives null.
        return folder instanceof BComponent ? (BComponent) folder : null;
    }

    /**
     * Lists the components of the given class at or below the root, parents before children. The
     * walk does not descend into a match, so nested matches (e.g. a point inside a point) are not
     * listed.
     *
     * @param root  where to start
     * @param clazz the class to look for
     * @return the matches, in slot order
     */
    public static <T> List<T> findComponents(BComponent root, Class<T> clazz) {
        List<T> found = new ArrayList<>();
        if (root != null) {
            collect(root, clazz, found);
        }
        return found;
    }

    private static <T> void collect(BComponent component, Class<T> clazz, List<T> found) {
        // Stopping at a match is what keeps matches nested inside another match out of the list.
        if (clazz.isInstance(component)) {
            found.add(clazz.cast(component));
            return;
        }
        for (BComponent child : component.getChildren(BComponent.class)) {
            collect(child, clazz, found);
        }
    }

    /**
     * Lists the control points of a device: every point below it, but not the points of another
     * device nested in it.
     *
     * @param device the device
     * @return the points, in slot order
     */
    public static List<BControlPoint> getDevicePoints(BComponent device) {
        List<BControlPoint> points = new ArrayList<>();
        if (device != null) {
            // The walk starts at the children, so the device is never tested itself.
            for (BComponent child : device.getChildren(BComponent.class)) {
                collectPoints(child, points);
            }
        }
        return points;
    }

    private static void collectPoints(BComponent component, List<BControlPoint> points) {
        if (component instanceof BControlPoint) {
            points.add((BControlPoint) component);
        } else if (!(component instanceof BDevice)) {
            for (BComponent child : component.getChildren(BComponent.class)) {
                collectPoints(child, points);
            }
        }
    }

    /**
     * @return the station's Drivers folder, or null when no station is running
     */
    public static BComponent getDriversFolder() {
        BStation station = Sys.getStation();
        // For example, this is null during tests or tools that run without a station.
        return station == null ? null : station.getDrivers();
    }

    /**
     * Lists every device under the station's Drivers folder.
     */
    public static List<BDevice> getAllDevices() {
        // A null Drivers folder gives an empty list, because findComponents skips a null root.
        return findComponents(getDriversFolder(), BDevice.class);
    }

    /**
     * Finds the device whose DeviceData carries the given uuid (the web application's collection
     * id).
     *
     * @param uuid the collection id
     * @return the device, or null when no device has it
     */
    public static BDevice findDeviceByUuid(String uuid) {
        // A blank uuid returns null without walking the tree.
        if (uuid == null || uuid.trim().isEmpty()) {
            return null;
        }
        for (BDevice device : getAllDevices()) {
            // Devices without a DeviceData are skipped. The first device found in slot order wins
            // if two share a uuid.
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
            if (deviceData != null && uuid.equals(deviceData.getUuid())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Finds the component, networked device or not, whose DeviceData carries the given uuid (the
     * web application's collection id).
     *
     * @param uuid the collection id
     * @return the component, or null when no component under the Drivers folder has it
     */
    public static BComponent findComponentByUuid(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) {
            return null;
        }
        // This also finds folders that are not networked devices, because the search is for the
        // DeviceData itself. The owner is its parent.
        for (BDeviceData deviceData : findComponents(getDriversFolder(), BDeviceData.class)) {
            if (uuid.equals(deviceData.getUuid())) {
                return deviceData.getParentComponent();
            }
        }
        return null;
    }

    /**
     * Finds the point whose StatExt carries the given uuid (the web application's point id).
     *
     * @param uuid the point id
     * @return the point, or null when no point under the Drivers folder has it
     */
    public static BControlPoint findPointByUuid(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) {
            return null;
        }
        // Because findComponents stops at matches, a point nested inside another point is never
        // checked.
        for (BControlPoint point : findComponents(getDriversFolder(), BControlPoint.class)) {
            BValue statExt = point.get(Environet.STAT_EXT_KEY);
            if (statExt instanceof BStatExt && uuid.equals(((BStatExt) statExt).getUuid())) {
                return point;
            }
        }
        return null;
    }

    /**
     * The ord of a component in the local station, e.g. station:|slot:/Drivers/Network/Device.
     */
    public static BOrd getOrd(BComponent component) {
        // The slot path is appended after "station:|", so the ord resolves only in the local
        // station.
        return BOrd.make("station:|" + component.getSlotPath());
    }
}
