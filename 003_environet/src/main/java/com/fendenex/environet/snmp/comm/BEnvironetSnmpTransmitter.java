/*
 * Turns each driver request into one SNMP exchange and always produces an SnmpResponse whose
 * status character and data describe the outcome. transmit takes an id from the communicator's
 * transaction manager, or from a static counter when there is none, runs execute with it and
 * queues the result on the communicator. execute dispatches by request type to read, write or
 * ping, turns runtime failures into status '8' responses and records every result through count.
 * Reads and pings loop on status '2' while retries remain, whereas writes are sent once.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.common.protocol.snmp.svc.SnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingParams;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Does the SNMP I/O of the driver. Each request becomes one SNMP exchange through the
 * communication layer (CommunicationInterface, one session per device over 002's SnmpService):
 * a GET of the read OIDs, a SET of the written values, or a GET of the ping OIDs. Discovery pings
 * of addresses that are no device yet use a short-lived session of their own. The outcome is
 * always an SnmpResponse with a status code; transmit() queues it on the communicator, where
 * BEnvironetSnmpReceiver hands it out byte by byte, while execute() returns it to the caller.
 * Timeouts are retried as often as the request allows; the communication layer closes a
 * device's session after a timeout on the last try.
 */
public class BEnvironetSnmpTransmitter
   extends BDdfTransmitter
{
   /*-
   class BEnvironetSnmpTransmitter
   {
      properties
      {
         requestCount : int
            flags {readonly}
            default {[0]}
         failureCount : int
            flags {readonly}
            default {[0]}
         lastFailure : String
            flags {readonly}
            default {[""]}
         lastFailureTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "requestCount"

   public static final Property requestCount = newProperty(Flags.READONLY, 0, null);

   public int getRequestCount() { return getInt(requestCount); }

   public void setRequestCount(int v) { setInt(requestCount, v, null); }

   //endregion Property "requestCount"

   //region Property "failureCount"

   public static final Property failureCount = newProperty(Flags.READONLY, 0, null);

   public int getFailureCount() { return getInt(failureCount); }

   public void setFailureCount(int v) { setInt(failureCount, v, null); }

   //endregion Property "failureCount"

   //region Property "lastFailure"

   public static final Property lastFailure = newProperty(Flags.READONLY, "", null);

   public String getLastFailure() { return getString(lastFailure); }

   public void setLastFailure(String v) { setString(lastFailure, v, null); }

   //endregion Property "lastFailure"

   //region Property "lastFailureTime"

   public static final Property lastFailureTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

   public BAbsTime getLastFailureTime() { return (BAbsTime) get(lastFailureTime); }

   public void setLastFailureTime(BAbsTime v) { set(lastFailureTime, v, null); }

   //endregion Property "lastFailureTime"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpTransmitter.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Ids of requests run directly through execute(); they never reach the receiver.
    */
   private static final AtomicInteger directIds = new AtomicInteger();

   ///////////////////////////////////////////////////////////////////////////
   // Entry points
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Sends the request and queues the answer for the receiver. The transaction manager of the
    * communicator gives the request its id, which the answer carries back.
    */
   public void transmit(BIDdfRequest request)
   {
      BEnvironetSnmpCommunicator communicator = getSnmpCommunicator();
      BEnvironetSnmpTransactionMgr transactions = getTransactionMgr(communicator);
      // The transaction is opened before the exchange, so the id is registered by the time the
      // queued response can reach the receiver; without an SNMP transaction manager no transaction
      // is opened at all.
      int id = (transactions != null) ? transactions.beginTransaction(request) : nextDirectId();
      SnmpResponse response = execute(request, id);
      if (communicator != null)
      {
         // Queued only after execute returns, so transmit holds the calling thread for the whole
         // exchange, retries included.
         communicator.addResponse(response);
      }
      else
      {
         EnvironetLogging.coreError(this, "No communicator for the response of request " + id);
      }
   }

   /**
    * Sends the request and returns the answer, without going through the receiver.
    */
   public SnmpResponse execute(BIDdfRequest request)
   {
      // Each call takes a fresh id from the shared counter, and these ids are never registered
      // with a transaction manager.
      return execute(request, nextDirectId());
   }

   /**
    * Sends the request and returns the answer carrying the given request id. Never throws: every
    * failure becomes a response with a failure status.
    */
   public SnmpResponse execute(BIDdfRequest request, int requestId)
   {
      SnmpResponse response;
      try
      {
         if (request instanceof BEnvironetSnmpReadRequest)
         {
            response = read((BEnvironetSnmpReadRequest) request, requestId);
         }
         else if (request instanceof BEnvironetSnmpWriteRequest)
         {
            response = write((BEnvironetSnmpWriteRequest) request, requestId);
         }
         else if (request instanceof BEnvironetSnmpPingRequest)
         {
            response = ping((BEnvironetSnmpPingRequest) request, requestId);
         }
         else
         {
            // A null request lands here and reports "null" as its type instead of throwing;
            // runtime failures inside read, write or ping are caught below and also become status
            // '8', carrying the exception message or, when that is null, the class name.
            String type = request == null ? "null" : request.getClass().getName();
            response = new SnmpResponse('8', requestId, "Unsupported request type " + type);
         }
      }
      catch (RuntimeException e)
      {
         // e.g. no device or no DeviceData uuid for the request's source
         response = new SnmpResponse('8', requestId, e.getMessage() == null ? e.getClass().getName() : e.getMessage());
      }
      // Every response passes through count, including those built from caught exceptions.
      count(response);
      return response;
   }

   private static int nextDirectId()
   {
      // Counts from 1 to 999999999 and then wraps to 1, e.g. 999999999 becomes 1; updateAndGet
      // makes each step atomic across threads.
      return directIds.updateAndGet(i -> i >= 999999999 ? 1 : i + 1);
   }

   private void count(SnmpResponse response)
   {
      if (getParent() == null)
      {
         return; // a free-standing transmitter keeps no statistics
      }
      // Locking the transmitter keeps concurrent executes from losing increments between each get
      // and set.
      synchronized (this)
      {
         setRequestCount(getRequestCount() + 1);
         if (!response.isOk())
         {
            String message = response.getData(0);
            setFailureCount(getFailureCount() + 1);
            // The failure text is the fault string for the status, followed by ": " and the first
            // data item when that item is non-empty; e.g. a message "x" yields the fault string
            // plus ": x".
            setLastFailure(EnvironetSnmpUtil.faultString(response.getReceiveStatus())
                           + (message == null || message.isEmpty() ? "" : ": " + message));
            setLastFailureTime(Clock.time());
         }
      }
   }

   private BEnvironetSnmpCommunicator getSnmpCommunicator()
   {
      BComplex parent = getParent();
      // Null when this transmitter is not a child of an SNMP communicator; transmit then has
      // nowhere to queue the response and logs an error.
      return (parent instanceof BEnvironetSnmpCommunicator) ? (BEnvironetSnmpCommunicator) parent : null;
   }

   private static BEnvironetSnmpTransactionMgr getTransactionMgr(BEnvironetSnmpCommunicator communicator)
   {
      // Only the SNMP transaction manager can hand out ids; any other kind yields null, and
      // transmit falls back to the direct counter.
      if (communicator != null && communicator.getTransactionManager() instanceof BEnvironetSnmpTransactionMgr)
      {
         return (BEnvironetSnmpTransactionMgr) communicator.getTransactionManager();
      }
      return null;
   }

   ///////////////////////////////////////////////////////////////////////////
   // Reads
   ///////////////////////////////////////////////////////////////////////////

   private SnmpResponse read(BEnvironetSnmpReadRequest request, int requestId)
   {
      BEnvironetSnmpDeviceId deviceId = request.getSnmpDeviceId();
      if (deviceId == null)
      {
         return new SnmpResponse('8', requestId, "Read request without an SNMP device id");
      }
      List<String> oids = request.getObjectIdentifiers();
      // Any empty OID fails the whole request with status '5' before a session is obtained.
      for (String oid : oids)
      {
         if (oid.isEmpty())
         {
            return new SnmpResponse('5', requestId, "No OID to read");
         }
      }
      CommunicationInterface iface = CommunicationInterface.obtainInterface(deviceId);
      long timeout = timeoutOf(request);
      boolean numeric = request.isNumericRead();

      SnmpResponse response;
      // The retry budget starts from the request's remaining retries, with a negative count
      // treated as 0, and the current budget is also passed into each snmpRead call.
      int retries = Math.max(0, request.getRemainingRetryCount());
      while (true)
      {
         // A single OID takes the one-OID overload with the request's numeric flag; several OIDs
         // go through the list overload with both flags set to true.
         if (oids.size() == 1)
         {
            response = iface.snmpRead(requestId, oids.get(0), timeout, retries, numeric);
         }
         else
         {
            response = iface.snmpRead(requestId, oids, timeout, retries, true, true);
         }
         // Only status '2', the status this class gives a socket timeout, repeats the read; e.g. 2
         // retries allow up to 3 calls, after which the last '2' response is returned as it is.
         if (response.getReceiveStatus() != '2' || retries <= 0)
         {
            return response;
         }
         retries--;
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Writes
   ///////////////////////////////////////////////////////////////////////////

   private SnmpResponse write(BEnvironetSnmpWriteRequest request, int requestId)
   {
      BEnvironetSnmpDeviceId deviceId = request.getSnmpDeviceId();
      if (deviceId == null)
      {
         return new SnmpResponse('8', requestId, "Write request without an SNMP device id");
      }
      BEnvironetSnmpProxyExt[] sources = request.getWritableSource();
      // An empty source array fails with status '5' before any session is touched.
      if (sources.length == 0)
      {
         return new SnmpResponse('5', requestId, "Nothing to write");
      }
      List<String> oids = new ArrayList<>();
      List<SnmpObject> values = new ArrayList<>();
      // Each source adds one OID and one value in the same order; the first source without an OID
      // or a convertible value fails the whole write, so nothing is sent for any source.
      for (BEnvironetSnmpProxyExt source : sources)
      {
         BEnvironetSnmpReadParams params = source.getSnmpPointId();
         if (params == null || !params.hasObjectIdentifier())
         {
            return new SnmpResponse('5', requestId, "No OID to write for " + source.getSlotPath());
         }
         SnmpObject value = CommunicationInterface.getValueForPoint(source, params);
         if (value == null)
         {
            return new SnmpResponse('5', requestId, "No " + params.getDataType().getTag()
                                    + " value to write for " + source.getSlotPath() + ": " + source.getWriteValue());
         }
         // OIDs are trimmed before sending.
         oids.add(params.getObjectIdentifier().trim());
         values.add(value);
      }
      CommunicationInterface iface = CommunicationInterface.obtainInterface(deviceId);
      if (!iface.isValid())
      {
         // writes do not reopen a session that a timeout closed; a read of the first OID reopens
         // it first
         iface.snmpRead(requestId, oids.get(0), timeoutOf(request), 0, false, true, true);
      }
      // The write goes ahead whether or not the reopening read succeeded, and that read's response
      // is discarded.
      long timeout = timeoutOf(request);
      // Writes are sent once here, with no retry loop, unlike reads and pings.
      if (oids.size() == 1)
      {
         return iface.snmpWrite(requestId, oids.get(0), values.get(0), timeout);
      }
      return iface.snmpWrite(requestId, oids, values, timeout);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Pings
   ///////////////////////////////////////////////////////////////////////////

   /**
    * The device a ping request pings, found among its pingable sources; null for a discovery
    * ping of an address.
    */
   public static BEnvironetSnmpDevice getPingedDevice(BEnvironetSnmpPingRequest request)
   {
      // Returns the first device among the sources; any later devices are ignored.
      for (Object source : request.getPingableSource())
      {
         if (source instanceof BEnvironetSnmpDevice)
         {
            return (BEnvironetSnmpDevice) source;
         }
      }
      return null;
   }

   /**
    * The OIDs to ping: the request's own ping parameters when it has some, else the device's.
    */
   private static List<String> getPingOids(BEnvironetSnmpPingRequest request, BEnvironetSnmpDevice device)
   {
      // The device's ping OIDs are used only when the request's own ping parameters are not
      // BEnvironetSnmpPingParams and the device has such parameters; in every other case the
      // request supplies the OIDs.
      if (!(request.getPingParameters() instanceof BEnvironetSnmpPingParams)
          && device != null && device.getPingParameters() instanceof BEnvironetSnmpPingParams)
      {
         return ((BEnvironetSnmpPingParams) device.getPingParameters()).getPingOidList();
      }
      return request.getPingOids();
   }

   private SnmpResponse ping(BEnvironetSnmpPingRequest request, int requestId)
   {
      BEnvironetSnmpDevice device = getPingedDevice(request);
      List<String> oids = getPingOids(request, device);
      long timeout = timeoutOf(request);
      int retries = Math.max(0, request.getRemainingRetryCount());

      if (device != null)
      {
         // A device whose id is not an SNMP device id fails with status '8' without sending
         // anything.
         BDdfIdParams id = device.getDeviceId();
         if (!(id instanceof BEnvironetSnmpDeviceId))
         {
            return new SnmpResponse('8', requestId, "Device without an SNMP device id: " + device.getSlotPath());
         }
         // the request owns a copy of the device's id, so the communication layer finds the
         // request, and through it the device, as the id's parent
         request.setDiscoverParameters((BDdfIdParams) id.newCopy());
         // The interface is looked up through the copied id that the request now holds, not the
         // device's own id instance.
         CommunicationInterface iface =
            CommunicationInterface.obtainInterface((BEnvironetSnmpDeviceId) request.getDiscoverParameters());
         while (true)
         {
            // Device pings always use the list form of snmpRead, even for a single OID.
            SnmpResponse response = iface.snmpRead(requestId, oids, timeout, retries, true, true);
            if (response.getReceiveStatus() != '2' || retries <= 0)
            {
               return response;
            }
            retries--;
         }
      }

      // Discovery path: with no device among the sources, the request's own discover parameters
      // must name the address.
      BDdfIdParams params = request.getDiscoverParameters();
      if (!(params instanceof BEnvironetSnmpDeviceId))
      {
         return new SnmpResponse('8', requestId, "Ping request without an SNMP device id");
      }
      while (true)
      {
         // Each try opens and closes its own session through pingAddress, so a retry starts from a
         // new session.
         SnmpResponse response = pingAddress((BEnvironetSnmpDeviceId) params, oids, timeout, requestId);
         if (response.getReceiveStatus() != '2' || retries <= 0)
         {
            return response;
         }
         retries--;
      }
   }

   /**
    * One GET of the OIDs from an address that is not a station device (discovery), over a
    * session opened and closed for this ping. The statuses follow CommunicationInterface.
    */
   private SnmpResponse pingAddress(BEnvironetSnmpDeviceId deviceId, List<String> oids, long timeout, int requestId)
   {
      // Declared outside the try so that finally can close whatever session make returned.
      SnmpService service = null;
      try
      {
         service = SnmpServiceManager.make(deviceId.getIpAddress(), deviceId.getSnmpConfig());
         // A timeout of 0 leaves the service's own socket timeout in place; larger values are cast
         // to int.
         if (timeout > 0)
         {
            service.setSocketTimeout((int) timeout);
         }
         SnmpVarBindList vars = service.getMIBEntry(oids.toArray(new String[0]));
         // The ping fails with ';' only when every entry is an exception; a mix of good and failed
         // entries still gives status '1' with each entry's string value added in order.
         if (vars.isAllException())
         {
            return new SnmpResponse(';', requestId, vars.getExceptionMessage(0));
         }
         SnmpResponse response = new SnmpResponse('1', requestId, null);
         for (int i = 0; i < vars.size(); i++)
         {
            response.addData(vars.getStringValueAt(i));
         }
         return response;
      }
      catch (SocketTimeoutException e)
      {
         // A socket timeout maps to status '2', the status the retry loop in ping repeats on.
         return new SnmpResponse('2', requestId, null);
      }
      catch (SnmpGetException e)
      {
         // SnmpGetException gives ':' when the library reports no response and '3' otherwise.
         return new SnmpResponse(e.iSnmpErrorNoResponse() ? ':' : '3', requestId, e.getMessage());
      }
      catch (IOException e)
      {
         return new SnmpResponse('4', requestId, e.getMessage());
      }
      catch (RuntimeException e)
      {
         // an address or configuration the SNMP library refuses
         return new SnmpResponse('8', requestId, e.getMessage());
      }
      finally
      {
         if (service != null)
         {
            try
            {
               // A failure to close is only traced, so it never replaces the response already
               // being returned.
               service.closeConnection();
            }
            catch (IOException e)
            {
               EnvironetLogging.coreTrace(this, "Closing discovery session failed", e);
            }
         }
      }
   }

   private static long timeoutOf(BIDdfRequest request)
   {
      // Same rule as the transaction manager: a missing response timeout counts as 0.
      return request.getResponseTimeout() == null ? 0L : request.getResponseTimeout().getMillis();
   }
}
