-- Firmware images (FirmwareDto) and their target models and manufacturers, the image files
-- themselves being in the file store's firmware folder; the details of firmware update jobs.

-- Ids of the older version's entities, drawn by table generators: one row per SEQ_NAME, made by
-- Hibernate on first use.
CREATE TABLE IF NOT EXISTS SEQUENCE_TABLE (
    SEQ_NAME VARCHAR(255) PRIMARY KEY,
    SEQ_COUNT BIGINT
);

CREATE TABLE FIRMWARE (
    FIRMWARE_ID BIGINT PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    filename VARCHAR(255) NOT NULL,
    originalFilename VARCHAR(255) NOT NULL,
    firmwareVersion VARCHAR(255) NOT NULL
);

CREATE TABLE FIRMWARE_DEVICE_MODEL (
    FIRMWARE_ID BIGINT NOT NULL,
    deviceModel VARCHAR(255) NOT NULL,
    PRIMARY KEY (FIRMWARE_ID, deviceModel),
    CONSTRAINT fk_firmware_device_model FOREIGN KEY (FIRMWARE_ID) REFERENCES FIRMWARE (FIRMWARE_ID)
);

CREATE TABLE FIRMWARE_DEVICE_MANUFACTURER (
    FIRMWARE_ID BIGINT NOT NULL,
    deviceManufacturer VARCHAR(255) NOT NULL,
    PRIMARY KEY (FIRMWARE_ID, deviceManufacturer),
    CONSTRAINT fk_firmware_device_manufacturer FOREIGN KEY (FIRMWARE_ID) REFERENCES FIRMWARE (FIRMWARE_ID)
);

-- FirmwareUpdateJobDetailsDto: the details of a FIRMWARE_UPDATE job; the device and the firmware by
-- id only, and the hardware snapshot the job takes of the device.
CREATE TABLE FIRMWARE_UPDATE_JOB_DETAILS (
    id VARCHAR(36) PRIMARY KEY,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL UNIQUE,
    deviceId VARCHAR(36),
    firmwareId BIGINT,
    HARDWARE_SNAPSHOT_ID BIGINT,
    CONSTRAINT fk_fujd_job_batch FOREIGN KEY (job_batch_id) REFERENCES job_batch (id),
    CONSTRAINT fk_fujd_job FOREIGN KEY (job_id) REFERENCES job (id),
    CONSTRAINT fk_fujd_hardware_snapshot FOREIGN KEY (HARDWARE_SNAPSHOT_ID) REFERENCES hardware_snapshot (id)
);
