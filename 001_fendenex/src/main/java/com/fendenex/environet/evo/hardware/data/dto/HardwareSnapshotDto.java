/*
 * Stores a unit's full state as an entity tree: a root row with identity and audit columns,
 * one-to-one child rows for each settings group, and HTTP users and e-mail targets as one-to-many
 * lists. Every link cascades all operations and removes orphans, so the root is the only thing to
 * save or delete, and dropping a child from its field or list deletes its row. Enums are stored by
 * name. The system settings and connection outcome take their columns from the shared mapped
 * superclasses. The fields parallel Device's nested configs, which carry the same values with
 * enums as strings.
 */
package com.fendenex.environet.evo.hardware.data.dto;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.common.data.dto.BaseSystemConfigDto;
import com.fendenex.environet.evo.hardware.svc.HardwareStatus;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A unit as a hardware job saw or is to make it, stored with the job: the stored form of Hardware.
 * Passwords are kept Base64-encoded, dates as milliseconds since the epoch.
 */
@Data
@Entity
@Table(name = "hardware_snapshot")
public class HardwareSnapshotDto {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private long createdDateTime;
    private long updatedDateTime;
    private String createdBy;
    private String lastUpdatedBy;
    private int version;

    private String name;
    /**
     * Stored by name, as are the other enum fields, so renaming a constant leaves old rows
     * unreadable while reordering is harmless.
     */
    @Enumerated(EnumType.STRING)
    private HardwareStatus hardwareStatus;
    @Enumerated(EnumType.STRING)
    private DeviceType deviceType;
    @Enumerated(EnumType.STRING)
    private DeviceManufacturer manufacturer;
    @Enumerated(EnumType.STRING)
    private DeviceModel model;
    private String modelNumber;
    private String serialNumber;
    private String firmwareVersion;
    private String chain;
    private String locationDetail;
    private Boolean configurable;
    private Boolean adminExists;
    private Boolean hardwareFound;

