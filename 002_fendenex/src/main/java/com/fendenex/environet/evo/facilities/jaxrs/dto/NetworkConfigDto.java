/*
 * Holds one network connection's settings for transfer, bound field by field through JAXB, with
 * Lombok generating accessors, equals, hashCode and toString. Bean Validation caps both address
 * strings at 255 characters and cascades into the nested protocol configurations and each list
 * entry.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.NetworkProtocol;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkConfigDto {
    private String id;
    private NetworkProtocol networkProtocol;

    @Size(max = 255, message = "{MAC_ADDRESS_INVALID_LENGTH}")
    private String macAddress;

    @Size(max = 255, message = "{IP_ADDRESS_INVALID_LENGTH}")
    private String ipAddress;

    private Integer port;
    private Boolean pollEnabled;
    private Long pollFrequency;
    private Integer retryCount;
    private Long responseTimeout;
    @Valid
    private SnmpNetworkConfigDto snmpConfig;
    @Valid
    private ModbusNetworkConfigDto modbusConfig;
    @Valid
    private BacnetNetworkConfigDto bacnetConfig;
    @Valid
    private List<ModbusDevicePollConfigDto> modbusDevicePollConfigs;
    private Date lastSuccessfulPoll;
    private String averagePoll;
    private String busyTime;
    private String totalPolls;
}
