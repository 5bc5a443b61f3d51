/*
 * Maps one firmware update job details row to the FIRMWARE_UPDATE_JOB_DETAILS table. It adds three
 * things to the shared job details base: the target device id, the id of the firmware to install
 * and a hardware snapshot. The firmware is kept only as its id, and the service resolves it to a
 * full object when the row is turned into a job. The snapshot is a mapped one-to-one entity that
 * is saved and removed along with this row.
 */
package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.dto;

import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "FIRMWARE_UPDATE_JOB_DETAILS")
public class FirmwareUpdateJobDetailsDto extends JobDetailsEntity {
	
	private String deviceId; 
	private Long firmwareId;
	
	/**
	 * With cascade ALL and orphan removal, saving or deleting this row does the same to its
	 * snapshot, and replacing the snapshot through the setter deletes the old snapshot row when
	 * changes are flushed.
	 */
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "HARDWARE_SNAPSHOT_ID")
	private HardwareSnapshotDto hardwareSnapshot;
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Long getFirmwareId() {
		return firmwareId;
	}

	public void setFirmwareId(Long firmwareId) {
		this.firmwareId = firmwareId;
	}
	
	public HardwareSnapshotDto getHardwareSnapshot() {
		return hardwareSnapshot;
	}

	public void setHardwareSnapshot(HardwareSnapshotDto hardwareSnapshot) {
		this.hardwareSnapshot = hardwareSnapshot;
	}

	/**
	 * The hash includes the id, through the base class, which is assigned on persist, so an
	 * instance put in a hash-based collection before persist is then filed under the wrong hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result
				+ ((firmwareId == null) ? 0 : firmwareId.hashCode());
		result = prime * result
				+ ((hardwareSnapshot == null) ? 0 : hardwareSnapshot.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base class fields are checked first, then the exact runtime class, so an instance of
		// a subclass never equals an instance of this class.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FirmwareUpdateJobDetailsDto other = (FirmwareUpdateJobDetailsDto) obj;
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (firmwareId == null) {
			if (other.firmwareId != null)
				return false;
		} else if (!firmwareId.equals(other.firmwareId))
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
		return "FirmwareUpdateJobDetailsDto [id=" + getId() + ", deviceId="
				+ deviceId + ", firmwareId=" + firmwareId
				+ ", hardwareSnapshot=" + hardwareSnapshot + "]";
	}
}
