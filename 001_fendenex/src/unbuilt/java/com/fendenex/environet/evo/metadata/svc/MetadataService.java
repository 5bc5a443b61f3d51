/*
 * Builds two metadata responses: the JVM's default time zone with its short name and current UTC
 * offset, and the display names of the device manufacturer, model and type enums. Each call reads
 * the clock and the enum constants afresh.
 */
package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.metadata.jaxrs.entity.DevicesMetadata;
import com.fendenex.environet.evo.metadata.jaxrs.entity.DisplayValueMetadata;
import com.fendenex.environet.evo.metadata.jaxrs.entity.SystemMetadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MetadataService {

    public SystemMetadata getSystemMetadata() {
        SystemMetadata systemMetadata = new SystemMetadata();
        // Calendar.getInstance() uses the default time zone, so this reports the server's zone.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // The daylight-time short name is chosen only when daylight time is in effect at the
        // current date.
        String timezone = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);
        // getOffset includes any daylight-saving shift at this instant, in milliseconds.
        int offset = timeZone.getOffset(new Date().getTime());
        int absOffset = Math.abs(offset);
        // The absolute offset is split into hours and minutes and the sign added back, e.g.
        // -18000000 ms gives "-0500" and 19800000 ms gives "+0530".
        int offsetMinutes = ((absOffset / (60 * 1000)) % 60);
        int offsetHours = ((absOffset / (60 * 60 * 1000)) % 24);
        String sign = offset > 0 ? "+" : "-";
        systemMetadata.setTimezone(timezone);
        systemMetadata.setTimezoneOffset(String.format("%s%02d%02d", sign, offsetHours, offsetMinutes));

        return systemMetadata;
    }

    public DevicesMetadata getDevicesMetadata() {
        DevicesMetadata devicesMetadata = new DevicesMetadata();
        List<String> manufacturerList = new ArrayList<String>();
        for (DeviceManufacturer deviceManufacturer : DeviceManufacturer.values()) {
            manufacturerList.add(deviceManufacturer.getDisplayName());
        }
        devicesMetadata.setManufacturers(manufacturerList);
        List<String> modelList = new ArrayList<String>();
        for (DeviceModel deviceModel : DeviceModel.values()) {
            modelList.add(deviceModel.getDisplayName());
        }
        devicesMetadata.setModels(modelList);
        List<DisplayValueMetadata> deviceTypeList = new ArrayList<DisplayValueMetadata>();
        for (DeviceType deviceType : DeviceType.values()) {
            // Device types carry both the display name and the constant name; manufacturers and
            // models list display names only, in declaration order.
            deviceTypeList.add(new DisplayValueMetadata(deviceType.getDisplayName(), deviceType.name()));
        }
        devicesMetadata.setDeviceTypes(deviceTypeList);
        return devicesMetadata;
    }
}
