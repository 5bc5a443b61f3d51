-- Firmware images (FirmwareDto) and their target models and manufacturers; the image files
-- themselves are in the file store's firmware folder.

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