    /**
     * Owning side of the link: the key sits in this table's network_config_id column, and cascade
     * ALL makes saving the snapshot insert or update the network row too. The other groups below
     * work the same way.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "network_config_id")
    private HardwareSnapshotNetworkConfigDto networkConfig;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "http_config_id")
    private HardwareSnapshotHttpConfigDto httpConfig;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "snmp_config_id")
    private HardwareSnapshotSnmpConfigDto snmpConfig;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "email_config_id")
    private HardwareSnapshotEmailConfigDto emailConfig;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "system_config_id")
    private HardwareSnapshotSystemConfigDto systemConfig;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "connection_info_id")
    private HardwareSnapshotConnectionInfoDto connectionInfo;

    @Data
    @Entity
    @Table(name = "hardware_snapshot_network_config")
    public static class HardwareSnapshotNetworkConfigDto {
        /**
         * Child ids are assigned by the database on insert, so a new child holds 0 until saved.
         * Lombok's equals counts that id, which makes two unsaved children with equal fields
         * compare equal.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
        private String hostName;
        private String macAddress;
        private String ipAddress;
        private String ip6Address;
        private Boolean dhcpOn;
        private String ipGateway;
        private Integer networkPrefix;
        private String dnsAddress1;
        private String dnsAddress2;
    }

    @Data
    @Entity
    @Table(name = "hardware_snapshot_http_config")
    public static class HardwareSnapshotHttpConfigDto {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
        private String url;
        @Enumerated(EnumType.STRING)
        private HttpProtocolToUse protocolToUse;
        private Boolean httpEnabled;
        private Integer httpPort;
        private Integer httpsPort;

        /**
         * One-to-many with a join column but no back field: the http_config_id key is a column of
         * the user table, and the provider writes it from this side. With no order column the
         * list's order is not stored, so a reload may return users in another order.
         */
        @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "http_config_id")
        private List<HardwareSnapshotHttpUserDto> httpUsers;

        @Data
        @Entity
        @Table(name = "hardware_snapshot_http_user")
        public static class HardwareSnapshotHttpUserDto {
            @Id
            @GeneratedValue(strategy = GenerationType.IDENTITY)
            private long id;
            private String userName;
            private String password;
            private Boolean isPasswordSet;
            private Boolean isAdmin;
            private Boolean isControl;
            private Boolean isEnabled;
            private Boolean isDeletable;
            private Boolean isPrimaryAdmin;
        }
    }

    @Data
    @Entity
    @Table(name = "hardware_snapshot_snmp_config")
    public static class HardwareSnapshotSnmpConfigDto {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
        private Integer port;
        @Enumerated(EnumType.STRING)
        private SnmpTransport transport;
        @Enumerated(EnumType.STRING)
        private SnmpVersion snmpVersion;
        private Long timeout;
        private String readCommunity;
        private String writeCommunity;
        private String trapCommunity;
        private Boolean v1v2cEnabled;
        private Boolean v3Enabled;

        /**
         * Three links into the same v3 table, each with its own key column here, so a row serves
         * one role. Clearing a field deletes that user's row through orphan removal.
         */
        @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "v3_read_user_id")
        private HardwareSnapshotSnmpV3ConfigDto snmpV3ReadUser;

        @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "v3_write_user_id")
        private HardwareSnapshotSnmpV3ConfigDto snmpV3WriteUser;

        @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "v3_trap_user_id")
        private HardwareSnapshotSnmpV3ConfigDto snmpV3TrapUser;

        /**
         * Two fixed trap slots in their own key columns rather than a list; both point at the trap
         * target table.
         */
        @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "trap_target1_id")
        private HardwareSnapshotSnmpTrapTargetDto trapTarget1;

        @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "trap_target2_id")
        private HardwareSnapshotSnmpTrapTargetDto trapTarget2;

        @Data
        @Entity
        @Table(name = "hardware_snapshot_snmp_v3_config")
        public static class HardwareSnapshotSnmpV3ConfigDto {
            @Id
            @GeneratedValue(strategy = GenerationType.IDENTITY)
            private long id;
            private String userName;
            @Enumerated(EnumType.STRING)
            private SnmpV3Authentication authProtocol;
            private String authPassword;
            private Boolean isAuthPasswordSet;
            @Enumerated(EnumType.STRING)
            private SnmpV3Privacy privacyProtocol;
            private String privacyPassword;
            private Boolean isPrivacyPasswordSet;
        }

        @Data
        @Entity
        @Table(name = "hardware_snapshot_snmp_trap_target")
        public static class HardwareSnapshotSnmpTrapTargetDto {
            @Id
            @GeneratedValue(strategy = GenerationType.IDENTITY)
            private long id;
            private String ipAddress;
            /**
             * The same SnmpVersion enum as the config's snmpVersion, and set independently of it,
             * so a trap target can name a version other than the agent's.
             */
            @Enumerated(EnumType.STRING)
            private SnmpVersion version;
        }
    }

    @Data
    @Entity
    @Table(name = "hardware_snapshot_email_config")
    public static class HardwareSnapshotEmailConfigDto {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
        private String smtpServer;
        private Integer smtpPort;
        private String fromEmailAddress;
        private String userName;
        private String password;
        private Boolean isPasswordSet;

        /**
         * As with httpUsers, the email_config_id key lives in the target table and is written from
         * this side, and target order is not kept across a reload.
         */
        @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "email_config_id")
        private List<HardwareSnapshotEmailTargetDto> emailTargets;

        @Data
        @Entity
        @Table(name = "hardware_snapshot_email_target")
        public static class HardwareSnapshotEmailTargetDto {
            @Id
            @GeneratedValue(strategy = GenerationType.IDENTITY)
            private long id;
            private String emailAddress;
        }
    }

    /**
     * callSuper makes equality include the inherited settings as well as id; without it, Lombok's
     * generated equals would compare id alone.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @Entity
    @Table(name = "hardware_snapshot_system_config")
    public static class HardwareSnapshotSystemConfigDto extends BaseSystemConfigDto {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @Entity
    @Table(name = "hardware_snapshot_connection_info")
    public static class HardwareSnapshotConnectionInfoDto extends BaseConnectionInfoDto {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private long id;
    }
}
