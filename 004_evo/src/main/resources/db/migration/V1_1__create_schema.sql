-- Schema of the web application's entities (MariaDB). Columns are the entity field names; join
-- columns are named as in @JoinColumn; enums are stored by name. Foreign keys are at the end.

-- SchemaVersionEntity: the version of the application whose data the database holds. '0' means a
-- new install; UpdateService then sets it to the application's version.
CREATE TABLE app_schema_version (
    id BIGINT PRIMARY KEY,
    version VARCHAR(255) NOT NULL
);
INSERT INTO app_schema_version (id, version) VALUES (1, '0');

-- ConfigurationEntity: the web application's settings, one row. The station stand-in of this
-- machine answers at the URL below; no admin password is set until the system is commissioned.
CREATE TABLE configuration (
    id BIGINT PRIMARY KEY,
    systemName VARCHAR(255),
    schedulerEnabled BOOLEAN NOT NULL,
    schedulerThreadCount INT NOT NULL,
    schedulerShutdownTimeout INT NOT NULL,
    niagaraServersRetrieve VARCHAR(255),
    niagaraServersUpdate VARCHAR(255),
    niagaraAdminUserName VARCHAR(255),
    niagaraAdminPassword VARCHAR(255),
    jobManagerEnabled BOOLEAN NOT NULL,
    jobManagerThreadCount INT NOT NULL,
    jobManagerShutdownTimeout INT NOT NULL
);
INSERT INTO configuration (id, systemName, schedulerEnabled, schedulerThreadCount, schedulerShutdownTimeout,
        niagaraServersRetrieve, niagaraServersUpdate, jobManagerEnabled, jobManagerThreadCount,
        jobManagerShutdownTimeout)
    VALUES (1, 'Environet', TRUE, 2, 10, 'http://localhost:8686/environet', 'http://localhost:8686/environet',
        TRUE, 20, 10);

-- JobBatchEntity
CREATE TABLE job_batch (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    batchType VARCHAR(255),
    batchName VARCHAR(255),
    status VARCHAR(255),
    acknowledged BOOLEAN NOT NULL
);

-- ViewSetEntity, ViewEntity, ViewLegendEntity, ViewComponentEntity
CREATE TABLE view_set (
    id VARCHAR(36) PRIMARY KEY,
    homeViewSet BOOLEAN
);

CREATE TABLE view_component (
    id VARCHAR(36) PRIMARY KEY,
    componentType VARCHAR(255) NOT NULL,
    group_id VARCHAR(36),
    pos INT,
    displayName VARCHAR(255) NOT NULL,
    x DOUBLE,
    y DOUBLE,
    width DOUBLE,
    height DOUBLE,
    labelText VARCHAR(255),
    labelDisplayType VARCHAR(255),
    labelHAlign VARCHAR(255),
    labelVAlign VARCHAR(255),
    labelHPadding DOUBLE,
    labelVPadding DOUBLE,
    labelTextStyle VARCHAR(255),
    bgStyle VARCHAR(255),
    bgOpacity DOUBLE,
    heatmapResolution DOUBLE,
    colorScale VARCHAR(255),
    URL VARCHAR(255),
    hyperlinkTarget VARCHAR(255),
    hyperlinkUrl VARCHAR(255),
    areaVertices VARCHAR(4000),
    dataRangeMin DOUBLE,
    dataRangeMax DOUBLE,
    dataRangeTimeframe VARCHAR(255),
    dataUserEntryName VARCHAR(255),
    dataUserEntryLabel VARCHAR(255),
    dataCategory VARCHAR(255),
    dataCategoryId VARCHAR(255)
);

CREATE TABLE view (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    view_set_id VARCHAR(36) NOT NULL,
    name VARCHAR(255) NOT NULL,
    defaultView BOOLEAN,
    view_component_id VARCHAR(36) NOT NULL UNIQUE
);

CREATE TABLE view_legend (
    id VARCHAR(36) PRIMARY KEY,
    view_id VARCHAR(36) NOT NULL,
    name VARCHAR(255) NOT NULL,
    category VARCHAR(255),
    entryName VARCHAR(255),
    dataRangeMin DOUBLE,
    dataRangeMax DOUBLE,
    colorScale VARCHAR(255)
);

-- Devices, network configs, points, alarm classes, device templates

