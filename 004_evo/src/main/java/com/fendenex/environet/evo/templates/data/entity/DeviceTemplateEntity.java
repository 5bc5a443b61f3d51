/*
 * JPA entity mapped to table device_template. Its accessors come from Lombok, and its equality
 * includes the BaseEntity fields.
 */
package com.fendenex.environet.evo.templates.data.entity;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device template. The template itself is a file in the file store; this row keeps its name,
 * protocol, format version and the path of that file.
 */
@Entity
@Table(name = "device_template")
@Data
@EqualsAndHashCode(callSuper = true)
public class DeviceTemplateEntity extends BaseEntity {

    private String name;

    /**
     * Stored as the constant's name, so renaming a NetworkProtocol constant leaves existing rows
     * no longer mapping to it.
     */
    @Enumerated(EnumType.STRING)
    private NetworkProtocol networkProtocol;

    /**
     * Format version of the stored file; older files are migrated when read.
     */
    private int templateVersion;

    private String filePath;

    /**
     * True for templates the system made from a device, false for uploaded ones.
     */
    private Boolean systemManaged;
}
