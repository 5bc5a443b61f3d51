/*
 * Encodes and decodes the frames of a request/response exchange: a status byte, a byte giving the
 * length of the request id, the id in decimal digits, then data strings joined by newlines in
 * which each zero byte is doubled, and finally a zero followed by a one as end of transmission.
 * isCompleteFrame tells when a received frame ends in that marker. The frame constructor then
 * strips the marker, reads status and id, undoes the zero doubling and splits the data. For
 * sending, a response built from status, id and data is drained one character at a time through
 * hasMoreChar and nextChar, whose private helpers share a working string, an offset and a set of
 * progress flags. For example, status '1', id 7 and data "ab" go out as '1', 1, '7', 'a', 'b', 0,
 * 1.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.tridium.ddf.comm.IDdfDataFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SnmpResponse
{
   /**
    * Separator placed between data strings on send; the receive side splits on the matching string
    * form below.
    */
   private static final byte   SNMP_REQUEST_SEPARATOR_CHAR = (byte)0x0A;
   private static final String SNMP_REQUEST_SEPARATOR_STR  = "\n";
   /**
    * EOT1 also serves as the escape: a zero inside the data is sent as two zeros, so only an
    * unpaired zero directly before EOT2 marks the end.
    */
   private static final int    SNMP_EOT1                   = '\0';
   private static final int    SNMP_EOT2                   = '\1';

   /**
    * Status '1' means success for isOk; it is also what a frame too short to carry a status byte
    * is left with.
    */
   private char         status     = '1';
   private int          requestId  = 0;
   private List<String> dataList   = new ArrayList<String>();

   /**
    * A frame counts as complete once it ends with EOT1 then EOT2, the EOT1 not being the second
    * half of an escaped zero: data zeros come in pairs, so the zeros before the final EOT2 are odd
    * in number. Frames under two bytes never are.
    */
   public static boolean isCompleteFrame(IDdfDataFrame frameSoFar)
   {
      int size = frameSoFar.getFrameSize();
      if (size < 2 || frameSoFar.getFrameBytes()[size-1] != SNMP_EOT2)
         return false;

      // Counts the run of zeros just before the final EOT2, stopping at the frame start. For a
      // frame ending 'x',0,1 the count is 1, which is odd, so the frame is complete. For 'x',0,0,1
      // the count is 2: an escaped data zero followed by a data byte of one, so more is to come.
      int zeros = 0;
      while (zeros < size-1 && frameSoFar.getFrameBytes()[size-2-zeros] == SNMP_EOT1)
         zeros++;
      return zeros % 2 == 1;
   }

   // construct a new response
   public SnmpResponse(char status, int id,
                       Object data)
   {
      this.status    = status;
      this.requestId = id;

      // Null data leaves the list empty. A String becomes one entry, a List has all its entries
      // appended in order, and any other type is logged and dropped, so the response then carries
      // no data.
      if (data != null)
      {
         if (data instanceof String)
         {
            dataList.add((String)data);
         }
         else if (data instanceof List<?>)
         {
            dataList.addAll((List<String>)data);
         }
         else
         {
            EnvironetLogging.coreError(this,"Unsupported object:  '"+data.getClass().toString()+"'");
         }
      }

      EnvironetLogging.coreTrace(this,"SnmpResponse.constructor(communicate): status="+status+"  id="+requestId+" count="+dataList.size());
   }

   /**
    * Null strings are ignored. Whether any data is sent at all is decided once, when the last
    * request id character goes out, so entries added to an empty list after that point are not
    * sent.
    */
   public void addData(String obj)
   {
      if (obj != null)
      {
         dataList.add(obj);
      }
   }

   /**
    * Decodes a received frame. Each fault in the layout is logged and that part is skipped, so
    * fields not found keep their defaults: status '1', request id 0 and an empty data list.
    */
   public SnmpResponse(IDdfDataFrame receiveFrame)
   {
      byte[] receiveBuffer = receiveFrame.getFrameBytes();
      // All parsing is bounded by this frame size, which the next steps shrink to drop the end
      // marker.
      int    receiveLength = receiveFrame.getFrameSize();

      // Strip the trailing EOT2, logging an error if it is missing
      if ((receiveLength >= 1) && (receiveBuffer[receiveLength-1] == SNMP_EOT2))
      {
         receiveLength--;

         // Now, last character must be EOT1, strip it if it is there
         if ((receiveLength >= 1) && (receiveBuffer[receiveLength-1] == SNMP_EOT1))
         {
            receiveLength--;
         }
         else
         {
            EnvironetLogging.coreError(this,"missing EOT1 character: len="+receiveLength+" char="+(receiveLength > 0 ? receiveBuffer[receiveLength - 1] + "" : "<NA>"));
         }
      }
      else
      {
         EnvironetLogging.coreError(this,"missing EOT2 character: len="+receiveLength+" char="+(receiveLength > 0 ? receiveBuffer[receiveLength - 1] + "" : "<NA>"));
      }

      int dataOffset = 0;

      // First byte is status
      if (receiveLength > dataOffset)
      {
         status = (char) receiveBuffer[dataOffset];
         dataOffset++;
      }

      // Followed by request Id
      if (receiveLength > dataOffset)
      {
         // The length byte is signed, so values over 127 read as negative and the id is skipped
         // entirely.
         int idSize = receiveBuffer[dataOffset];
         dataOffset++;

         // The id is parsed only when all idSize bytes lie inside the frame. Otherwise dataOffset
         // stays just after the length byte, and the would-be id bytes are read as data. For
         // '1',2,'4','2',... the id is 42 and data starts at offset 4.
         if ((idSize >= 0) && (receiveLength > (dataOffset + (idSize-1))))
         {
            byte[] idBytes = new byte[idSize];

            for (int i=0; i < idSize; ++i )
            {
               idBytes[i] = receiveBuffer[dataOffset+i];
            }

            try
            {
               // A zero length gives an empty string, which parseInt rejects, leaving requestId at
               // 0 after the logged error. The bytes are decoded with the platform default
               // charset.
               requestId = Integer.parseInt(new String(idBytes));
            }
            catch(NumberFormatException e)
            {
               EnvironetLogging.coreError(this,"Cannot parse request id from:  '"+new String(idBytes)+"'");
            }
            // The offset advances even when parsing fails, so unparsable id digits are not read as
            // data.
            dataOffset += idSize;
         }
      }

      // The rest is data, with possible escapes
      int receiveSize = 0;

      // An empty remainder leaves the initial empty list in place.
      if ((receiveLength - dataOffset) > 0)
      {
         byte[] receiveBytes = new byte[receiveLength-dataOffset];

         // Decoding collapses each pair of zeros into one zero. A zero that is the last data byte
         // is kept as is, after logging.
         for (int i=dataOffset; i < receiveLength; i++)
         {
            byte b = receiveBuffer[i];
            if ((b == SNMP_EOT1) && ((i + 1) >= receiveLength))
            {
               EnvironetLogging.coreError(this,"missing escaped EOT1 character at end of data: index="+i+"/"+receiveSize);
               receiveBytes[receiveSize++] = b;
            }
            else if (b == SNMP_EOT1)
            {
               // Reads one byte ahead past the escape. The check in the branch above guarantees
               // that i+1 is inside the frame.
               b = receiveBuffer[++i];
               if (b != SNMP_EOT1)
               {
                  EnvironetLogging.coreError(this,"missing escaped EOT1 character: index="+i+"/"+receiveSize+" char="+b+"");
                  if (receiveSize > 0)
                  {
                     receiveBytes[receiveSize - 1] = receiveBuffer[i - 1];
                  }
                  receiveBytes[receiveSize++] = b;
               }
               else
               {
                  receiveBytes[receiveSize++] = b;
               }
            }
            else
            {
               receiveBytes[receiveSize++] = b;
            }
         }

         // Each collapsed pair makes the decoded data one byte shorter than the raw remainder. For
         // example, raw 'a',0,0,'b' decodes to three bytes, so the array is cut to receiveSize.
         if (receiveSize != (receiveLength - dataOffset))
         {
            EnvironetLogging.coreTrace(this,"shrinking array: size="+(receiveLength-1)+" -> "+receiveSize);
            receiveBytes = EnvironetSnmpUtil.arraysCopyOf(receiveBytes,receiveSize);
         }

         // split takes a regular expression and drops trailing empty strings, so "a\nb\n" yields
         // two entries. The list from Arrays.asList is fixed-size, so calling addData on a
         // response decoded with data throws UnsupportedOperationException.
         dataList = Arrays.asList((new String(receiveBytes)).split(SNMP_REQUEST_SEPARATOR_STR));
      }

      EnvironetLogging.coreTrace(this,"SnmpResponse.constructor(receive): status="+status+"  id="+requestId+" count="+dataList.size()+"  size="+receiveSize);
   }

   //////////////////////////////////////////////////////////////////////////
   // Data access
   //////////////////////////////////////////////////////////////////////////
   public boolean isOk()
   {
      // Only status '1' counts as success; any other byte, including one read from a malformed
      // frame, does not.
      return status == '1';
   }

   public char getReceiveStatus()
   {
      return status;
   }

   public int getRequestId()
   {
      return requestId;
   }

   public String getData(int i)
   {
      // Returns null past the end; a negative index still throws from List.get.
      return i < dataList.size() ? dataList.get(i) : null;
   }

   public int getDataSize()
   {
      return dataList.size();
   }

   public List<String> getDataList()
   {
      // Returns the live list, not a copy, so changes made before sending alter what nextChar
      // sends.
      return dataList;
   }


   //////////////////////////////////////////////////////////////////////////
   // Send processing
   //////////////////////////////////////////////////////////////////////////
   private boolean sentStatus  = false;
   /**
    * nextChar sets these progress flags in order: status, request id, data, end marker. Each phase
    * starts only after the previous phase's flag is true.
    */
   private boolean sentRequestId = false;
   private boolean sentData    = false;
   private boolean sentEOT     = false;
   private int     offset      = 0;
   /**
    * workString and offset are used by the id phase and then by the data phase. The id phase sets
    * workString back to null when it finishes, which makes the first data call fetch the first
    * string.
    */
   private String  workString  = null;
   private int     dataIndex   = 0;
   /**
    * escaping sequences the two end-marker bytes; escapingData marks that a zero data character
    * still needs its second copy.
    */
   private boolean escaping;
   private boolean escapingData;

   /**
    * Stays true until nextChar has returned the final end-marker byte.
    */
   public boolean hasMoreChar()
   {
      return !sentEOT;
   }

   /**
    * The id goes out as one char holding the digit count, followed by the digits. For example, id
    * 42 gives (char)2, '4', '2'; for a negative id the count includes the minus sign.
    */
   private char nextRequestIdChar()
   {
      if (workString == null)
      {
         String tmpString = Integer.toString(requestId);
         workString = (char)tmpString.length() + tmpString;
         offset = 0;
         EnvironetLogging.coreTrace(this,"Sending requestId len=" + tmpString.length() + "  str='"+tmpString+"'");
      }

      char c = workString.charAt(offset++);
      if (offset >= workString.length())
      {
         workString = null;
         offset = 0;
         sentRequestId = true;

         // Runs right after the last id character, to decide whether the data phase is needed at
         // all.
         prepDataSend();
      }

      return c;
   }

   private void prepDataSend()
   {
      // The data phase is skipped when the list is empty or its first entry is empty; in the
      // latter case no later entry is sent either.
      sentData = dataList.size() == 0 || dataList.get(0).length() == 0;
   }

   /**
    * Yields one data character per call. Starting each string after the first returns the
    * separator without consuming a character of that string, so ["ab","c"] gives 'a', 'b', '\n',
    * 'c'.
    */
   private char nextDataChar()
   {
      if (workString == null)
      {
         if (dataIndex >= dataList.size())
         {
            EnvironetLogging.coreError(this,"Exceeded available data: index="+dataIndex+"  available="+dataList.size());
            sentData = true;
            return '\0';
         }

         workString = dataList.get(dataIndex++);
         offset     = 0;

         EnvironetLogging.coreTrace(this,"Sending data string '"+workString+"'");

         // Insert separator unless it is the first sending
         if (dataIndex > 1)
         {
            return SNMP_REQUEST_SEPARATOR_CHAR;
         }
      }

      // Reaching an empty entry ends the data phase with a zero, which nextChar then doubles like
      // any data zero.
      if (workString.length() == 0)
      {
         EnvironetLogging.coreError(this,"Found empty data string: index="+dataIndex+"  available="+dataList.size());
         sentData = true;
         return '\0';
      }
      if (offset >= workString.length())
      {
         EnvironetLogging.coreError(this,"Overran work string: index="+offset+"  available="+dataList.size()+"  len="+workString.length()+"  workString='"+workString+"'");
         sentData = true;
         return '\0';
      }

      char c = workString.charAt(offset++);
      if (offset >= workString.length())
      {
         workString = null;
         offset     = 0;

         // The phase ends after the last character of a string only when no non-empty entry
         // remains; otherwise the next call starts the following string.
         if (!moreDataAvailable())
         {
            sentData   = true;
         }
      }

      return c;
   }

   /**
    * True when any entry from dataIndex onward is non-empty; empty entries alone do not keep the
    * data phase open.
    */
   private boolean moreDataAvailable()
   {
      if (dataIndex >= dataList.size())
         return false;

      for (int idx=dataIndex; idx < dataList.size(); idx++)
      {
         if (dataList.get(idx).length() > 0)
            return true;
      }

      return false;
   }

   /**
    * Produces the send sequence one character per call, in a fixed order: status, request id,
    * data, end marker. Callers stop when hasMoreChar turns false; any further call returns 0.
    */
   public char nextChar()
   {
      if (!sentStatus)
      {
         sentStatus = true;
         return status;
      }

      if (!sentRequestId)
      {
         return nextRequestIdChar();
      }

      // A zero data character is escaped by sending it twice, also when it is the last one
      if (!sentData || escapingData)
      {
         if (!escapingData)
         {
            char c = nextDataChar();
            // Any zero from nextDataChar, whether a real data zero or an error stop, is followed
            // by a second zero on the next call.
            if (c == 0)
               escapingData = true;
            return c;
         }
         else
         {
            // escapingData keeps this branch reachable even when the zero just sent was the last
            // data character and sentData is already true.
            escapingData = false;
            return 0;
         }
      }

      // End of transmission: EOT1 followed by EOT2
      if (!sentEOT)
      {
         // The escaping flag here sends zero and then one.
         if (!escaping)
         {
            escaping = true;
            return 0;
         }
         else
         {
            escaping = false;
            sentEOT = true;
            return 1;
         }
      }

      return 0;
   }

}
