/*
 * JPA entity holding one hardware update job's settings on top of the shared job-detail fields. It
 * owns two one-to-one links to hardware snapshots, which are saved, merged and removed together
 * with it. Value equality and hashing combine the base class result with every field declared
 * here, including the linked snapshots, and toString prints the same fields along with the id.
 */
package com.fendenex.environet.evo.jobbatch.hardwareupdatejob.data.dto;

import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Stored form of a hardware update job's settings, one row in HARDWARE_UPDATE_JOB_DETAILS. Fields
 * shared with other job details come from JobDetailsEntity.
 */
@Entity
@Table(name = "HARDWARE_UPDATE_JOB_DETAILS")
public class HardwareUpdateJobDetailsDto extends JobDetailsEntity {

    private String deviceId;

    private String protocol;

    private boolean isSingleTemplate;

    /**
     * Stored as a single string, whereas the REST type HardwareUpdateJob carries a list; neither
     * class converts between the two.
     */
    private String broadcastIps;

    private boolean useIPv6;

    /**
     * Boxed so that an unset duration stays null, unlike the two boolean flags, which default to
     * false.
     */
    private Integer duration;

    /**
     * Persisted as the constant's name, so renaming a constant stops existing rows from mapping
     * back, while reordering the constants does not matter.
     */
    @Enumerated(EnumType.STRING)
    private DeviceService.BatchUpdateListMode batchUpdateListMode;

    /**
     * Cascade ALL with orphan removal means persisting, merging or removing this row does the same
     * to the template. Replacing or nulling the field deletes the old template row at flush. The
     * foreign key column lives in this table.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "HARDWARE_TEMPLATE_ID")
    private HardwareSnapshotDto hardwareTemplate;

    /**
     * Same ownership rules as the template, through its own column.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "HARDWARE_SNAPSHOT_ID")
    private HardwareSnapshotDto hardwareSnapshot;

    public boolean isSingleTemplate() {
        return isSingleTemplate;
    }

    public void setSingleTemplate(boolean isSingleTemplate) {
        this.isSingleTemplate = isSingleTemplate;
    }

    public boolean isUseIPv6() {
        return useIPv6;
    }

    public void setUseIPv6(boolean useIPv6) {
        this.useIPv6 = useIPv6;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public DeviceService.BatchUpdateListMode getBatchUpdateListMode() {
        return batchUpdateListMode;
    }

    public void setBatchUpdateListMode(DeviceService.BatchUpdateListMode batchUpdateListMode) {
        this.batchUpdateListMode = batchUpdateListMode;
    }

    public HardwareSnapshotDto getHardwareTemplate() {
        return hardwareTemplate;
    }

    public void setHardwareTemplate(HardwareSnapshotDto hardwareTemplate) {
        this.hardwareTemplate = hardwareTemplate;
    }

    public HardwareSnapshotDto getHardwareSnapshot() {
        return hardwareSnapshot;
    }

    public void setHardwareSnapshot(HardwareSnapshotDto hardwareSnapshot) {
        this.hardwareSnapshot = hardwareSnapshot;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBroadcastIps() {
        return broadcastIps;
    }

    public void setBroadcastIps(String broadcastIps) {
        this.broadcastIps = broadcastIps;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * The hash includes the generated id, through the base class, which changes when persist
     * assigns it. An unsaved instance put in a HashSet can therefore no longer be found there after
     * it is saved.
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 31 before adding the next field's hash. Null fields add 0, and
        // booleans add 1231 for true or 1237 for false, the same values Boolean.hashCode uses.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((batchUpdateListMode == null) ? 0 : batchUpdateListMode.hashCode());
        result = prime * result + ((broadcastIps == null) ? 0 : broadcastIps.hashCode());
        result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
        result = prime * result + ((duration == null) ? 0 : duration.hashCode());
        // Hashing the linked snapshots calls their own hashCode, so a change inside a snapshot
        // changes this object's hash too.
        result = prime * result + ((hardwareSnapshot == null) ? 0 : hardwareSnapshot.hashCode());
        result = prime * result + ((hardwareTemplate == null) ? 0 : hardwareTemplate.hashCode());
        result = prime * result + (isSingleTemplate ? 1231 : 1237);
        result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
        result = prime * result + (useIPv6 ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only objects that the base class equals already accepts reach the checks below.
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class match, so an instance of any subclass never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HardwareUpdateJobDetailsDto other = (HardwareUpdateJobDetailsDto) obj;
        // Enum constants are singletons, so identity comparison is enough here.
        if (batchUpdateListMode != other.batchUpdateListMode) {
            return false;
        }
        if (broadcastIps == null) {
            if (other.broadcastIps != null) {
                return false;
            }
        } else if (!broadcastIps.equals(other.broadcastIps)) {
            return false;
        }
        if (deviceId == null) {
            if (other.deviceId != null) {
                return false;
            }
        } else if (!deviceId.equals(other.deviceId)) {
            return false;
        }
        if (duration == null) {
            if (other.duration != null) {
                return false;
            }
        } else if (!duration.equals(other.duration)) {
            return false;
        }
        // Snapshots compare through their own equals, so this result depends on how
        // HardwareSnapshotDto defines equality.
        if (hardwareSnapshot == null) {
            if (other.hardwareSnapshot != null) {
                return false;
            }
        } else if (!hardwareSnapshot.equals(other.hardwareSnapshot)) {
            return false;
        }
        if (hardwareTemplate == null) {
            if (other.hardwareTemplate != null) {
                return false;
            }
        } else if (!hardwareTemplate.equals(other.hardwareTemplate)) {
            return false;
        }
        if (isSingleTemplate != other.isSingleTemplate) {
            return false;
        }
        if (protocol == null) {
            if (other.protocol != null) {
                return false;
            }
        } else if (!protocol.equals(other.protocol)) {
            return false;
        }
        if (useIPv6 != other.useIPv6) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Concatenation calls toString on both snapshots, so their text is embedded in the output.
        return "HardwareUpdateJobDetailsDto [id=" + getId() + ", deviceId=" + deviceId
            + ", protocol=" + protocol + ", isSingleTemplate=" + isSingleTemplate
            + ", broadcastIps=" + broadcastIps + ", useIPv6=" + useIPv6 + ", duration="
            + duration + ", batchUpdateListMode=" + batchUpdateListMode
            + ", hardwareTemplate=" + hardwareTemplate + ", hardwareSnapshot="
            + hardwareSnapshot + "]";
    }
}
