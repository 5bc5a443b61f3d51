package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.dto;

import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDetailsDto;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Stores the device and firmware as plain ids, not as associations, so deleting either leaves this
 * row unchanged.
 */
@Entity
@Table(name = "FIRMWARE_UPDATE_JOB_DETAILS")
public class FirmwareUpdateJobDetailsDto extends JobDetailsDto {
	/**
	 * Ids come from the FIRMWARE_UPDATE_JOB_DETAILS_SEQ row of SEQUENCE_TABLE. Changing
	 * pkColumnValue starts a new counter that may reissue used ids.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "TABLE_GEN")
	@TableGenerator(name = "TABLE_GEN", 
			 		table = "SEQUENCE_TABLE",
			 		pkColumnName = "SEQ_NAME", 
			 		valueColumnName = "SEQ_COUNT", 
			 		pkColumnValue = "FIRMWARE_UPDATE_JOB_DETAILS_SEQ")
	@Column(name = "FIRMWARE_UPDATE_JOB_DETAILS_ID")
	private long id;
	
	private Long deviceId; 
	private Long firmwareId;
	
	/**
	 * This row owns its snapshot: the snapshot is persisted, merged and removed with the row. A
	 * snapshot that is replaced or set to null is deleted as an orphan.
	 */
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "HARDWARE_SNAPSHOT_ID")
	private HardwareSnapshotDto hardwareSnapshot;
	
	public long getId() {
		return id;
	}
	
	@Override
	public void setId(long id) {
		this.id = id;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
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
	 * The hash includes id, which is assigned on persist, so an instance put in a hash-based
	 * collection before persist is then filed under the wrong hash. Example: id 0x100000002 folds
	 * to 2 ^ 1 = 3.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (int) (id ^ (id >>> 32));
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
		if (!super.equals(obj))
			return false;
		// The exact-class check means a subclass instance never equals this one.
		if (getClass() != obj.getClass())
			return false;
		FirmwareUpdateJobDetailsDto other = (FirmwareUpdateJobDetailsDto) obj;
		if (id != other.id)
			return false;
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
		return "FirmwareUpdateJobDetailsDto [id=" + id + ", deviceId="
				+ deviceId + ", firmwareId=" + firmwareId
				+ ", hardwareSnapshot=" + hardwareSnapshot + "]";
	}
}
