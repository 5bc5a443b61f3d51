package com.fendenex.environet.point;

import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetNiagaraProxyExt
   extends BNiagaraProxyExt implements BIEnvironetProxyExt
{
   /*-
   class BEnvironetNiagaraProxyExt
   {
      properties
      {
         validRangeMin : double = +-inf default{[BDouble.NEGATIVE_INFINITY]}
            precision = 4
         validRangeMax : double = +-inf default{[BDouble.POSITIVE_INFINITY]}
            precision = 4
         invalidValueDelay : BRelTime = BRelTime.DEFAULT
         timeOutOfValidRange : BRelTime = BRelTime.DEFAULT
            readonly
         outOfValidRangeValue : double = strictnan default{[BDouble.NaN]}
            readonly
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "validRangeMin"


   /**
    * Slot for the {@code validRangeMin} property.
    * @see #getValidRangeMin
    * @see #setValidRangeMin
    */
   public static final Property validRangeMin = newProperty(0, BDouble.NEGATIVE_INFINITY.getDouble(), BFacets.make("precision", 4));


   /**
    * Get the {@code validRangeMin} property.
    * @see #validRangeMin
    */
   public double getValidRangeMin()
   {
      return getDouble(validRangeMin);
   }


   /**
    * Set the {@code validRangeMin} property.
    * @see #validRangeMin
    */
   public void setValidRangeMin(double v)
   {
      setDouble(validRangeMin, v, null);
   }

   //endregion Property "validRangeMin"


   //region Property "validRangeMax"


   /**
    * Slot for the {@code validRangeMax} property.
    * @see #getValidRangeMax
    * @see #setValidRangeMax
    */
   public static final Property validRangeMax = newProperty(0, BDouble.POSITIVE_INFINITY.getDouble(), BFacets.make("precision", 4));


   /**
    * Get the {@code validRangeMax} property.
    * @see #validRangeMax
    */
   public double getValidRangeMax()
   {
      return getDouble(validRangeMax);
   }


   /**
    * Set the {@code validRangeMax} property.
    * @see #validRangeMax
    */
   public void setValidRangeMax(double v)
   {
      setDouble(validRangeMax, v, null);
   }

   //endregion Property "validRangeMax"


   //region Property "invalidValueDelay"


   /**
    * Slot for the {@code invalidValueDelay} property.
    * @see #getInvalidValueDelay
    * @see #setInvalidValueDelay
    */
   public static final Property invalidValueDelay = newProperty(0, BRelTime.DEFAULT, null);


   /**
    * Get the {@code invalidValueDelay} property.
    * @see #invalidValueDelay
    */
   public BRelTime getInvalidValueDelay()
   {
      return (BRelTime) get(invalidValueDelay);
   }


   /**
    * Set the {@code invalidValueDelay} property.
    * @see #invalidValueDelay
    */
   public void setInvalidValueDelay(BRelTime v)
   {
      set(invalidValueDelay, v, null);
   }

   //endregion Property "invalidValueDelay"


   //region Property "timeOutOfValidRange"


   /**
    * Slot for the {@code timeOutOfValidRange} property.
    * @see #getTimeOutOfValidRange
    * @see #setTimeOutOfValidRange
    */
   public static final Property timeOutOfValidRange = newProperty(Flags.READONLY, BRelTime.DEFAULT, null);


   /**
    * Get the {@code timeOutOfValidRange} property.
    * @see #timeOutOfValidRange
    */
   public BRelTime getTimeOutOfValidRange()
   {
      return (BRelTime) get(timeOutOfValidRange);
   }


   /**
    * Set the {@code timeOutOfValidRange} property.
    * @see #timeOutOfValidRange
    */
   public void setTimeOutOfValidRange(BRelTime v)
   {
      set(timeOutOfValidRange, v, null);
   }

   //endregion Property "timeOutOfValidRange"


   //region Property "outOfValidRangeValue"


   /**
    * Slot for the {@code outOfValidRangeValue} property.
    * @see #getOutOfValidRangeValue
    * @see #setOutOfValidRangeValue
    */
   public static final Property outOfValidRangeValue = newProperty(Flags.READONLY, BDouble.NaN.getDouble(), null);


   /**
    * Get the {@code outOfValidRangeValue} property.
    * @see #outOfValidRangeValue
    */
   public double getOutOfValidRangeValue()
   {
      return getDouble(outOfValidRangeValue);
   }


   /**
    * Set the {@code outOfValidRangeValue} property.
    * @see #outOfValidRangeValue
    */
   public void setOutOfValidRangeValue(double v)
   {
      setDouble(outOfValidRangeValue, v, null);
   }

   //endregion Property "outOfValidRangeValue"


   //region Type


   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetNiagaraProxyExt.class);

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   private Long outOfValidRangeStartTime;


   /**
    * Filters numeric readings against the valid range before they reach the point. An out-of-range
    * reading is held back until it has stayed out of range longer than invalidValueDelay.
    * Non-numeric readings pass straight through.
    */
   @Override public void readOk(BStatusValue newValue)
   {
      // A null reading is ignored, and the out-of-range state is left as it was.
      if (newValue == null) { return; }
      BValue value = newValue.getValueValue();
      BProxyConversion conversion = getConversion();

      // Only BDouble readings are range-checked. Any other value type skips the range logic
      // entirely.
      if (value instanceof BDouble)
      {
         // The range limits are in proxy units, so a linear conversion is applied first. Only the
         // comparison uses the converted value; super.readOk still receives the original status
         // value.
         if (conversion instanceof BLinearConversion)
         {
            BStatusNumeric convertedVal = new BStatusNumeric();
            try
            {
               ((BLinearConversion) conversion).convertDeviceToProxy(this, newValue, convertedVal);
               value = convertedVal.getValueValue();
            }
            catch (Exception e)
            {
               // If the conversion throws, the range check falls back to the raw device value.
               e.printStackTrace();
            }
         }

         // Value outside the valid range: only pass it on once the invalid value delay has elapsed
         if (((BDouble) value).getDouble() < getValidRangeMin() || ((BDouble) value).getDouble() > getValidRangeMax())
         {
            // The start time is set only on the first out-of-range reading of a run. It is cleared
            // only when a reading comes back in range.
            if (outOfValidRangeStartTime == null)
            {
               outOfValidRangeStartTime = System.currentTimeMillis();
            }
            setTimeOutOfValidRange(BRelTime.make(System.currentTimeMillis() - outOfValidRangeStartTime));

            // With min 10, max 50 and a 30 s delay, a reading of 55 first seen at t0 is held back,
            // and is passed on at t0+40 s because 40 s is greater than 30 s. With a zero delay,
            // out-of-range readings are never passed on.
            if (getInvalidValueDelay().getMillis() > 0 && getTimeOutOfValidRange().getMillis() > getInvalidValueDelay().getMillis())
            {
               setOutOfValidRangeValue(((BDouble) value).getDouble());
               super.readOk(newValue);
            }
            else
            {
               // The rejected value stays visible in outOfValidRangeValue while the point keeps
               // its previous value.
               setOutOfValidRangeValue(((BDouble) value).getDouble());
               return;
            }
         }
         else
         {
            // Any in-range reading restarts the timing, so the next excursion needs the full delay
            // again.
            outOfValidRangeStartTime = null;
            setTimeOutOfValidRange(BRelTime.make(0));
            setOutOfValidRangeValue(BDouble.NaN.getDouble());  // Reset out of range value
            super.readOk(newValue);
         }
      }
      else
      {
         setOutOfValidRangeValue(BDouble.NaN.getDouble());  // Reset out of range value
         super.readOk(newValue);
      }
   }
}
