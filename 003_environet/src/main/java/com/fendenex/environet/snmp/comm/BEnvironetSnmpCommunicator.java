package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.defaultComm.BDdfUnsolicitedMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.poll.BDdfPollScheduler;

import java.util.ArrayList;
import java.util.List;

import javax.baja.log.Log;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides its own Transmitter, Receiver, Transaction Manager,
 * Poll Scheduler and Unsolicited Manager.
 */
public class BEnvironetSnmpCommunicator extends BDdfCommunicator {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "transmitter"

  /**
   * Slot for the {@code transmitter} property.
   * @see #getTransmitter
   * @see #setTransmitter
   */
  public static final Property transmitter = newProperty(0, new BEnvironetSnmpTransmitter(), BEnvironetSnmpCommunicator.MGR_INCLUDE);

  /**
   * Get the {@code transmitter} property.
   * @see #transmitter
   */
  @Override
  public BDdfTransmitter getTransmitter() { return (BDdfTransmitter)get(transmitter); }

  /**
   * Set the {@code transmitter} property.
   * @see #transmitter
   */
  public void setTransmitter(BDdfTransmitter v) { set(transmitter,v,null); }

  //endregion Property "transmitter"

  //region Property "receiver"

  /**
   * Slot for the {@code receiver} property.
   * @see #getReceiver
   * @see #setReceiver
   */
  public static final Property receiver = newProperty(0, new BEnvironetSnmpReceiver(), BEnvironetSnmpCommunicator.MGR_INCLUDE);

  /**
   * Get the {@code receiver} property.
   * @see #receiver
   */
  @Override
  public BDdfReceiver getReceiver() { return (BDdfReceiver)get(receiver); }

  /**
   * Set the {@code receiver} property.
   * @see #receiver
   */
  public void setReceiver(BDdfReceiver v) { set(receiver,v,null); }

  //endregion Property "receiver"

  //region Property "transactionManager"

  /**
   * Slot for the {@code transactionManager} property.
   * @see #getTransactionManager
   * @see #setTransactionManager
   */
  public static final Property transactionManager = newProperty(0, new BEnvironetSnmpTransactionMgr(), null);

  /**
   * Get the {@code transactionManager} property.
   * @see #transactionManager
   */
  public BDdfTransactionMgr getTransactionManager() { return (BDdfTransactionMgr)get(transactionManager); }

  /**
   * Set the {@code transactionManager} property.
   * @see #transactionManager
   */
  public void setTransactionManager(BDdfTransactionMgr v) { set(transactionManager,v,null); }

  //endregion Property "transactionManager"

  //region Property "pollScheduler"

  /**
   * Slot for the {@code pollScheduler} property.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BEnvironetSnmpPollScheduler(), null);

  /**
   * Get the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  @Override
  public BDdfPollScheduler getPollScheduler() { return (BDdfPollScheduler)get(pollScheduler); }

  /**
   * Set the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public void setPollScheduler(BDdfPollScheduler v) { set(pollScheduler,v,null); }

  //endregion Property "pollScheduler"

  //region Property "unsolicitedMgr"

  /**
   * Slot for the {@code unsolicitedMgr} property.
   * @see #getUnsolicitedMgr
   * @see #setUnsolicitedMgr
   */
  public static final Property unsolicitedMgr = newProperty(0, new BEnvironetSnmpUnsolicitedManager(), null);

  /**
   * Get the {@code unsolicitedMgr} property.
   * @see #unsolicitedMgr
   */
  public BDdfUnsolicitedMgr getUnsolicitedMgr() { return (BDdfUnsolicitedMgr)get(unsolicitedMgr); }

  /**
   * Set the {@code unsolicitedMgr} property.
   * @see #unsolicitedMgr
   */
  public void setUnsolicitedMgr(BDdfUnsolicitedMgr v) { set(unsolicitedMgr,v,null); }

  //endregion Property "unsolicitedMgr"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpCommunicator.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void communicate(BIDdfRequest ddfRequest) {
    
    if (EnvironetLogging.isTraceEnabled()) {
      EnvironetLogging.coreTrace(
              this,
              "communicate():" +
              "   req=" + ddfRequest.hashCode() +
              "  to=" + ddfRequest.getResponseTimeout() +
              "  rc=" + ddfRequest.getRemainingRetryCount() +
              "  data=" + EnvironetLogging.dumpBytes(ddfRequest.toByteArray()));
    }
    
    // Tracing is built only when enabled, because dumping the request bytes costs something on
    // every request.
    super.communicate(ddfRequest);
  }

  /**
   * Read by waitForNextResponse on the receiver's thread. While false, no response is handed out
   * and null is returned instead.
   */
  private boolean communicating = false;

  @Override
  public void startCommunicating() {
    super.startCommunicating();
    // Set only after the base class has started, so responses are not handed out before
    // communication is running.
    communicating = true;
  }
  
  @Override
  public void stopCommunicating() {
    // Cleared before stopping and notifying, so a woken receiver and any later caller of
    // waitForNextResponse get null rather than waiting again.
    communicating = false;
    super.stopCommunicating();
    synchronized(dataList) {
      // Wakes one thread blocked in waitForNextResponse. With an empty queue that thread returns
      // null.
      dataList.notify();
    }
  }

  // Queue of responses waiting to be read by BEnvironetSnmpReceiver
  private List<SnmpResponse>  dataList    =  new ArrayList<SnmpResponse>();
  
  /**
   * Hands out queued responses oldest first. Returns null when not communicating, when
   * interrupted, or when woken with nothing queued. It waits at most once, so callers must retry
   * on null.
   */
  SnmpResponse waitForNextResponse() {
    if (!communicating)  return null;
    SnmpResponse response = null;
    synchronized(dataList) {
      if (dataList.isEmpty()) {
        try {
          dataList.wait();
        }
        catch (InterruptedException e) {
          EnvironetLogging.coreTrace(this, "waitForNextResponse(): interrupted!", e);
          return null;
        }
      }
      // Checked again because the wake-up may come from stopCommunicating with the queue still
      // empty.
      if (!dataList.isEmpty()) {
        response = dataList.remove(0);
      }
    }
    return response;
  }
  
  
  void addResponse(SnmpResponse response) {
    // Null responses are dropped. Each added response wakes one waiting reader.
    if (response != null) {
      synchronized(dataList) {
        dataList.add(response);
        dataList.notify();
      }
    }
  }
  
  public Log getLog() {
    return Log.getLog("EnvironetCore");
  }
}
