/*
 * Declares the valid-range and invalid-value-delay accessors that BEnvironetNiagaraProxyExt
 * implements, along with the conversion getter, so its readOk can hold back out-of-range readings.
 */
package com.fendenex.environet.point;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*-
  interface BIEnvironetProxyExt
  {
  }
-*/
public interface BIEnvironetProxyExt
   extends BInterface
{

   public static final Type TYPE = Sys.loadType(BIEnvironetProxyExt.class);

   // BEGIN BINTERFACE METHODS

   public double getValidRangeMin();

   public void setValidRangeMin(double v);

   public double getValidRangeMax();

   public void setValidRangeMax(double v);

   public BRelTime getInvalidValueDelay();

   public void setInvalidValueDelay(BRelTime v);

   /**
    * The implementing class does not declare this method itself, so the one it inherits from its
    * proxy-extension superclass satisfies it.
    */
   public BProxyConversion getConversion();

   // END BINTERFACE METHODS

}
