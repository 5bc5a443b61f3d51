/*
 * Holds what one GDP discovery run needs: target addresses, requested ids, run id, listening time
 * in milliseconds, the broadcast protocol and whether to use IPv6.
 */
package com.fendenex.environet.evo.hardware.svc;

import java.util.List;

import lombok.Data;

/**
 * What a GDP discovery sends and how long it listens: the broadcast (or unit) addresses, the GDP
 * ids (MAC addresses) asked for, the sequence identifier of the run and the wait for answers in
 * milliseconds.
 */
@Data
public class GdpHardwareParams {

    private List<String> ipAddresses;
    private List<String> macAddresses;
    private Integer seqIdentifier;
    private Integer duration;
    private String broadcastProtocol;
    private boolean useIPv6;
}
