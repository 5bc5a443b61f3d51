/*
 * Carries a firmware update job over the REST interface as XML. It adds three values to the shared
 * job fields: the device id, the full firmware object and the hardware snapshot. The service
 * builds it from a stored details row, swapping the stored firmware id for the firmware object.
 * The service reads the same three values back when it creates a row or updates the snapshot.
 */
package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity;

import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FirmwareUpdateJob extends JobDto {
	@XmlElement
	private String deviceId;

	@XmlElement
	private Firmware firmware; 

	@XmlElement
	private Hardware hardwareSnapshot;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Firmware getFirmware() {
		return firmware;
	}

	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public Hardware getHardwareSnapshot() {
		return hardwareSnapshot;
	}

	public void setHardwareSnapshot(Hardware hardwareSnapshot) {
		this.hardwareSnapshot = hardwareSnapshot;
	}

	/**
	 * With field access, JAXB binds only the fields, so this derived value is never serialised; a
	 * device id of "D7" gives "DEVICE_ID_D7" and a null id gives "DEVICE_ID_null".
	 */
	public String getUniqueId() {
		return "DEVICE_ID_" + String.valueOf(deviceId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result
				+ ((firmware == null) ? 0 : firmware.hashCode());
		result = prime * result
				+ ((hardwareSnapshot == null) ? 0 : hardwareSnapshot.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The inherited job fields must match first, then the exact class and the three fields
		// here, with two nulls counting as equal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FirmwareUpdateJob other = (FirmwareUpdateJob) obj;
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (firmware == null) {
			if (other.firmware != null)
				return false;
		} else if (!firmware.equals(other.firmware))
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
		// Lists the inherited status, message and status time, but no id, unlike the details row's
		// toString.
		return "FirmwareUpdateJob [status=" + getStatus() + ", message=" + getMessage()
				+ ", statusTime=" + getStatusTime() + ", deviceId=" + deviceId
				+ ", firmware=" + firmware + ", hardwareSnapshot="
				+ hardwareSnapshot + "]";
	}
}
