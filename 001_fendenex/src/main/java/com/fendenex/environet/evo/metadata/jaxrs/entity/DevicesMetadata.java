/*
 * JAXB-annotated container for device metadata lists (manufacturers, models and device types),
 * serialized by field access so each non-null list becomes an element of the root element.
 * Instances compare and hash by value over all three lists, treating null lists as a distinct
 * value, which keeps equals and hashCode consistent with each other.
 */
package com.fendenex.environet.evo.metadata.jaxrs.entity;

import com.fendenex.environet.evo.metadata.jaxrs.dto.DisplayValueMetadataDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DevicesMetadata {

    @XmlElement
    private List<String> manufacturers;

    @XmlElement
    private List<String> models;

    @XmlElement
    private List<DisplayValueMetadataDto> deviceTypes;

    /**
     * Returns the stored list itself, so changes made through it alter later equals and hashCode
     * results.
     */
    public List<String> getManufacturers() {
        return manufacturers;
    }

    public void setManufacturers(List<String> manufacturers) {
        this.manufacturers = manufacturers;
    }

    public List<String> getModels() {
        return models;
    }

    public void setModels(List<String> models) {
        this.models = models;
    }

    public List<DisplayValueMetadataDto> getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(List<DisplayValueMetadataDto> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    /**
     * Standard 31-multiplier fold in the order manufacturers, models, deviceTypes; for example,
     * with all three lists null, 1 becomes 31, then 961, then 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((manufacturers == null) ? 0 : manufacturers.hashCode());
        result = prime * result + ((models == null) ? 0 : models.hashCode());
        result = prime * result + ((deviceTypes == null) ? 0 : deviceTypes.hashCode());
        return result;
    }

    /**
     * Checking getClass rather than instanceof means a subclass instance never equals a
     * DevicesMetadata, even with identical lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DevicesMetadata other = (DevicesMetadata) obj;
        // Two null lists count as equal, while null and an empty list do not, because the empty
        // list is a non-null value.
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
        if (deviceTypes == null) {
            if (other.deviceTypes != null)
                return false;
        } else if (!deviceTypes.equals(other.deviceTypes))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "DevicesMetadata [manufacturers=" + manufacturers + ", models=" + models
                + ", deviceTypes=" + deviceTypes + "]";
    }

}
