/*
 * JAXB form of a hardware scan job. It extends JobDto with a device ID and a hardware snapshot,
 * and both are bound as XML elements. FIELD access binds fields directly, so getters such as
 * getUniqueId are not serialised. The service converts between this class and the stored
 * HardwareScanJobDetailsDto.
 */
package com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity;

import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A HardwareScanJob entity extends Job. 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareScanJob extends JobDto {

	@XmlElement
	private String deviceId;

	@XmlElement
	private Hardware hardwareSnapshot;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Hardware getHardwareSnapshot() {
		return hardwareSnapshot;
	}

	public void setHardwareSnapshot(Hardware hardwareSnapshot) {
		this.hardwareSnapshot = hardwareSnapshot;
	}

	/**
	 * String.valueOf turns a null device ID into "null". Device "42" gives "DEVICE_ID_42", and a
	 * job with no device gives "DEVICE_ID_null".
	 */
	public String getUniqueId() {
		return "DEVICE_ID_" + String.valueOf(deviceId);
	}

	/**
	 * Mixes the same two fields that equals compares into the inherited hash, each weighted by 31,
	 * with null counting as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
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
		if (getClass() != obj.getClass())
			return false;
		HardwareScanJob other = (HardwareScanJob) obj;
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
		// Reports the inherited status, message and status time, but not the ID.
		return "HardwareScanJob [status=" + getStatus() + ", message=" + getMessage() + ", statusTime=" + getStatusTime() + ", deviceId=" + deviceId + ", hardwareSnapshot=" + hardwareSnapshot + "]";
	}
}
