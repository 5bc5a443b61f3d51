/*
 * Shared SNMP helpers, with no state, used across the driver. OIDs are compared by their numeric
 * sub-identifiers. Response status characters are mapped to fault text. A response is drained into
 * a fixed byte frame. An SNMP4J session is opened for v1 and v2c on a chosen UDP port, serving
 * both the station agent and the trap receiver.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.tridium.ddf.comm.IDdfDataFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.snmp4j.CommandResponder;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Helpers shared by the SNMP driver: OID comparison, the text of the one-character status codes
 * the communication layer puts into responses, byte frames of responses, and the v1/v2c listener
 * of the station's SNMP agent and trap receiver.
 */
public final class EnvironetSnmpUtil
{
   /**
    * No instances: all members are static.
    */
   private EnvironetSnmpUtil()
   {
   }

   /**
    * True when both OIDs name the same object: a leading dot, surrounding blanks and leading
    * zeros of sub-identifiers do not count, so ".1.3.6.1.2.1.1.1.0" equals "1.3.6.1.2.1.1.1.0".
    * Two nulls are equivalent; a null and an OID are not. Text that is not a numeric OID is
    * compared as it is, without the leading dot.
    */
   public static boolean oidsAreEquivalent(String oid1, String oid2)
   {
      if (oid1 == null || oid2 == null)
      {
         // Reference comparison here is true only when both are null, because the other case has
         // already been excluded.
         return oid1 == oid2;
      }
      String a = normalizeOid(oid1);
      String b = normalizeOid(oid2);
      long[] aIds = parseOid(a);
      long[] bIds = parseOid(b);
      // Numeric comparison is used only when both sides parse; e.g. "1.3.06" and "1.3.6" parse to
      // {1,3,6} and match, while "abc" against "1.3" falls back to plain text and does not match.
      if (aIds != null && bIds != null)
      {
         return Arrays.equals(aIds, bIds);
      }
      return a.equals(b);
   }

   private static String normalizeOid(String oid)
   {
      // Trims first, so a blank before the dot, as in " .1.3", is also removed.
      String s = oid.trim();
      while (s.startsWith("."))
      {
         s = s.substring(1);
      }
      return s;
   }

   /**
    * The sub-identifiers, or null when the text is not dot-separated unsigned numbers.
    */
   private static long[] parseOid(String oid)
   {
      if (oid.isEmpty())
      {
         return null;
      }
      // The -1 limit keeps empty trailing parts, so "1.3." yields an empty part and is rejected
      // instead of being read as "1.3".
      String[] parts = oid.split("\\.", -1);
      long[] ids = new long[parts.length];
      for (int i = 0; i < parts.length; i++)
      {
         String part = parts[i];
         // At most ten digits always fits in a long, so Long.parseLong cannot overflow; any
         // sub-identifier of 11 or more digits makes the text non-numeric.
         if (part.isEmpty() || part.length() > 10)
         {
            return null;
         }
         for (int j = 0; j < part.length(); j++)
         {
            if (!Character.isDigit(part.charAt(j)))
            {
               return null;
            }
         }
         ids[i] = Long.parseLong(part);
      }
      return ids;
   }

   /**
    * Text for a status code of SnmpResponse, used as the fault cause of points: '1' ok, '2'
    * timeout, '3' get error, '4' I/O error, '5' wrong OID or missing item, '6' wrong number of
    * values, '7' set error, '8' no session, ':' no response, ';' exception in a variable binding.
    */
   public static String faultString(char status)
   {
      // Unlisted characters, including '0' and '9', fall to the default text, which quotes the
      // character.
      switch (status)
      {
         case '1':
            return "OK";
         case '2':
            return "SNMP timeout: the device did not answer in time";
         case '3':
            return "SNMP get failed: the device answered with an error";
         case '4':
            return "SNMP I/O error";
         case '5':
            return "SNMP response for a wrong or missing OID";
         case '6':
            return "SNMP response with a wrong number of values";
         case '7':
            return "SNMP set failed: the device answered with an error";
         case '8':
            return "No SNMP session to the device";
         case ':':
            return "SNMP request got no response";
         case ';':
            return "SNMP variable binding exception (no such object or instance)";
         default:
            return "Unknown SNMP status '" + status + "'";
      }
   }

   /**
    * The first newLength bytes, padded with zeros when the array is shorter.
    */
   public static byte[] arraysCopyOf(byte[] original, int newLength)
   {
      // A plain wrapper around Arrays.copyOf: a longer newLength pads with zero bytes, a shorter
      // one truncates.
      return Arrays.copyOf(original, newLength);
   }

   /**
    * The frame bytes of a response as BEnvironetSnmpReceiver delivers them: the characters of
    * nextChar, one byte each, up to and including the end mark. The response's send position is
    * used up, so each response is framed once.
    */
   public static IDdfDataFrame toDataFrame(SnmpResponse response)
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The response is drained as it is read, so a second call on the same response yields an
      // empty frame.
      while (response.hasMoreChar())
      {
         bytes.write((byte) response.nextChar());
      }
      // The bytes are captured once, and both frame methods return this same array and its length.
      final byte[] frame = bytes.toByteArray();
      return new IDdfDataFrame()
      {
         @Override
         public byte[] getFrameBytes()
         {
            return frame;
         }

         @Override
         public int getFrameSize()
         {
            return frame.length;
         }
      };
   }

   /**
    * An SNMP v1/v2c session listening on udp/port of every local address, handing each request or
    * notification it receives to responder.
    */
   public static Snmp listen(int port, CommandResponder responder) throws IOException
   {
      MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
      dispatcher.addMessageProcessingModel(new MPv1());
      dispatcher.addMessageProcessingModel(new MPv2c());
      Snmp session = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)));
      // The responder is registered before listen() starts receiving, so no incoming message
      // arrives before a handler is present.
      session.addCommandResponder(responder);
      session.listen();
      return session;
   }
}
