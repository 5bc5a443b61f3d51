/*
 * Carries one firmware record in JAX-RS requests and responses, serialised field by field through
 * JAXB on top of BaseResource's shared data. On upload the client sends the file as base64 text in
 * uploadBytes, along with the type, filename, models and manufacturers. FirmwareParser decodes
 * uploadBytes, and FirmwareService validates and stores the rest. Entities rebuilt by the service
 * from stored data leave uploadBytes and firmwareType unset, so those are null in read responses.
 */
package com.fendenex.environet.evo.firmware.jaxrs.entity;

import com.fendenex.environet.evo.jaxrs.entity.BaseResource;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Firmware extends BaseResource {
	
	/**
	 * Holds the client's name on upload. After a successful create the service replaces it with
	 * the name returned by the file store, and the client's name stays in originalFilename.
	 */
	@XmlElement
	private String filename;
	@XmlElement
	private String originalFilename;
	/**
	 * Model and manufacturer names are kept as strings. On create the service maps each through
	 * DeviceModel or DeviceManufacturer lookup; on read it maps them back to display names.
	 */
	@XmlElement
	private Set<String> models;
	@XmlElement
	private Set<String> manufacturers;
	@XmlElement
	private String firmwareVersion;
	/**
	 * Base64 text of the uploaded file, decoded by FirmwareParser.getFirmwareInputStream and again
	 * by FirmwareService when the file is saved.
	 */
	@XmlElement
	private String uploadBytes;
	/**
	 * Matched case-insensitively against FirmwareParser.FirmwareType; create accepts only a value
	 * that resolves to GEIST.
	 */
	@XmlElement
	private String firmwareType;

	
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }

	public String getOriginalFilename() { return originalFilename; }
	public void setOriginalFilename(String originalFilename) { this.originalFilename = originalFilename; }

	public String getFirmwareVersion() { return firmwareVersion; }
	public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
	
	public String getUploadBytes() { return uploadBytes; }
	public void setUploadBytes(String uploadBytes) { this.uploadBytes = uploadBytes; }
	
	public String getFirmwareType() { return firmwareType; }
	public void setFirmwareType(String firmwareType) { this.firmwareType = firmwareType; }
	
	
	public Set<String> getModels() { return models; }
	public void setModels(Set<String> models) { this.models = models; }
	
	public Set<String> getManufacturers() { return manufacturers; }
	public void setManufacturers(Set<String> manufacturers) { this.manufacturers = manufacturers; }
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the inherited hash so BaseResource state counts, then folds in each own
		// field with 31, treating a null field as 0. It covers the same seven fields that equals
		// compares.
		int result = super.hashCode();
		result = prime * result + ((filename == null) ? 0 : filename.hashCode());
		result = prime * result + ((firmwareType == null) ? 0 : firmwareType.hashCode());
		result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
		result = prime * result + ((manufacturers == null) ? 0 : manufacturers.hashCode());
		result = prime * result + ((models == null) ? 0 : models.hashCode());
		result = prime * result + ((originalFilename == null) ? 0 : originalFilename.hashCode());
		result = prime * result + ((uploadBytes == null) ? 0 : uploadBytes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Inherited state must match first; the exact class check then keeps a subclass instance
		// from equalling a Firmware.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Firmware other = (Firmware) obj;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		if (firmwareType == null) {
			if (other.firmwareType != null)
				return false;
		} else if (!firmwareType.equals(other.firmwareType))
			return false;
		if (firmwareVersion == null) {
			if (other.firmwareVersion != null)
				return false;
		} else if (!firmwareVersion.equals(other.firmwareVersion))
			return false;
		if (manufacturers == null) {
			if (other.manufacturers != null)
				return false;
		} else if (!manufacturers.equals(other.manufacturers))
			return false;
		if (models == null) {
			if (other.models != null)
				return false;
		} else if (!models.equals(other.models))
			return false;
		if (originalFilename == null) {
			if (other.originalFilename != null)
				return false;
		} else if (!originalFilename.equals(other.originalFilename))
			return false;
		if (uploadBytes == null) {
			if (other.uploadBytes != null)
				return false;
		} else if (!uploadBytes.equals(other.uploadBytes))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		// Prints only this class's seven fields, so inherited data such as the id is left out, and
		// uploadBytes appears in full.
		return "Firmware [filename=" + filename + ", originalFilename=" + originalFilename + ", models=" + models + ", manufacturers=" + manufacturers
				+ ", firmwareVersion=" + firmwareVersion + ", uploadBytes=" + uploadBytes + ", firmwareType=" + firmwareType + "]";
	}
}