-- AlarmClassEntity
CREATE TABLE alarm_class (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255)
);

-- The default alarm class that points and SNMP trap settings fall back to (referred to by this id).
INSERT INTO alarm_class (id, createdDateTime, updatedDateTime, createdBy, lastUpdatedBy, version, name)
    VALUES ('defaultAlarmClass', 0, 0, 'system', 'system', 0, 'Default Alarm Class');

-- DeviceTemplateEntity
CREATE TABLE device_template (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    networkProtocol VARCHAR(255),
    templateVersion INT NOT NULL,
    filePath VARCHAR(1024),
    systemManaged BOOLEAN
);

-- SnmpNetworkConfigEntity (no audit columns: version is the SNMP version)
CREATE TABLE snmp_network_config (
    id VARCHAR(36) PRIMARY KEY,
    version VARCHAR(255),
    transport VARCHAR(255),
    pingOids VARCHAR(1024),
    mibFile VARCHAR(255),
    communityString VARCHAR(255),
    v3UserName VARCHAR(255),
    v3AuthProtocol VARCHAR(255),
    v3AuthPassword VARCHAR(255),
    v3PrivacyProtocol VARCHAR(255),
    v3PrivacyPassword VARCHAR(255),
    trapsEnabled BOOLEAN,
    forcePollOnTrap BOOLEAN,
    trap_alarm_class_id VARCHAR(36)
);

-- ModbusNetworkConfigEntity
CREATE TABLE modbus_network_config (
    id VARCHAR(36) PRIMARY KEY,
    deviceAddress INT,
    pingAddress VARCHAR(255),
    pingAddressDataType VARCHAR(255),
    pingAddressRegType VARCHAR(255),
    floatByteOrder VARCHAR(255),
    longByteOrder VARCHAR(255),
    rxProcessMode VARCHAR(255)
);

-- BacnetNetworkConfigEntity
CREATE TABLE bacnet_network_config (
    id VARCHAR(36) PRIMARY KEY,
    networkNumber INT,
    objectId INT
);

-- NetworkConfigEntity
CREATE TABLE network_config (
    id VARCHAR(36) PRIMARY KEY,
    networkProtocol VARCHAR(255),
    macAddress VARCHAR(255),
    ipAddress VARCHAR(255),
    port INT,
    pollEnabled BOOLEAN,
    pollFrequency BIGINT,
    retryCount INT,
    responseTimeout BIGINT,
    snmp_network_config_id VARCHAR(36) UNIQUE,
    modbus_network_config_id VARCHAR(36) UNIQUE,
    bacnet_network_config_id VARCHAR(36) UNIQUE
);

-- ModbusDevicePollConfigEntity; network_config_id and pos are written by
-- NetworkConfigEntity.modbusDevicePollConfigs (Hibernate clears network_config_id before deleting
-- an orphan, so it stays nullable).
CREATE TABLE modbus_device_poll_config (
    id VARCHAR(36) PRIMARY KEY,
    network_config_id VARCHAR(36),
    pos INT,
    name VARCHAR(255),
    enabled BOOLEAN,
    startAddressType VARCHAR(255),
    startAddressValue VARCHAR(255),
    pollConfigDataType VARCHAR(255),
    consecutivePointsToPoll INT,
    readGroupSize INT,
    readStatusErrorCode INT,
    readStatusErrorDescription VARCHAR(255)
);

-- DeviceEntity
CREATE TABLE device (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    description VARCHAR(1024),
    deviceType VARCHAR(255),
    enabled BOOLEAN,
    modelNumber VARCHAR(255),
    serialNumber VARCHAR(255),
    url VARCHAR(1024),
    locationDetail VARCHAR(255),
    dateOfInstallation BIGINT,
    dateOfManufacture BIGINT,
    enclosurePositions INT,
    enclosureColumns INT,
    enclosurePhase VARCHAR(255),
    enclosureLayout VARCHAR(4000),
    location_id VARCHAR(36),
    contact_id VARCHAR(36),
    device_template_id VARCHAR(36),
    network_config_id VARCHAR(36) UNIQUE,
    collection_id VARCHAR(36) UNIQUE
);

