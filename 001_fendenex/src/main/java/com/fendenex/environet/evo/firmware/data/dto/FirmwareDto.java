/*
 * Maps firmware records to the FIRMWARE table through JPA. The device models and manufacturers are
 * each kept in their own collection table joined on FIRMWARE_ID and stored as enum names.
 * Identifiers come from a shared sequence table. equals, hashCode and toString cover the same six
 * fields, and equals and hashCode also fold in BaseDto's own state.
 */
package com.fendenex.environet.evo.firmware.data.dto;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.environet.evo.data.dto.BaseDto;

import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "FIRMWARE")
public class FirmwareDto extends BaseDto {

    /**
     * Ids are drawn from the SEQ_COUNT column of the SEQUENCE_TABLE row whose SEQ_NAME is
     * FIRMWARE_SEQ. The table is keyed by row name, so each pkColumnValue keeps its own counter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "TABLE_GEN")
    @TableGenerator(name = "TABLE_GEN", table = "SEQUENCE_TABLE", pkColumnName = "SEQ_NAME", 
            valueColumnName = "SEQ_COUNT", pkColumnValue = "FIRMWARE_SEQ")
    @Column(name = "FIRMWARE_ID")
    private long id;
    
    @NotNull
    @Column(nullable = false)
    private String filename;
    
    @NotNull
    @Column(nullable = false)
    private String originalFilename;
    
    // not always a particular model if used for multiple models
    @ElementCollection
    @CollectionTable(name = "FIRMWARE_DEVICE_MODEL", joinColumns = @JoinColumn(name = "FIRMWARE_ID"))
    @Column(name = "deviceModel", nullable = false)
    @Enumerated(EnumType.STRING)
    private Set<DeviceModel> models;

    @Column(nullable = false)
    @NotNull
    private String firmwareVersion;

    // Could be used for multiple manufacturers.
    @ElementCollection
    @CollectionTable(name = "FIRMWARE_DEVICE_MANUFACTURER", joinColumns = @JoinColumn(name = "FIRMWARE_ID"))
    @Column(name = "deviceManufacturer", nullable = false)
    @Enumerated(EnumType.STRING)
    private Set<DeviceManufacturer> manufacturers;
    
    public long getId() {
        return this.id;
    }
    
    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Set<DeviceModel> getModels() {
        return models;
    }

    public void setModels(Set<DeviceModel> models) {
        this.models = models;
    }

    public Set<DeviceManufacturer> getManufacturers() {
        return manufacturers;
    }

    public void setManufacturers(Set<DeviceManufacturer> manufacturers) {
        this.manufacturers = manufacturers;
    }

    /**
     * Combines the superclass hash with each field in a multiply-by-31 chain, and a null field
     * contributes 0. The hash depends on every mutable field including id, so it changes whenever
     * any of them is set.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((filename == null) ? 0 : filename.hashCode());
        result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
        // Folds the 64-bit id into an int by XORing its high half onto its low half. For example,
        // id 5 gives 5, and id 4294967297 (2^32 + 1) gives 2^32, which casts to 0.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((manufacturers == null) ? 0 : manufacturers.hashCode());
        result = prime * result + ((models == null) ? 0 : models.hashCode());
        result = prime * result + ((originalFilename == null) ? 0 : originalFilename.hashCode());
        return result;
    }

    /**
     * Two instances are equal only if BaseDto's equals agrees, the runtime classes match exactly
     * and every field matches. Two null fields count as equal.
     */
    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a plain FirmwareDto,
        // which keeps the relation symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FirmwareDto other = (FirmwareDto) obj;
        if (filename == null) {
            if (other.filename != null) {
                return false;
            }
        } else if (!filename.equals(other.filename)) {
            return false;
        }
        if (firmwareVersion == null) {
            if (other.firmwareVersion != null) {
                return false;
            }
        } else if (!firmwareVersion.equals(other.firmwareVersion)) {
            return false;
        }
        // The primitive id is compared by value, so two unsaved instances that both carry id 0 and
        // identical fields can be equal.
        if (id != other.id) {
            return false;
        }
        if (manufacturers == null) {
            if (other.manufacturers != null) {
                return false;
            }
        } else if (!manufacturers.equals(other.manufacturers)) {
            return false;
        }
        if (models == null) {
            if (other.models != null) {
                return false;
            }
        } else if (!models.equals(other.models)) {
            return false;
        }
        if (originalFilename == null) {
            if (other.originalFilename != null) {
                return false;
            }
        } else if (!originalFilename.equals(other.originalFilename)) {
            return false;
        }
        return true;
    }

    /**
     * Lists every field declared here but none of BaseDto's.
     */
    @Override
    public String toString() {
        return "FirmwareDto [id=" + id + ", filename=" + filename + ", originalFilename="
                + originalFilename + ", models=" + models + ", firmwareVersion=" + firmwareVersion
                + ", manufacturers=" + manufacturers + "]";
    }
}
