/*
 * JAXB-mapped job entry for one IP scan. Its fields are serialized directly through field access.
 * `hardware` is the device being probed, and its network config holds the target IP address.
 * `existingDevice` is any device already registered at that address, and `canAddHardware` records
 * whether the scanned hardware may be added. Equality and hashing combine the superclass state
 * with all three of these fields.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity;

import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IpScanJob extends JobDto {
	@XmlElement
	private Device existingDevice;
	@XmlElement
	private Hardware hardware;
	@XmlElement
	private boolean canAddHardware;
	/**
	 * Yields the hardware's IP address, or an empty string when the hardware, its network config
	 * or the address is null.
	 */
	public String getUniqueId() {
		String uniqueId = "";
		
		if (this.hardware != null && this.hardware.getNetworkConfig() != null && this.hardware.getNetworkConfig().getIpAddress() != null) {
			uniqueId = this.hardware.getNetworkConfig().getIpAddress();
		}
		
		return uniqueId;
	}

	public Hardware getHardware() {
		return hardware;
	}
	public void setHardware(Hardware hardware) {
		this.hardware = hardware;
	}
	public boolean isCanAddHardware() {
		return canAddHardware;
	}
	public void setCanAddHardware(boolean canAddHardware) {
		this.canAddHardware = canAddHardware;
	}
	public Device getExistingDevice() {
		return existingDevice;
	}
	public void setExistingDevice(Device existingDevice) {
		this.existingDevice = existingDevice;
	}
		
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The values 1231 and 1237 match `Boolean.hashCode` for true and false, so the flag is
		// hashed the same way a `Boolean` would be.
		result = prime * result + (canAddHardware ? 1231 : 1237);
		result = prime * result + ((existingDevice == null) ? 0 : existingDevice.hashCode());
		result = prime * result + ((hardware == null) ? 0 : hardware.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so an `IpScanJob` never equals an instance of a
		// subclass.
		if (getClass() != obj.getClass())
			return false;
		IpScanJob other = (IpScanJob) obj;
		if (canAddHardware != other.canAddHardware)
			return false;
		if (existingDevice == null) {
			if (other.existingDevice != null)
				return false;
		} else if (!existingDevice.equals(other.existingDevice))
			return false;
		if (hardware == null) {
			if (other.hardware != null)
				return false;
		} else if (!hardware.equals(other.hardware))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "IpScanJob [existingDevice=" + existingDevice + ", hardware=" + hardware + ", canAddHardware="
				+ canAddHardware + "]";
	}
}
