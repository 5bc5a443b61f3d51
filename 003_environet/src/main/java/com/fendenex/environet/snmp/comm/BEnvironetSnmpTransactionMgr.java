/*
 * Pairs each sent request with the frame that answers it through a map of open transactions keyed
 * by a numeric id. The transmitter calls beginTransaction before it sends, which stores the
 * request with a deadline and returns the id. processFrame reads that id back out of a received
 * frame, removes the entry through endTransaction, lets the request parse the frame and passes the
 * outcome to deliver. The map is the shared state: every read or write of it holds its lock. Stale
 * entries are swept only when a new transaction begins, so an idle manager keeps expired entries
 * until the next send.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.driver.BHealth;
import javax.baja.sys.BComplex;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Pairs SNMP requests with their responses. The transmitter opens a transaction for each request
 * it sends and puts the transaction's id into the SnmpResponse it queues; processFrame takes a
 * received frame, finds the transaction by that id, lets the request parse the frame and hands the
 * result to the request's sources: values to read proxies, the outcome to written proxies, the
 * ping result to the pinged device's health. Frames that match no open transaction go to the
 * unsolicited manager. Transactions that wait longer than their timeouts allow are given up.
 */
public class BEnvironetSnmpTransactionMgr
   extends BDdfTransactionMgr
{
   /*-
   class BEnvironetSnmpTransactionMgr
   {
      properties
      {
         retryCount : int
            default {[1]}
         openTransactions : int
            flags {readonly}
            default {[0]}
         expiredTransactions : int
            flags {readonly}
            default {[0]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "retryCount"

   /**
    * How often a poll of this device that timed out is sent again.
    */
   public static final Property retryCount = newProperty(0, 1, IDdfFacetConst.MGR_INCLUDE);

   public int getRetryCount() { return getInt(retryCount); }

   public void setRetryCount(int v) { setInt(retryCount, v, null); }

   //endregion Property "retryCount"

   //region Property "openTransactions"

   public static final Property openTransactions = newProperty(Flags.READONLY, 0, null);

   public int getOpenTransactions() { return getInt(openTransactions); }

   public void setOpenTransactions(int v) { setInt(openTransactions, v, null); }

   //endregion Property "openTransactions"

   //region Property "expiredTransactions"

   public static final Property expiredTransactions = newProperty(Flags.READONLY, 0, null);

   public int getExpiredTransactions() { return getInt(expiredTransactions); }

   public void setExpiredTransactions(int v) { setInt(expiredTransactions, v, null); }

   //endregion Property "expiredTransactions"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpTransactionMgr.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Time a queued response may wait for the receiver beyond the request's own timeouts.
    */
   private static final long GRACE_MILLIS = 30000L;

   /**
    * Ids count up from 1 and wrap before they need more than nine digits.
    */
   private static final int MAX_ID = 999999999;

   /**
    * An open request together with the tick count after which expire() drops it; both are fixed
    * when the transaction is created.
    */
   private static final class Transaction
   {
      final BIDdfRequest request;
      final long deadline;

      Transaction(BIDdfRequest request, long deadline)
      {
         this.request = request;
         this.deadline = deadline;
      }
   }

   /**
    * Map from id to open transaction, kept in insertion order; guarded by synchronizing on the map
    * itself, and lastId is only read or changed under that same lock.
    */
   private final Map<Integer, Transaction> open = new LinkedHashMap<>();
   /**
    * Last id handed out; it starts at 0, so the first id given is 1.
    */
   private int lastId = 0;

   /**
    * Opens a transaction for the request and returns its id (1 and up).
    */
   public int beginTransaction(BIDdfRequest request)
   {
      // A missing response timeout counts as 0 here and is raised to 1000 ms when the deadline is
      // computed.
      long timeout = request.getResponseTimeout() == null ? 0L : request.getResponseTimeout().getMillis();
      // Number of tries is the remaining retries plus the first send; a negative retry count is
      // treated as 0.
      long tries = Math.max(0, request.getRemainingRetryCount()) + 1L;
      // Example: a 2000 ms timeout with 2 retries gives now + 2000 * 3 + 30000 = now + 36000; a
      // null or 0 timeout with no retries gives now + 1000 + 30000 = now + 31000.
      long deadline = Clock.ticks() + Math.max(1000L, timeout) * tries + GRACE_MILLIS;
      int id;
      int count;
      synchronized (open)
      {
         // Sweeping before an id is picked frees the ids of given-up transactions and keeps
         // unanswered requests from piling up in the map.
         expire();
         // Skips ids that are still open, so after wrapping past MAX_ID a long-lived transaction
         // keeps a unique id; the loop ends as long as fewer than MAX_ID transactions are open.
         do
         {
            lastId = (lastId >= MAX_ID) ? 1 : lastId + 1;
         }
         while (open.containsKey(lastId));
         id = lastId;
         open.put(id, new Transaction(request, deadline));
         // The size is read while the lock is held, but the property is set after the lock is
         // released.
         count = open.size();
      }
      setOpenTransactions(count);
      return id;
   }

   /**
    * Closes the transaction and returns its request; null when no such transaction is open.
    */
   public BIDdfRequest endTransaction(int id)
   {
      Transaction t;
      int count;
      synchronized (open)
      {
         // Removing the entry means a second frame with the same id finds nothing and takes the
         // unsolicited path.
         t = open.remove(id);
         count = open.size();
      }
      setOpenTransactions(count);
      return t == null ? null : t.request;
   }

   /**
    * Gives up transactions whose deadline has passed; called with the map locked.
    */
   private void expire()
   {
      long now = Clock.ticks();
      int expired = 0;
      for (Iterator<Transaction> it = open.values().iterator(); it.hasNext(); )
      {
         // Only deadlines strictly before now expire; a transaction whose deadline equals now
         // survives this sweep.
         if (it.next().deadline < now)
         {
            it.remove();
            expired++;
         }
      }
      if (expired > 0)
      {
         // The counter adds up across sweeps and is never reset here.
         setExpiredTransactions(getExpiredTransactions() + expired);
         EnvironetLogging.coreWarning(this, expired + " SNMP transaction(s) expired without a received response");
      }
   }

   /**
    * Handles one complete frame from the receiver: finds its transaction, has the request parse
    * it and delivers the result. Returns the request's response, or null when the frame matched
    * no transaction or could not be parsed.
    */
   public BIDdfResponse processFrame(IDdfDataFrame frame)
   {
      // The frame is wrapped to read the request id it carries, and the transaction is ended
      // before parsing, so a request leaves the map even if its frame later fails to parse.
      SnmpResponse received = new SnmpResponse(frame);
      BIDdfRequest request = endTransaction(received.getRequestId());
      if (request == null)
      {
         // The frame is forwarded only when this manager sits in a BEnvironetSnmpCommunicator
         // whose unsolicited manager is the SNMP one; in any other setup it is only traced and
         // dropped.
         BComplex parent = getParent();
         if (parent instanceof BEnvironetSnmpCommunicator
             && ((BEnvironetSnmpCommunicator) parent).getUnsolicitedMgr() instanceof BEnvironetSnmpUnsolicitedManager)
         {
            ((BEnvironetSnmpUnsolicitedManager) ((BEnvironetSnmpCommunicator) parent).getUnsolicitedMgr()).handleUnsolicited(received);
         }
         else
         {
            EnvironetLogging.coreTrace(this, "Dropped SNMP response with unknown id " + received.getRequestId());
         }
         return null;
      }

      // A parse failure leaves response null, yet deliver still runs with the received wrapper, so
      // sources get their outcome even when the response object could not be built.
      BIDdfResponse response = null;
      try
      {
         response = request.processReceive(frame);
      }
      catch (DdfResponseException e)
      {
         EnvironetLogging.coreError(this, "Bad SNMP response frame for request " + received.getRequestId(), e);
      }
      deliver(request, received);
      return response;
   }

   /**
    * Hands a response to the sources of its request.
    */
   public void deliver(BIDdfRequest request, SnmpResponse received)
   {
      // Delivery failures are logged and swallowed, so processFrame still returns; requests of any
      // other type get nothing delivered.
      try
      {
         if (request instanceof BEnvironetSnmpReadRequest)
         {
            ((BEnvironetSnmpReadRequest) request).deliver(received);
         }
         else if (request instanceof BEnvironetSnmpWriteRequest)
         {
            ((BEnvironetSnmpWriteRequest) request).deliver(received);
         }
         else if (request instanceof BEnvironetSnmpPingRequest)
         {
            deliverPing((BEnvironetSnmpPingRequest) request, received);
         }
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreError(this, "Could not deliver SNMP response " + received.getRequestId(), e);
      }
   }

   /**
    * A device ping that was answered marks the device up, any other outcome marks it down. Pings
    * of discovery candidates have no device and change nothing.
    */
   private void deliverPing(BEnvironetSnmpPingRequest request, SnmpResponse received)
   {
      BEnvironetSnmpDevice device = BEnvironetSnmpTransmitter.getPingedDevice(request);
      if (device == null)
      {
         return;
      }
      // Up means the received status is ok; a timeout or any failure status counts as down.
      boolean up = received.isOk();
      BHealth health = device.getHealth();
      // down equals up exactly when the flag is wrong, so it is written only on a change; e.g.
      // down=true with an answered ping sets down to false.
      if (health.getDown() == up)
      {
         health.setBoolean(BHealth.down, !up, null);
      }
      // Status is recomputed after every ping, whether or not health changed.
      device.updateStatus();
      if (!up)
      {
         // The first data item holds the failure text when the response carries one, and is left
         // out of the log line when it is null.
         String message = received.getData(0);
         EnvironetLogging.coreMessage(device, "Ping failed: " + EnvironetSnmpUtil.faultString(received.getReceiveStatus())
                                              + (message == null ? "" : ": " + message));
      }
   }
}