-- PointEntity ("pointPrecision", because PRECISION is reserved in MariaDB)
CREATE TABLE point (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    collection_id VARCHAR(36),
    name VARCHAR(255),
    type VARCHAR(255),
    electricalProperty VARCHAR(255),
    units VARCHAR(255),
    pointPrecision INT,
    enabled BOOLEAN,
    writable BOOLEAN,
    propagateErrors BOOLEAN,
    confidence VARCHAR(255),
    enumValues VARCHAR(1024),
    gddId VARCHAR(255),
    valueSource VARCHAR(255),
    derivedFormula VARCHAR(4000),
    valueConversion VARCHAR(255),
    valueScale DOUBLE,
    valueOffset DOUBLE,
    historyEnabled BOOLEAN,
    historyChangeTolerance VARCHAR(255),
    historyForceInterval BIGINT,
    historyRecordCapacity INT,
    unlimitedRecordCapacity BOOLEAN,
    alarmEnabled BOOLEAN,
    alarmHighEnabled BOOLEAN,
    alarmHighLimit VARCHAR(255),
    alarmLowEnabled BOOLEAN,
    alarmLowLimit VARCHAR(255),
    alarmDeadband DOUBLE,
    alarmTimeDelay BIGINT,
    alarmMessage VARCHAR(255),
    alarmNormalMessage VARCHAR(255),
    alarmInstructions VARCHAR(1024),
    alarmValues VARCHAR(255),
    alarm_class_id VARCHAR(36),
    warningEnabled BOOLEAN,
    warningHighEnabled BOOLEAN,
    warningHighLimit VARCHAR(255),
    warningLowEnabled BOOLEAN,
    warningLowLimit VARCHAR(255),
    warningDeadband DOUBLE,
    warningTimeDelay BIGINT,
    warningMessage VARCHAR(255),
    warningNormalMessage VARCHAR(255),
    warningInstructions VARCHAR(1024),
    warningValues VARCHAR(255),
    warning_class_id VARCHAR(36),
    snmpOid VARCHAR(255),
    snmpDataType VARCHAR(255),
    normalRangeMin VARCHAR(255),
    normalRangeMax VARCHAR(255),
    outOfNormalLimit VARCHAR(255),
    modbusDataType VARCHAR(255),
    dataAddressValue VARCHAR(255),
    bitNumber INT,
    beginningBit INT,
    numberOfBits INT,
    objectType VARCHAR(255),
    objectInstanceNumber INT,
    propertyId VARCHAR(255)
);

-- Collections, circuits, tenants, custom fields, contacts, locations, racks, rack feeds, assets,
-- control groups, groups

-- CollectionEntity (BaseEntity). device, circuit, rack and tenant link to it through their
-- collection_id; the group is linked from here. Named query loadAllCollections.
CREATE TABLE collection (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    group_id VARCHAR(36) UNIQUE
);

-- CollectionEntity.CollectionTag (BaseIdentifierEntity), rows of CollectionEntity.taggedPoints.
CREATE TABLE collection_tag (
    id VARCHAR(36) PRIMARY KEY,
    collection_id VARCHAR(36) NOT NULL,
    tagType VARCHAR(255),
    point_id VARCHAR(36),
    tag VARCHAR(255)
);

-- CircuitEntity (BaseEntity)
CREATE TABLE circuit (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    device_id VARCHAR(36),
    rack_id VARCHAR(36),
    rack_feed_id VARCHAR(36),
    tenant_id VARCHAR(36),
    collection_id VARCHAR(36) UNIQUE,
    circuitType VARCHAR(255),
    phase VARCHAR(255),
    isInput BOOLEAN,
    position INT
);

-- TenantEntity (BaseEntity). circuits: circuit.tenant_id; customFields: custom_field.tenant_id.
CREATE TABLE tenant (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    tenantId VARCHAR(255),
    addressLine1 VARCHAR(255),
    addressLine2 VARCHAR(255),
    addressLine3 VARCHAR(255),
    contact_id VARCHAR(36),
    collection_id VARCHAR(36) UNIQUE
);

-- CustomFieldEntity (BaseIdentifierEntity, single-table inheritance). DTYPE is Hibernate's
-- default discriminator column: 'TENANT' for TenantEntity.TenantCustomField, whose owner is
-- tenant_id.
CREATE TABLE custom_field (
    id VARCHAR(36) PRIMARY KEY,
    DTYPE VARCHAR(31) NOT NULL,
    domain_id VARCHAR(36),
    value VARCHAR(255),
    tenant_id VARCHAR(36)
);

