/*
 * JPA entity for the archived_report table: the title of an archived report and the file store
 * paths of its PDF and XLS files. Its common fields come from BaseEntity.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A report rendered and kept: its title and its PDF and XLS files, by their paths in the file
 * store (FileStore.saveArchivedReportFile).
 */
@Entity
@Table(name = "archived_report")
@Data
@EqualsAndHashCode(callSuper = true)
public class ArchivedReportEntity extends BaseEntity {

    private String title;

    /**
     * ArchivedReportService reads these paths to fetch the files and to delete them.
     */
    private String pdfFilePath;

    private String xlsFilePath;
}
