/*
 * JAXB-bound REST form of a hardware update job, adding device, network and template settings to
 * the common job fields. It mirrors the stored HardwareUpdateJobDetailsDto field for field, except
 * that broadcast addresses arrive as a list and the list mode as free text. getUniqueId derives a
 * key for the target device from deviceId or from the template's network settings. Equality and
 * hashing cover every field declared here on top of the base class.
 */
package com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity;

import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With field access, JAXB binds the private fields directly and ignores unannotated getters such
 * as getUniqueId, so that value never appears in the XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareUpdateJob extends JobDto {

  @XmlElement
  private String deviceId;

  @XmlElement
  private String protocol;

  /**
   * The element name comes from the field, so it is isSingleTemplate, not singleTemplate.
   */
  @XmlElement
  private boolean isSingleTemplate;

  /**
   * Each address becomes its own repeated broadcastIps element, and list order counts in equals
   * and hashCode.
   */
  @XmlElement
  private List<String> broadcastIps;

  @XmlElement
  private boolean useIPv6;

  @XmlElement
  private Integer duration;
  
  /**
   * Plain text with no check against the enum used by the stored entity, so any value passes
   * unmarshalling.
   */
  @XmlElement
  private String batchUpdateListMode;

  @XmlElement
  private Hardware hardwareTemplate;

  @XmlElement
  private Hardware hardwareSnapshot;

  /**
   * JAXB creates instances through this no-argument constructor when unmarshalling.
   */
  public HardwareUpdateJob() {
    super();
  }

  /**
   * Precedence is: empty when there is no template, then a non-empty deviceId, then the template's
   * MAC address, then its IP address, otherwise empty. For example, no deviceId with a MAC set
   * yields the MAC, and a deviceId without a template yields "".
   */
  public String getUniqueId() {
    String uniqueId = "";
    
    if (hardwareTemplate != null) {
      // A null or empty deviceId counts as absent and falls through to the network config.
      if (deviceId != null && !deviceId.isEmpty()) {
        uniqueId = deviceId;
      } else if (hardwareTemplate.getNetworkConfig() != null) {
        // Only null counts as missing here, so an empty MAC string is returned as the id instead
        // of falling back to the IP address.
        if (hardwareTemplate.getNetworkConfig().getMacAddress() != null) {
          uniqueId = hardwareTemplate.getNetworkConfig().getMacAddress();
        } else if (hardwareTemplate.getNetworkConfig().getIpAddress() != null) {
          uniqueId = hardwareTemplate.getNetworkConfig().getIpAddress();
        }
      }
    }
    
    return uniqueId;
  }

  public boolean isSingleTemplate() {
    return isSingleTemplate;
  }

  public void setSingleTemplate(boolean isSingleTemplate) {
    this.isSingleTemplate = isSingleTemplate;
  }

  public boolean isUseIPv6() {
    return useIPv6;
  }

  public void setUseIPv6(boolean useIPv6) {
    this.useIPv6 = useIPv6;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getBatchUpdateListMode() {
    return batchUpdateListMode;
  }

  public void setBatchUpdateListMode(String batchUpdateListMode) {
    this.batchUpdateListMode = batchUpdateListMode;
  }

  public Hardware getHardwareTemplate() {
    return hardwareTemplate;
  }

  public void setHardwareTemplate(Hardware hardwareTemplate) {
    this.hardwareTemplate = hardwareTemplate;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public Hardware getHardwareSnapshot() {
    return hardwareSnapshot;
  }

  public void setHardwareSnapshot(Hardware hardwareSnapshot) {
    this.hardwareSnapshot = hardwareSnapshot;
  }

  public List<String> getBroadcastIps() {
    return broadcastIps;
  }

  public void setBroadcastIps(List<String> broadcastIps) {
    this.broadcastIps = broadcastIps;
  }

  public Integer getDuration() {
    return duration;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((batchUpdateListMode == null) ? 0 : batchUpdateListMode.hashCode());
    // List.hashCode depends on element order, so the same addresses in a different order give a
    // different hash and unequal objects.
    result = prime * result + ((broadcastIps == null) ? 0 : broadcastIps.hashCode());
    result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
    result = prime * result + ((duration == null) ? 0 : duration.hashCode());
    result = prime * result + ((hardwareSnapshot == null) ? 0 : hardwareSnapshot.hashCode());
    result = prime * result + ((hardwareTemplate == null) ? 0 : hardwareTemplate.hashCode());
    result = prime * result + (isSingleTemplate ? 1231 : 1237);
    result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
    result = prime * result + (useIPv6 ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // Exact class match, so subclass instances never compare equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    HardwareUpdateJob other = (HardwareUpdateJob) obj;
    // Unlike the entity's enum identity check, this compares text case-sensitively, so values
    // differing only in letter case are unequal.
    if (batchUpdateListMode == null) {
      if (other.batchUpdateListMode != null) {
        return false;
      }
    } else if (!batchUpdateListMode.equals(other.batchUpdateListMode)) {
      return false;
    }
    if (broadcastIps == null) {
      if (other.broadcastIps != null) {
        return false;
      }
    } else if (!broadcastIps.equals(other.broadcastIps)) {
      return false;
    }
    if (deviceId == null) {
      if (other.deviceId != null) {
        return false;
      }
    } else if (!deviceId.equals(other.deviceId)) {
      return false;
    }
    if (duration == null) {
      if (other.duration != null) {
        return false;
      }
    } else if (!duration.equals(other.duration)) {
      return false;
    }
    // Hardware values compare through their own equals, so nested network and template fields
    // matter only as far as that method includes them.
    if (hardwareSnapshot == null) {
      if (other.hardwareSnapshot != null) {
        return false;
      }
    } else if (!hardwareSnapshot.equals(other.hardwareSnapshot)) {
      return false;
    }
    if (hardwareTemplate == null) {
      if (other.hardwareTemplate != null) {
        return false;
      }
    } else if (!hardwareTemplate.equals(other.hardwareTemplate)) {
      return false;
    }
    if (isSingleTemplate != other.isSingleTemplate) {
      return false;
    }
    if (protocol == null) {
      if (other.protocol != null) {
        return false;
      }
    } else if (!protocol.equals(other.protocol)) {
      return false;
    }
    if (useIPv6 != other.useIPv6) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Leaves out every field inherited from JobDto, unlike the stored entity's toString, which
    // includes the id.
    return "HardwareUpdateJob [deviceId=" + deviceId + ", protocol=" + protocol
        + ", isSingleTemplate=" + isSingleTemplate + ", broadcastIps=" + broadcastIps
        + ", useIPv6=" + useIPv6 + ", duration=" + duration + ", batchUpdateListMode="
        + batchUpdateListMode + ", hardwareTemplate=" + hardwareTemplate
        + ", hardwareSnapshot=" + hardwareSnapshot + "]";
  }
}
