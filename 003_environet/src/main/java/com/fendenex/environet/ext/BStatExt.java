/*
 * Keeps a point's Environet statistics and publishes them. publish receives a status worked out
 * elsewhere and stores its name. It then calls publishValue, which stores the point's display
 * value and the time. Both methods push to the shared caches under the uuid. The local properties
 * are always updated; the caches are written only when the uuid is not blank.
 */
package com.fendenex.environet.ext;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.util.PointUtils;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Environet statistics of a point, kept in the point's "StatExt" slot. Its uuid is the id of
 * the point in the web application; under that id the point's live value and status are published
 * to the shared caches the web application reads (POINT_VALUE and POINT_STATUS). The device's
 * alarm summary works out the status; the value is the point's own, in display units.
 */
public class BStatExt
   extends BComponent
{
   /*-
   class BStatExt
   {
      properties
      {
         uuid : String
            default {[""]}
         pointStatus : String
            flags {readonly}
            default {[ComponentStatus.UNKNOWN.name()]}
         liveValue : String
            flags {readonly}
            default {[""]}
         lastUpdate : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
      }
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   //region Property "uuid"

   /**
    * Id of the point in the web application.
    */
   public static final Property uuid = newProperty(0, "", null);
   public String getUuid() { return getString(uuid); }
   public void setUuid(String v) { setString(uuid, v, null); }

   //endregion Property "uuid"

   //region Property "pointStatus"

   /**
    * Name of the point's last published status (a ComponentStatus).
    */
   public static final Property pointStatus = newProperty(Flags.READONLY, ComponentStatus.UNKNOWN.name(), null);
   /**
    * Holds UNKNOWN's name until the first publish.
    */
   public String getPointStatus() { return getString(pointStatus); }
   public void setPointStatus(String v) { setString(pointStatus, v, null); }

   //endregion Property "pointStatus"

   //region Property "liveValue"

   /**
    * The point's last published value, as shown.
    */
   public static final Property liveValue = newProperty(Flags.READONLY, "", null);
   public String getLiveValue() { return getString(liveValue); }
   public void setLiveValue(String v) { setString(liveValue, v, null); }

   //endregion Property "liveValue"

   //region Property "lastUpdate"

   public static final Property lastUpdate = newProperty(Flags.READONLY, BAbsTime.NULL, null);
   /**
    * Stamped with the current time on every publishValue, including each one made by publish.
    */
   public BAbsTime getLastUpdate() { return (BAbsTime) get(lastUpdate); }
   public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

   //endregion Property "lastUpdate"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BStatExt.class);

   //endregion Type

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/

   /**
    * @return the point this extension belongs to, or null when its parent is not a point
    */
   public BControlPoint getParentPoint()
   {
      // Only the direct parent is checked, so an extension nested deeper than the point finds no
      // point.
      BComplex parent = getParent();
      return parent instanceof BControlPoint ? (BControlPoint) parent : null;
   }

   /**
    * Publishes the point's status and current value.
    *
    * @param status      the point's status
    * @param faultCause  why the point is in fault, or null
    */
   public void publish(ComponentStatus status, String faultCause)
   {
      // A null status is stored and published as UNKNOWN.
      ComponentStatus pointState = status == null ? ComponentStatus.UNKNOWN : status;
      setPointStatus(pointState.name());
      // Each status publish also refreshes the live value and lastUpdate.
      publishValue();

      String pointId = getUuid();
      // A blank id such as "" or "  " publishes nothing to the caches, but the properties set
      // above are kept.
      if (pointId != null && !pointId.trim().isEmpty())
      {
         PointStatusDto pointStatusDto = new PointStatusDto();
         pointStatusDto.setStatus(pointState);
         // The status is serialized with writeUTF, so a missing cause is sent as ""
         pointStatusDto.setFaultCause(faultCause == null ? "" : faultCause);
         // The status travels together with its fault cause; BAlarmSum passes a cause only for
         // FAULT, so every other status carries "".
         ComponentStatusService.getInstance().setPointStatus(pointId, pointStatusDto);
      }
   }

   /**
    * Publishes the point's current value in display units.
    */
   public void publishValue()
   {
      BControlPoint point = getParentPoint();
      // Without a parent point the value becomes an empty string, which is stored and published
      // like any other value.
      String value = point == null ? "" : PointUtils.getDisplayValue(point);
      setLiveValue(value);
      setLastUpdate(Clock.time());

      String pointId = getUuid();
      // The value is written to the POINT_VALUE map keyed by the point's id, while the status goes
      // through ComponentStatusService instead.
      if (pointId != null && !pointId.trim().isEmpty())
      {
         ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.POINT_VALUE, pointId, value);
      }
   }
}
