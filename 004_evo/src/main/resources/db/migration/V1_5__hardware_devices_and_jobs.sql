-- The hardware stack's further tables (after V1_3, which databases may have taken already): a
-- device's hardware settings, and the details of the hardware scan and update jobs (columns are
-- the entity field names, as in V1_1).

-- DeviceHardwareDto: a device's hardware settings, as a hardware snapshot
CREATE TABLE device_hardware (
    deviceId VARCHAR(36) PRIMARY KEY,
    hardware_snapshot_id BIGINT,
    CONSTRAINT fk_device_hardware_device FOREIGN KEY (deviceId) REFERENCES device (id) ON DELETE CASCADE,
    CONSTRAINT fk_device_hardware_snapshot FOREIGN KEY (hardware_snapshot_id) REFERENCES hardware_snapshot (id)
);

-- HardwareScanJobDetailsDto
CREATE TABLE HARDWARE_SCAN_JOB_DETAILS (
    id VARCHAR(36) PRIMARY KEY,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL UNIQUE,
    deviceId VARCHAR(36),
    HARDWARE_SNAPSHOT_ID BIGINT,
    CONSTRAINT fk_hsjd_job_batch FOREIGN KEY (job_batch_id) REFERENCES job_batch (id),
    CONSTRAINT fk_hsjd_job FOREIGN KEY (job_id) REFERENCES job (id),
    CONSTRAINT fk_hsjd_snapshot FOREIGN KEY (HARDWARE_SNAPSHOT_ID) REFERENCES hardware_snapshot (id)
);

-- HardwareUpdateJobDetailsDto
CREATE TABLE HARDWARE_UPDATE_JOB_DETAILS (
    id VARCHAR(36) PRIMARY KEY,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL UNIQUE,
    deviceId VARCHAR(36),
    protocol VARCHAR(255),
    isSingleTemplate BOOLEAN NOT NULL,
    broadcastIps VARCHAR(4000),
    useIPv6 BOOLEAN NOT NULL,
    duration INT,
    batchUpdateListMode VARCHAR(255),
    HARDWARE_TEMPLATE_ID BIGINT,
    HARDWARE_SNAPSHOT_ID BIGINT,
    CONSTRAINT fk_hujd_job_batch FOREIGN KEY (job_batch_id) REFERENCES job_batch (id),
    CONSTRAINT fk_hujd_job FOREIGN KEY (job_id) REFERENCES job (id),
    CONSTRAINT fk_hujd_template FOREIGN KEY (HARDWARE_TEMPLATE_ID) REFERENCES hardware_snapshot (id),
    CONSTRAINT fk_hujd_snapshot FOREIGN KEY (HARDWARE_SNAPSHOT_ID) REFERENCES hardware_snapshot (id)
);