-- CustomFieldDomainEntity (BaseEntity). domainType: CustomFieldDomainType (ASSET, RACK, TENANT).
CREATE TABLE custom_field_domain (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    domainType VARCHAR(255)
);

-- ContactEntity (BaseEntity)
CREATE TABLE contact (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    company VARCHAR(255),
    phone VARCHAR(255),
    email VARCHAR(255)
);

-- LocationEntity (BaseEntity)
CREATE TABLE location (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    description VARCHAR(255),
    address VARCHAR(255),
    city VARCHAR(255),
    state VARCHAR(255),
    zip VARCHAR(255),
    contact_id VARCHAR(36)
);

-- RackEntity (BaseEntity)
CREATE TABLE rack (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    location_id VARCHAR(36),
    collection_id VARCHAR(36) UNIQUE,
    rackUnitsFront INT NOT NULL,
    rackUnitsRear INT NOT NULL
);

-- RackFeedEntity (BaseEntity). circuits: circuit.rack_feed_id.
CREATE TABLE rack_feed (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255)
);

-- AssetEntity (BaseEntity). The parent is a rack (rack_id) or an enclosure asset (enclosure_id).
CREATE TABLE asset (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    rack_id VARCHAR(36),
    enclosure_id VARCHAR(36)
);

-- ControlGroupEntity (BaseEntity)
CREATE TABLE control_group (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    description VARCHAR(255)
);

-- GroupEntity (BaseEntity); not named "group", a reserved word.
CREATE TABLE item_group (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    name VARCHAR(255),
    description VARCHAR(255),
    parent_id VARCHAR(36),
    location_id VARCHAR(36),
    contact_id VARCHAR(36)
);

-- Jobs

-- com.fendenex.environet.evo.jobbatch.data.entity.JobEntity (BaseIdentifierEntity).
-- job_batch_id is written through JobBatchEntity.jobs (@JoinColumn nullable = false).
CREATE TABLE job (
    id VARCHAR(36) PRIMARY KEY,
    job_batch_id VARCHAR(36) NOT NULL,
    createdBy VARCHAR(255),
    status VARCHAR(255),
    message VARCHAR(255),
    statusTime BIGINT NOT NULL,
    exclusiveGroupName VARCHAR(255)
);

-- com.fendenex.environet.evo.jobbatch.validatepointsjob.data.entity.ValidatePointsJobDetailsEntity
-- (JobDetailsEntity: job_batch_id many-to-one, job_id one-to-one).
CREATE TABLE validate_points_job_details (
    id VARCHAR(36) PRIMARY KEY,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL UNIQUE,
    deviceId VARCHAR(255),
    name VARCHAR(255),
    ipAddress VARCHAR(255)
);

CREATE TABLE collection_input_point (
    collection_id VARCHAR(36) NOT NULL,
    point_id VARCHAR(36) NOT NULL
);

CREATE TABLE control_group_point (
    control_group_id VARCHAR(36) NOT NULL,
    point_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (control_group_id, point_id)
);

CREATE TABLE control_group_rack (
    control_group_id VARCHAR(36) NOT NULL,
    rack_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (control_group_id, rack_id)
);

CREATE TABLE control_group_asset (
    control_group_id VARCHAR(36) NOT NULL,
    asset_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (control_group_id, asset_id)
);

CREATE TABLE item_group_device (
    group_id VARCHAR(36) NOT NULL,
    device_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (group_id, device_id)
);

CREATE TABLE item_group_rack (
    group_id VARCHAR(36) NOT NULL,
    rack_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (group_id, rack_id)
);

CREATE TABLE item_group_tenant (
    group_id VARCHAR(36) NOT NULL,
    tenant_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (group_id, tenant_id)
);

CREATE TABLE dashboard (
    id VARCHAR(36) PRIMARY KEY,
    createdDateTime BIGINT NOT NULL,
    updatedDateTime BIGINT NOT NULL,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL,
    associationType VARCHAR(255),
    associationId VARCHAR(36)
);

