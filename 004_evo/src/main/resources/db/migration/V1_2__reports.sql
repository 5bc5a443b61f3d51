-- Reports, their reportlets and the archived reports (columns are the entity field names, as in
-- V1_1).

-- ReportEntity
CREATE TABLE report (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    title VARCHAR(255),
    landscape BOOLEAN NOT NULL,
    groupName VARCHAR(255)
);

-- ReportletEntity: dataDefinitions is JSON
CREATE TABLE reportlet (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    title VARCHAR(255),
    groupName VARCHAR(255),
    chartType VARCHAR(255),
    userData LONGTEXT,
    xAxisLabel VARCHAR(255),
    yAxis1Label VARCHAR(255),
    dataDefinitions LONGTEXT
);

-- ReportletContainerEntity
CREATE TABLE reportlet_container (
    id VARCHAR(36) PRIMARY KEY,
    report_id VARCHAR(36) NOT NULL,
    reportlet_id VARCHAR(36) NOT NULL,
    pageNumber INT NOT NULL,
    xLocation INT NOT NULL,
    yLocation INT NOT NULL,
    width INT NOT NULL,
    height INT NOT NULL
);

-- ArchivedReportEntity: the files' paths are relative to the file store
CREATE TABLE archived_report (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    title VARCHAR(255),
    pdfFilePath VARCHAR(1024),
    xlsFilePath VARCHAR(1024)
);

ALTER TABLE reportlet_container ADD CONSTRAINT fk_reportlet_container_report FOREIGN KEY (report_id) REFERENCES report (id);
ALTER TABLE reportlet_container ADD CONSTRAINT fk_reportlet_container_reportlet FOREIGN KEY (reportlet_id) REFERENCES reportlet (id);
