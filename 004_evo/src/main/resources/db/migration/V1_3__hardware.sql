-- The hardware stack: the device log and the hardware snapshots the hardware jobs keep (columns are
-- the entity field names, as in V1_1; their ids are numbers the database gives).

-- DeviceLogDto
CREATE TABLE device_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    deviceName VARCHAR(255),
    deviceLocation VARCHAR(255),
    deviceMacAddress VARCHAR(255),
    level VARCHAR(255),
    message VARCHAR(4000),
    enteredBy VARCHAR(255),
    logType VARCHAR(255),
    timestamp BIGINT NOT NULL
);

-- HardwareSnapshotDto and its parts
CREATE TABLE hardware_snapshot_network_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    hostName VARCHAR(255),
    macAddress VARCHAR(255),
    ipAddress VARCHAR(255),
    ip6Address VARCHAR(255),
    dhcpOn BOOLEAN,
    ipGateway VARCHAR(255),
    networkPrefix INT,
    dnsAddress1 VARCHAR(255),
    dnsAddress2 VARCHAR(255)
);

CREATE TABLE hardware_snapshot_http_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    url VARCHAR(255),
    protocolToUse VARCHAR(255),
    httpEnabled BOOLEAN,
    httpPort INT,
    httpsPort INT
);

CREATE TABLE hardware_snapshot_http_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    http_config_id BIGINT,
    userName VARCHAR(255),
    password VARCHAR(255),
    isPasswordSet BOOLEAN,
    isAdmin BOOLEAN,
    isControl BOOLEAN,
    isEnabled BOOLEAN,
    isDeletable BOOLEAN,
    isPrimaryAdmin BOOLEAN,
    CONSTRAINT fk_hs_http_user_config FOREIGN KEY (http_config_id) REFERENCES hardware_snapshot_http_config (id)
);

CREATE TABLE hardware_snapshot_snmp_v3_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    userName VARCHAR(255),
    authProtocol VARCHAR(255),
    authPassword VARCHAR(255),
    isAuthPasswordSet BOOLEAN,
    privacyProtocol VARCHAR(255),
    privacyPassword VARCHAR(255),
    isPrivacyPasswordSet BOOLEAN
);

CREATE TABLE hardware_snapshot_snmp_trap_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ipAddress VARCHAR(255),
    version VARCHAR(255)
);

CREATE TABLE hardware_snapshot_snmp_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    port INT,
    transport VARCHAR(255),
    snmpVersion VARCHAR(255),
    timeout BIGINT,
    readCommunity VARCHAR(255),
    writeCommunity VARCHAR(255),
    trapCommunity VARCHAR(255),
    v1v2cEnabled BOOLEAN,
    v3Enabled BOOLEAN,
    v3_read_user_id BIGINT,
    v3_write_user_id BIGINT,
    v3_trap_user_id BIGINT,
    trap_target1_id BIGINT,
    trap_target2_id BIGINT,
    CONSTRAINT fk_hs_snmp_read_user FOREIGN KEY (v3_read_user_id) REFERENCES hardware_snapshot_snmp_v3_config (id),
    CONSTRAINT fk_hs_snmp_write_user FOREIGN KEY (v3_write_user_id) REFERENCES hardware_snapshot_snmp_v3_config (id),
    CONSTRAINT fk_hs_snmp_trap_user FOREIGN KEY (v3_trap_user_id) REFERENCES hardware_snapshot_snmp_v3_config (id),
    CONSTRAINT fk_hs_snmp_target1 FOREIGN KEY (trap_target1_id) REFERENCES hardware_snapshot_snmp_trap_target (id),
    CONSTRAINT fk_hs_snmp_target2 FOREIGN KEY (trap_target2_id) REFERENCES hardware_snapshot_snmp_trap_target (id)
);

CREATE TABLE hardware_snapshot_email_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    smtpServer VARCHAR(255),
    smtpPort INT,
    fromEmailAddress VARCHAR(255),
    userName VARCHAR(255),
    password VARCHAR(255),
    isPasswordSet BOOLEAN
);

CREATE TABLE hardware_snapshot_email_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    email_config_id BIGINT,
    emailAddress VARCHAR(255),
    CONSTRAINT fk_hs_email_target_config FOREIGN KEY (email_config_id) REFERENCES hardware_snapshot_email_config (id)
);

CREATE TABLE hardware_snapshot_system_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    label VARCHAR(255),
    description VARCHAR(255),
    adminName VARCHAR(255),
    adminEmail VARCHAR(255),
    adminPhone VARCHAR(255),
    language VARCHAR(255),
    tempUnits VARCHAR(255),
    remoteSyslogEnabled BOOLEAN,
    remoteSyslogIpAddress VARCHAR(255),
    remoteSyslogPort INT
);

CREATE TABLE hardware_snapshot_connection_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    connectionType VARCHAR(255),
    accountType VARCHAR(255),
    connectionSuccessful BOOLEAN,
    connectionMessage VARCHAR(4000),
    connectionAttemptedDateTime BIGINT NOT NULL
);

CREATE TABLE hardware_snapshot (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    hardwareStatus VARCHAR(255),
    deviceType VARCHAR(255),
    manufacturer VARCHAR(255),
    model VARCHAR(255),
    modelNumber VARCHAR(255),
    serialNumber VARCHAR(255),
    firmwareVersion VARCHAR(255),
    chain VARCHAR(255),
    locationDetail VARCHAR(255),
    configurable BOOLEAN,
    adminExists BOOLEAN,
    hardwareFound BOOLEAN,
    network_config_id BIGINT,
    http_config_id BIGINT,
    snmp_config_id BIGINT,
    email_config_id BIGINT,
    system_config_id BIGINT,
    connection_info_id BIGINT,
    CONSTRAINT fk_hs_network FOREIGN KEY (network_config_id) REFERENCES hardware_snapshot_network_config (id),
    CONSTRAINT fk_hs_http FOREIGN KEY (http_config_id) REFERENCES hardware_snapshot_http_config (id),
    CONSTRAINT fk_hs_snmp FOREIGN KEY (snmp_config_id) REFERENCES hardware_snapshot_snmp_config (id),
    CONSTRAINT fk_hs_email FOREIGN KEY (email_config_id) REFERENCES hardware_snapshot_email_config (id),
    CONSTRAINT fk_hs_system FOREIGN KEY (system_config_id) REFERENCES hardware_snapshot_system_config (id),
    CONSTRAINT fk_hs_connection FOREIGN KEY (connection_info_id) REFERENCES hardware_snapshot_connection_info (id)
);