CREATE TABLE backup_job_details (
    id VARCHAR(36) PRIMARY KEY,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL UNIQUE,
    backupName VARCHAR(255),
    includeHistories BOOLEAN NOT NULL
);

-- Foreign keys
ALTER TABLE view_component ADD CONSTRAINT fk_view_component_group FOREIGN KEY (group_id) REFERENCES view_component (id);
ALTER TABLE view ADD CONSTRAINT fk_view_view_set FOREIGN KEY (view_set_id) REFERENCES view_set (id);
ALTER TABLE view ADD CONSTRAINT fk_view_view_component FOREIGN KEY (view_component_id) REFERENCES view_component (id);
ALTER TABLE view_legend ADD CONSTRAINT fk_view_legend_view FOREIGN KEY (view_id) REFERENCES view (id);
ALTER TABLE snmp_network_config ADD CONSTRAINT fk_snmp_network_config_trap_alarm_class
    FOREIGN KEY (trap_alarm_class_id) REFERENCES alarm_class (id);
ALTER TABLE network_config ADD CONSTRAINT fk_network_config_snmp_network_config
    FOREIGN KEY (snmp_network_config_id) REFERENCES snmp_network_config (id);
ALTER TABLE network_config ADD CONSTRAINT fk_network_config_modbus_network_config
    FOREIGN KEY (modbus_network_config_id) REFERENCES modbus_network_config (id);
ALTER TABLE network_config ADD CONSTRAINT fk_network_config_bacnet_network_config
    FOREIGN KEY (bacnet_network_config_id) REFERENCES bacnet_network_config (id);
ALTER TABLE modbus_device_poll_config ADD CONSTRAINT fk_modbus_device_poll_config_network_config
    FOREIGN KEY (network_config_id) REFERENCES network_config (id);
ALTER TABLE device ADD CONSTRAINT fk_device_location
    FOREIGN KEY (location_id) REFERENCES location (id);
ALTER TABLE device ADD CONSTRAINT fk_device_contact
    FOREIGN KEY (contact_id) REFERENCES contact (id);
ALTER TABLE device ADD CONSTRAINT fk_device_device_template
    FOREIGN KEY (device_template_id) REFERENCES device_template (id);
ALTER TABLE device ADD CONSTRAINT fk_device_network_config
    FOREIGN KEY (network_config_id) REFERENCES network_config (id);
ALTER TABLE device ADD CONSTRAINT fk_device_collection
    FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE point ADD CONSTRAINT fk_point_collection
    FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE point ADD CONSTRAINT fk_point_alarm_class
    FOREIGN KEY (alarm_class_id) REFERENCES alarm_class (id);
ALTER TABLE point ADD CONSTRAINT fk_point_warning_class
    FOREIGN KEY (warning_class_id) REFERENCES alarm_class (id);
ALTER TABLE collection ADD CONSTRAINT fk_collection_group FOREIGN KEY (group_id) REFERENCES item_group (id);
ALTER TABLE collection_tag ADD CONSTRAINT fk_collection_tag_collection FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE collection_tag ADD CONSTRAINT fk_collection_tag_point FOREIGN KEY (point_id) REFERENCES point (id);
ALTER TABLE circuit ADD CONSTRAINT fk_circuit_device FOREIGN KEY (device_id) REFERENCES device (id);
ALTER TABLE circuit ADD CONSTRAINT fk_circuit_rack FOREIGN KEY (rack_id) REFERENCES rack (id);
ALTER TABLE circuit ADD CONSTRAINT fk_circuit_rack_feed FOREIGN KEY (rack_feed_id) REFERENCES rack_feed (id);
ALTER TABLE circuit ADD CONSTRAINT fk_circuit_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id);
ALTER TABLE circuit ADD CONSTRAINT fk_circuit_collection FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE tenant ADD CONSTRAINT fk_tenant_contact FOREIGN KEY (contact_id) REFERENCES contact (id);
ALTER TABLE tenant ADD CONSTRAINT fk_tenant_collection FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE custom_field ADD CONSTRAINT fk_custom_field_domain FOREIGN KEY (domain_id) REFERENCES custom_field_domain (id);
ALTER TABLE custom_field ADD CONSTRAINT fk_custom_field_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id);
ALTER TABLE rack ADD CONSTRAINT fk_rack_location FOREIGN KEY (location_id) REFERENCES location (id);
ALTER TABLE rack ADD CONSTRAINT fk_rack_collection FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE asset ADD CONSTRAINT fk_asset_rack FOREIGN KEY (rack_id) REFERENCES rack (id);
ALTER TABLE asset ADD CONSTRAINT fk_asset_enclosure FOREIGN KEY (enclosure_id) REFERENCES asset (id);
ALTER TABLE job ADD CONSTRAINT fk_job_job_batch
    FOREIGN KEY (job_batch_id) REFERENCES job_batch (id);
