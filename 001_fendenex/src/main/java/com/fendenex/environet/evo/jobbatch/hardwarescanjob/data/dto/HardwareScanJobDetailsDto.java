/*
 * JPA entity that adds a device ID and a one-to-one hardware snapshot to the fields inherited from
 * JobDetailsEntity. Because the snapshot is cascaded with orphan removal, persisting, merging or
 * removing these details does the same to the snapshot row. Equality and hashing build on the
 * inherited state and then add the two fields here.
 */
package com.fendenex.environet.evo.jobbatch.hardwarescanjob.data.dto;

import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A hardware scan job details maps to the 'HARDWARE_SCAN_JOB_DETAILS' table in the database.
 * It extends JobDetailsEntity.
 */
@Entity
@Table(name="HARDWARE_SCAN_JOB_DETAILS")
public class HardwareScanJobDetailsDto extends JobDetailsEntity {


	/**
	 * Has no column annotation, so JPA maps it by default naming.
	 */
	private String deviceId;

	/**
	 * With CascadeType.ALL and orphanRemoval, the snapshot row's lifecycle follows these details.
	 * Replacing the snapshot through setHardwareSnapshot and then merging makes the previous
	 * snapshot an orphan that JPA deletes.
	 */
	@OneToOne(orphanRemoval=true, cascade={CascadeType.ALL})
	@JoinColumn(name="HARDWARE_SNAPSHOT_ID")
	private HardwareSnapshotDto hardwareSnapshot;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public HardwareSnapshotDto getHardwareSnapshot() {
		return hardwareSnapshot;
	}

	public void setHardwareSnapshot(HardwareSnapshotDto hardwareSnapshot) {
		this.hardwareSnapshot = hardwareSnapshot;
	}

	/**
	 * The hash includes the id, through the base class, which is assigned on persist, so a new instance hashes differently
	 * once stored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result + ((hardwareSnapshot == null) ? 0 : hardwareSnapshot.hashCode());
		return result;
	}

	/**
	 * The getClass check requires exactly the same runtime class, so a subclass instance never
	 * equals this one. The field checks treat two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		HardwareScanJobDetailsDto other = (HardwareScanJobDetailsDto) obj;
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (hardwareSnapshot == null) {
			if (other.hardwareSnapshot != null)
				return false;
		} else if (!hardwareSnapshot.equals(other.hardwareSnapshot))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The device ID is printed under the label hardwareId.
		return "HardwareScanJobDetailsDto [id=" + getId() + ", hardwareId=" + deviceId + ", hardwareSnapshot=" + hardwareSnapshot + "]";
	}
}
