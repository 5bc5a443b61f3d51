package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * Receive next available response from the snmp manager Communicator.
 */
public class BEnvironetSnmpReceiver extends BDdfReceiver {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "responseTimeout"

  /**
   * Slot for the {@code responseTimeout} property.
   * The total time the driver will wait for a response before
   * considering the transaction failed.
   * @see #getResponseTimeout
   * @see #setResponseTimeout
   */
  public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(3),
      DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, BFacets.make("showMilliseconds", BBoolean.TRUE),
      BFacets.make("min", BRelTime.make(0L))));

  /**
   * Get the {@code responseTimeout} property.
   * The total time the driver will wait for a response before
   * considering the transaction failed.
   * @see #responseTimeout
   */
  @Override
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }

  /**
   * Set the {@code responseTimeout} property.
   * The total time the driver will wait for a response before
   * considering the transaction failed.
   * @see #responseTimeout
   */
  @Override
  public void setResponseTimeout(BRelTime v) { set(responseTimeout,v,null); }

  //endregion Property "responseTimeout"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpReceiver.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  public int isStartOfFrame(IDdfDataFrame frameSoFar) {
    return 0;
  }

  public boolean isCompleteFrame(IDdfDataFrame frameSoFar) {
    // Completeness is decided entirely by SnmpResponse.
    return SnmpResponse.isCompleteFrame(frameSoFar);
  }

  /**
   * Report frames that are not complete.
   * Return true if the frame is complete.
   */
  public boolean checkFrame(IDdfDataFrame frameSoFar)
  {
    boolean status = isCompleteFrame(frameSoFar);
    if (!status) {
      EnvironetLogging.coreError(this, "Bad frame: " +
              frameSoFar.getFrameBytes()[frameSoFar.getFrameSize()-1] + " / " +
              frameSoFar.getFrameBytes()[frameSoFar.getFrameSize()-1]);
    }
    return status;

  }


  private  boolean operational = false;
  private static final int MAXSLEEPTIME = 100;      //  100 ms
  
  @Override
  public void startReceiver() {
    EnvironetLogging.coreTrace(this, "starting...");
    super.startReceiver();
    // Set only after the base receiver has started, so readByte does not fetch responses earlier.
    operational  =  true;
  }
  
  @Override
  public void stopReceiver() {
    EnvironetLogging.coreTrace(this, "stopping...");
    // Cleared before stopping, so readByte returns 0 instead of waiting for another response.
    operational = false;
    super.stopReceiver();
  }
  
  private SnmpResponse response = null;
  
  /**
   * Returns the next byte of the current response, fetching the next queued response once this one
   * is used up. Returns 0 while not operational.
   */
  protected int readByte()
      throws Exception {
    
    if (!operational)  {
      // The sleep keeps the base class's read loop from spinning while the receiver is stopped.
      Thread.sleep(MAXSLEEPTIME);
      return 0;
    }
    
    BEnvironetSnmpCommunicator communicator = (BEnvironetSnmpCommunicator)getDdfCommunicator();
    if (response != null)  {
      // An exhausted response is dropped, so the next one is fetched.
      if (!response.hasMoreChar())  {
        response = null;
      }
    }
    if (response == null)  {
      // Back-off between empty fetches: 5, 10, 20, 40, 80, then 100 ms.
      int   sleepTime  =  5;       // 5 ms
      while ((response = communicator.waitForNextResponse()) == null)  {
        EnvironetLogging.coreTrace(this, "Received null response: operational=" + operational);
        if (!operational)  {
          // Stops retrying as soon as the receiver is stopped.
          return 0;
        }
        Thread.sleep(sleepTime);
        sleepTime = Math.min(MAXSLEEPTIME, sleepTime * 2);
      }
      EnvironetLogging.coreTrace(this, 
          "Receiving response:" +
          " id=" + response.getRequestId() +
          "  count=" + response.getDataSize() +
      "  ");
    }
    if (response.hasMoreChar())  {
      return response.nextChar();
    }
    else  {
      // A response with no data yields 0. The next call moves on to the next response.
      EnvironetLogging.coreError(
          this,
          "Empty response: id=" + response.getRequestId());
      return 0;
    }
  }  
}