ALTER TABLE validate_points_job_details ADD CONSTRAINT fk_vpjd_job_batch
    FOREIGN KEY (job_batch_id) REFERENCES job_batch (id);
ALTER TABLE validate_points_job_details ADD CONSTRAINT fk_vpjd_job
    FOREIGN KEY (job_id) REFERENCES job (id);
ALTER TABLE collection_input_point ADD CONSTRAINT fk_collection_input_point_collection FOREIGN KEY (collection_id) REFERENCES collection (id);
ALTER TABLE collection_input_point ADD CONSTRAINT fk_collection_input_point_point FOREIGN KEY (point_id) REFERENCES point (id);
ALTER TABLE location ADD CONSTRAINT fk_location_contact FOREIGN KEY (contact_id) REFERENCES contact (id);
ALTER TABLE control_group_point ADD CONSTRAINT fk_control_group_point_group FOREIGN KEY (control_group_id) REFERENCES control_group (id) ON DELETE CASCADE;
ALTER TABLE control_group_point ADD CONSTRAINT fk_control_group_point_point FOREIGN KEY (point_id) REFERENCES point (id) ON DELETE CASCADE;
ALTER TABLE control_group_rack ADD CONSTRAINT fk_control_group_rack_group FOREIGN KEY (control_group_id) REFERENCES control_group (id) ON DELETE CASCADE;
ALTER TABLE control_group_rack ADD CONSTRAINT fk_control_group_rack_rack FOREIGN KEY (rack_id) REFERENCES rack (id) ON DELETE CASCADE;
ALTER TABLE control_group_asset ADD CONSTRAINT fk_control_group_asset_group FOREIGN KEY (control_group_id) REFERENCES control_group (id) ON DELETE CASCADE;
ALTER TABLE control_group_asset ADD CONSTRAINT fk_control_group_asset_asset FOREIGN KEY (asset_id) REFERENCES asset (id) ON DELETE CASCADE;
ALTER TABLE item_group ADD CONSTRAINT fk_item_group_parent FOREIGN KEY (parent_id) REFERENCES item_group (id);
ALTER TABLE item_group ADD CONSTRAINT fk_item_group_location FOREIGN KEY (location_id) REFERENCES location (id);
ALTER TABLE item_group ADD CONSTRAINT fk_item_group_contact FOREIGN KEY (contact_id) REFERENCES contact (id);
ALTER TABLE item_group_device ADD CONSTRAINT fk_item_group_device_group FOREIGN KEY (group_id) REFERENCES item_group (id) ON DELETE CASCADE;
ALTER TABLE item_group_device ADD CONSTRAINT fk_item_group_device_device FOREIGN KEY (device_id) REFERENCES device (id) ON DELETE CASCADE;
ALTER TABLE item_group_rack ADD CONSTRAINT fk_item_group_rack_group FOREIGN KEY (group_id) REFERENCES item_group (id) ON DELETE CASCADE;
ALTER TABLE item_group_rack ADD CONSTRAINT fk_item_group_rack_rack FOREIGN KEY (rack_id) REFERENCES rack (id) ON DELETE CASCADE;
ALTER TABLE item_group_tenant ADD CONSTRAINT fk_item_group_tenant_group FOREIGN KEY (group_id) REFERENCES item_group (id) ON DELETE CASCADE;
ALTER TABLE item_group_tenant ADD CONSTRAINT fk_item_group_tenant_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id) ON DELETE CASCADE;
ALTER TABLE backup_job_details ADD CONSTRAINT fk_bjd_job_batch FOREIGN KEY (job_batch_id) REFERENCES job_batch (id);
ALTER TABLE backup_job_details ADD CONSTRAINT fk_bjd_job FOREIGN KEY (job_id) REFERENCES job (id);
