// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;

/** A ping of a device; compile-only shell that keeps what it was made with. */
public class BDdfPingRequest extends BComponent implements BIDdfRequest {
    private final BRelTime responseTimeout;
    private final int retryCount;
    private final BDdfDevice device;
    private final BIDdfPingParams pingParams;

    public BDdfPingRequest() {
        this(BRelTime.DEFAULT, 0, (BDdfDevice) null, null);
    }

    public BDdfPingRequest(BDdfDevice device) {
        this(BRelTime.DEFAULT, 0, device);
    }

    public BDdfPingRequest(BRelTime responseTimeout, int maxRetryCount, BDdfDevice device) {
        this(responseTimeout, maxRetryCount, device, null);
    }

    public BDdfPingRequest(BDdfIdParams deviceId, BIDdfPingParams pingParams) {
        this(BRelTime.DEFAULT, 0, (BDdfDevice) null, pingParams);
    }

    public BDdfPingRequest(BRelTime responseTimeout, int maxRetryCount, BDdfIdParams deviceId, BIDdfPingParams pingParams) {
        this(responseTimeout, maxRetryCount, (BDdfDevice) null, pingParams);
    }

    private BDdfPingRequest(BRelTime responseTimeout, int retryCount, BDdfDevice device, BIDdfPingParams pingParams) {
        this.responseTimeout = responseTimeout;
        this.retryCount = retryCount;
        this.device = device;
        this.pingParams = pingParams;
    }

    public BDdfIdParams getPingParameters() {
        return pingParams instanceof BDdfIdParams ? (BDdfIdParams) pingParams : null;
    }

    public Object[] getPingableSource() {
        return device == null ? new Object[0] : new Object[] {device};
    }

    @Override
    public BRelTime getResponseTimeout() {
        return responseTimeout;
    }

    @Override
    public int getRemainingRetryCount() {
        return retryCount;
    }

    @Override
    public byte[] toByteArray() {
        return new byte[0];
    }

    @Override
    public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException {
        return null;
    }
}
