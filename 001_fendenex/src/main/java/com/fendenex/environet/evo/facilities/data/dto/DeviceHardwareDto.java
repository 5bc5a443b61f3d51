/*
 * Entity keyed by the device's id string rather than a generated number, holding one hardware
 * snapshot per device. The link cascades every operation and removes orphans, so saving or
 * deleting this row does the same to the whole snapshot tree. Replacing the snapshot deletes the
 * old one.
 */
package com.fendenex.environet.evo.facilities.data.dto;

import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;

/**
 * The hardware settings of a device that its device record has no place for (manufacturer, model,
 * firmware, HTTP users, e-mail, system settings, connection outcome...), kept as the device's
 * hardware snapshot: the part of the older version's stored device that the hardware stack reads
 * and writes.
 */
@Data
@Entity
@Table(name = "device_hardware")
public class DeviceHardwareDto {

    @Id
    private String deviceId;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "hardware_snapshot_id")
    private HardwareSnapshotDto hardware;
}
