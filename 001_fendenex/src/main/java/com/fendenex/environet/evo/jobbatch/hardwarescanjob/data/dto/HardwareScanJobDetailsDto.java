package com.fendenex.environet.evo.jobbatch.hardwarescanjob.data.dto;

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
 * A hardware scan job details maps to the 'HARDWARE_SCAN_JOB_DETAILS' table in the database.
 * It extends JobDetailsDto.
 */
@Entity
@Table(name="HARDWARE_SCAN_JOB_DETAILS")
public class HardwareScanJobDetailsDto extends JobDetailsDto {

	/**
	 * Ids come from the SEQUENCE_TABLE row keyed HARDWARE_SCAN_JOB_DETAILS_SEQ; being a primitive,
	 * an unsaved instance has id 0.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE, generator="TABLE_GEN")
	@TableGenerator(name="TABLE_GEN",
			table="SEQUENCE_TABLE",
			pkColumnName="SEQ_NAME",
			valueColumnName="SEQ_COUNT",
			pkColumnValue="HARDWARE_SCAN_JOB_DETAILS_SEQ")
	@Column(name="HARDWARE_SCAN_JOB_DETAILS_ID")
	private long id;

	/**
	 * With no mapping annotation, this field is stored in a default column named after it; the
	 * wrapper type allows null.
	 */
	private Long deviceId;

	/**
	 * The snapshot is owned by this row: cascade ALL persists, merges and removes it with the
	 * details, and orphanRemoval deletes the old snapshot row when the reference is replaced or
	 * cleared.
	 */
	@OneToOne(orphanRemoval=true, cascade={CascadeType.ALL})
	@JoinColumn(name="HARDWARE_SNAPSHOT_ID")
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

	public HardwareSnapshotDto getHardwareSnapshot() {
		return hardwareSnapshot;
	}

	public void setHardwareSnapshot(HardwareSnapshotDto hardwareSnapshot) {
		this.hardwareSnapshot = hardwareSnapshot;
	}

	/**
	 * The hash includes id, which changes from 0 on persist, so a new instance hashes differently
	 * once stored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds the 64-bit id into an int by XOR of its high and low halves, e.g. id 5 gives 5 and
		// id 2^32+1 gives 1 XOR 1 = 0.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result + ((hardwareSnapshot == null) ? 0 : hardwareSnapshot.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class match, so a subclass instance never equals this one even with the same
		// fields.
		if (getClass() != obj.getClass())
			return false;
		HardwareScanJobDetailsDto other = (HardwareScanJobDetailsDto) obj;
		if (id != other.id)
			return false;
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
		return "HardwareScanJobDetailsDto [id=" + id + ", hardwareId=" + deviceId + ", hardwareSnapshot=" + hardwareSnapshot + "]";
	}
}
