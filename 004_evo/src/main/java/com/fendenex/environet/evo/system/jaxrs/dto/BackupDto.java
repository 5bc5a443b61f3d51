/*
 * Transfer object for one backup file, which JAXB serializes straight from its fields. Lombok
 * @Data supplies accessors, equals and hashCode over all four fields.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A backup file of the system. A restore request names the backup by its file path only.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupDto {

    /**
     * Absolute path of the backup file.
     */
    private String filePath;

    private Date created;

    /**
     * Size in bytes.
     */
    private long fileSize;

    /**
     * Product version that wrote the backup.
     */
    private String version;
}
