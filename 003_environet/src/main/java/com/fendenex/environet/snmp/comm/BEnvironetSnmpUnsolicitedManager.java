/*
 * Keeps a running record of responses that no open transaction claimed, then drops them.
 * handleUnsolicited builds one line of text from the response's id, status and values. It stores
 * that text with the current time and an increased count in three read-only properties, so the
 * latest stray answer can be seen on the component. The same text goes to the core trace log.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.comm.defaultComm.BDdfUnsolicitedMgr;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Takes the responses no open transaction asked for: answers that came after their transaction
 * was given up, or with an id nobody sent. They are counted and logged, then dropped. Traps do
 * not come this way: the network's BEnvironetTrapReceiver listens for them.
 */
public class BEnvironetSnmpUnsolicitedManager
   extends BDdfUnsolicitedMgr
{
   /*-
   class BEnvironetSnmpUnsolicitedManager
   {
      properties
      {
         unsolicitedCount : int
            flags {readonly}
            default {[0]}
         lastUnsolicitedTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
         lastUnsolicited : String
            flags {readonly}
            default {[""]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "unsolicitedCount"

   public static final Property unsolicitedCount = newProperty(Flags.READONLY, 0, null);

   public int getUnsolicitedCount() { return getInt(unsolicitedCount); }

   public void setUnsolicitedCount(int v) { setInt(unsolicitedCount, v, null); }

   //endregion Property "unsolicitedCount"

   //region Property "lastUnsolicitedTime"

   public static final Property lastUnsolicitedTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

   public BAbsTime getLastUnsolicitedTime() { return (BAbsTime) get(lastUnsolicitedTime); }

   public void setLastUnsolicitedTime(BAbsTime v) { set(lastUnsolicitedTime, v, null); }

   //endregion Property "lastUnsolicitedTime"

   //region Property "lastUnsolicited"

   public static final Property lastUnsolicited = newProperty(Flags.READONLY, "", null);

   public String getLastUnsolicited() { return getString(lastUnsolicited); }

   public void setLastUnsolicited(String v) { setString(lastUnsolicited, v, null); }

   //endregion Property "lastUnsolicited"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpUnsolicitedManager.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Records a response that matched no open transaction.
    */
   public synchronized void handleUnsolicited(SnmpResponse response)
   {
      // The text is built once and used both for the stored property and the log line, so the two
      // always match.
      String text = "id=" + response.getRequestId() + " status=" + response.getReceiveStatus()
                    + " values=" + response.getDataList();
      // The read-then-set increment is only atomic because the method is synchronized; any other
      // writer of this count would bypass that lock. Being an int, it wraps negative after
      // Integer.MAX_VALUE calls.
      setUnsolicitedCount(getUnsolicitedCount() + 1);
      setLastUnsolicitedTime(Clock.time());
      setLastUnsolicited(text);
      // Logged at trace level, so stray answers are not visible unless core tracing is on.
      EnvironetLogging.coreTrace(this, "Unsolicited SNMP response dropped: " + text);
   }
}
