/*
 * Wraps a list of Firmware as a single JAXB root element, which the list endpoint returns as JSON.
 * The resource builds it from the service's list, while add lets a caller grow it one item at a
 * time.
 */
package com.fendenex.environet.evo.firmware.jaxrs.entity;

import com.fendenex.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FirmwareList {

	@XmlElement
	private List<Firmware> firmwareList;


	public FirmwareList() {
	}


	public FirmwareList(List<Firmware> firmwareList) {
		this.firmwareList = firmwareList;
	}


	public List<Firmware> getFirmwareList() {
		return firmwareList;
	}

	public void setFirmwareList(List<Firmware> firmwareList) {
		this.firmwareList = firmwareList;
	}

	
	/**
	 * Creates the backing ArrayList on first use, since the no-argument constructor used by JAXB
	 * leaves the list null.
	 */
	public void add(Firmware firmware) {
		if (this.firmwareList == null) {
			this.firmwareList = new ArrayList<Firmware>();
		}
		this.firmwareList.add(firmware);
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null list hashes as 0, so the total is 31.
		result = prime * result + ((firmwareList == null) ? 0 : firmwareList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FirmwareList other = (FirmwareList) obj;
		if (!CommonUtils.areEqual(firmwareList, other.firmwareList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "FirmwareList [firmwareList=" + firmwareList + "]";
	}
}
