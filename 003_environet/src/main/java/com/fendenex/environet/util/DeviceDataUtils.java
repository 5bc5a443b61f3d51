package com.fendenex.environet.util;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;

import javax.baja.sys.BComponent;

public class DeviceDataUtils {
    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private DeviceDataUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Gets the device data for the given device
     *
     * @param device the device to look in
     * @return the "DeviceData" child, else the first BDeviceData child, or null if none is found
     */
    public static BDeviceData getDeviceData(BComponent device) {
        BDeviceData deviceData = null;
        if (device != null) {

            // A child named "DeviceData" takes priority. Otherwise the first BDeviceData child by
            // slot order is used.
            if (device.get("DeviceData") != null) {
                deviceData = (BDeviceData) device.get("DeviceData");
            } else if (device.getChildren(BDeviceData.class).length > 0) {
                deviceData = device.getChildren(BDeviceData.class)[0];
            }
        }
        return deviceData;
    }

    /**
     * Updates the device data from the given template.
     *
     * @param deviceData The device data taking the updated template properties
     * @param template   The template containing the property values.
     */
    public static void UpdateDeviceDataFromTemplate(BDeviceData deviceData, NiagaraComponentDto template) {
        // A null template field leaves the current value. Empty strings do overwrite it.
        if (template.getLocationName() != null) {
            deviceData.setLocation(template.getLocationName());
        }
        if (template.getDeviceName() != null) {
            deviceData.setDeviceName(template.getDeviceName());
        }
        if (template.getRackName() != null) {
            deviceData.setRackName(template.getRackName());
        }
        if (template.getCircuitName() != null) {
            deviceData.setCircuitName(template.getCircuitName());
        }
        if (template.getTenantId() != null) {
            deviceData.setTenantId(template.getTenantId());
        }
        if (template.getTenantName() != null) {
            deviceData.setTenantName(template.getTenantName());
        }
        if (template.getGroupPath() != null) {
            deviceData.setGroupPath(template.getGroupPath());
        }
        if (template.getAlarmSourceName() != null) {
            deviceData.setAlarmSource(template.getAlarmSourceName());
        }
    }
    /**
     * Move DeviceData from source to destination
     */
    public static void moveDeviceDataToDifferentFolder(BComponent sourceComponent, BComponent destinationComponent) {
        BComponent deviceData = (BComponent) sourceComponent.get("DeviceData");
        if (deviceData == null) {
            return;
        }
        //capture/store device specific Enabled/UUID fields and re-add after move
        String uuId = ((BDeviceData) deviceData).getUuid();
        boolean isEnabled = ((BDeviceData) deviceData).getEnabled();

        sourceComponent.remove(deviceData.getName());

        destinationComponent.add("DeviceData", deviceData);

        // The moved component is read back from the destination so the saved uuid and enabled
        // values are applied to it there.
        BDeviceData newDeviceData = getDeviceData(destinationComponent);
        if (newDeviceData != null) {
            newDeviceData.setUuid(uuId);
            newDeviceData.setEnabled(isEnabled);
        }
    }

}
