/*
 * Keeps the station's control points in step with the web application's point definitions, looking
 * each point up by the uuid in its StatExt. Public saving and deleting hold
 * ComponentService.TREE_LOCK. Saving then refreshes the device's alarm-sum subscriptions and
 * re-evaluates derived points, so other code sees the change at once. One save runs a fixed
 * pipeline: find or remake the point, then set facets, alarm and warning extensions, formula and
 * Modbus slots, SNMP proxy settings, the written value and status, publishing, and history.
 * updatePoints applies a whole list to one component and removes the points not in it.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.facilities.svc.EnumValuesUtils;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpPointId;
import com.fendenex.environet.snmp.parameters.BSnmpDataType;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.util.BFolder;

/**
 * The station's side of the web application's points: each point is a control point in the points
 * folder of its collection's component, with a StatExt whose uuid is the point's id. The point's
 * kind follows its type; an SNMP point of an SNMP device reads its OID through an SNMP proxy
 * extension. The value of a constant point is its formula; a value the web application sets is
 * written to the point. A value written is published at once to the shared caches the web
 * application reads. The formula of a derived point is kept with it, for FormulaService to
 * evaluate, as is the address of a Modbus point, for the station's Modbus driver. The point's
 * history settings go to its history extension, its alarm and warning settings to its alarm
 * extensions.
 * <p>
 * Creating and updating both make the point as the web application describes it, whether or not
 * the station has it already; deleting a point the station does not have does nothing.
 */
public class PointService {

    /**
     * Slot of a derived point that holds its formula, which FormulaService evaluates.
     */
    static final String DERIVED_FORMULA_KEY = "derivedFormula";

    /**
     * Slot of a Modbus point that holds its Modbus address and data type (facets "address" and
     * "dataType"), for the station's Modbus driver.
     */
    public static final String MODBUS_CONFIG_KEY = "modbusConfig";

    public void savePoint(PointDto pointDto) {
        // The id check means every saved point has a uuid to be found by later; a missing
        // collection is rejected before anything changes.
        if (pointDto == null || StringUtils.isNullOrBlank(pointDto.getId())) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        synchronized (ComponentService.TREE_LOCK) {
            BComponent component = EnvironetUtils.findComponentByUuid(pointDto.getCollectionId());
            if (component == null) {
                throw new EntityNotFoundException("A component with the id '" + pointDto.getCollectionId() + "' was not found.");
            }
            savePoint(component, pointDto);
            // Refreshed after the save because the point's alarm extensions may have been added or
            // removed.
            AlarmUtils.refreshAlarmSumSubscriptions(component);
            // Derived points are re-evaluated after every save, since a changed point may feed
            // another point's formula.
            new FormulaService().updateDerivedPoints();
        }
    }

    public void deletePoint(String id) {
        synchronized (ComponentService.TREE_LOCK) {
            BControlPoint point = EnvironetUtils.findPointByUuid(id);
            if (point != null) {
                // The device is found before removal, while the point still has its parent; an
                // unknown id does nothing.
                BComponent component = EnvironetUtils.getDeviceForComponentManually(point);
                point.getParentComponent().remove(point.getName());
                AlarmUtils.refreshAlarmSumSubscriptions(component);
            }
        }
    }

    /**
     * Makes the component's points those listed: listed points are made or updated, the others
     * are removed.
     */
    void updatePoints(BComponent component, List<PointDto> pointDtos) {
        Set<String> ids = new HashSet<>();
        // Points are saved first so every listed id exists before the sweep. A point without a
        // StatExt has a null uuid and is kept only if some listed point has a null id.
        for (PointDto pointDto : pointDtos) {
            savePoint(component, pointDto);
            ids.add(pointDto.getId());
        }
        BComponent pointsFolder = getPointsFolder(component);
        // The sweep walks a copy, so removing points does not change the list being walked.
        for (BControlPoint point : new ArrayList<>(EnvironetUtils.findComponents(pointsFolder, BControlPoint.class))) {
            if (!ids.contains(getUuid(point))) {
                point.getParentComponent().remove(point.getName());
            }
        }
    }

    private void savePoint(BComponent component, PointDto pointDto) {
        BComponent pointsFolder = getPointsFolder(component);
        Class<? extends BControlPoint> pointClass = getPointClass(pointDto.getType());
        // An SNMP proxy is used only for a point of an SNMP device that reads its value from SNMP;
        // otherwise no SNMP proxy extension is set.
        boolean snmpProxy = component instanceof BEnvironetSnmpDevice
                && pointDto.getProxyConfig() != null
                && pointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP;

        // A point of another kind, or one moved to another collection, is made again.
        BControlPoint point = EnvironetUtils.findPointByUuid(pointDto.getId());
        if (point != null && (point.getClass() != pointClass || point.getParentComponent() != pointsFolder
                || snmpProxy != point.getProxyExt() instanceof BEnvironetSnmpProxyExt)) {
            // The new point made below gets the same uuid, so the web application's id still finds
            // it, but nothing the DTO does not describe is carried over.
            point.getParentComponent().remove(point.getName());
            point = null;
        }
        if (point == null) {
            try {
                point = pointClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            BStatExt statExt = new BStatExt();
            statExt.setUuid(pointDto.getId());
            // The StatExt is added before the point enters the folder, so the point carries its
            // uuid from the moment it is in the tree.
            point.add(Environet.STAT_EXT_KEY, statExt);
            if (snmpProxy) {
                point.set(BControlPoint.proxyExt, new BEnvironetSnmpProxyExt(), null);
            }
            String name = StringUtils.isNullOrBlank(pointDto.getName()) ? "point" : pointDto.getName().trim();
            // A blank name becomes "point". The escaped name is passed through
            // ComponentService.getFreeSlotName, so two points of the same name can share a folder.
            pointsFolder.add(ComponentService.getFreeSlotName(pointsFolder, SlotPath.escape(name)), point);
        }

        setFacets(point, pointDto);
        setAlarmExt(point, Environet.ALARM_EXT_KEY, pointDto.getAlarmConfig(), false);
        setAlarmExt(point, Environet.WARNING_EXT_KEY, pointDto.getWarningConfig(), true);
        PointValueSource valueSource = pointDto.getProxyConfig() == null ? null : pointDto.getProxyConfig().getValueSource();
        String formula = valueSource == PointValueSource.DERIVED ? pointDto.getProxyConfig().getDerivedFormula() : null;
        // A formula is kept only for a derived point with a non-blank formula; any other point
        // loses a formula slot it had.
        setSlot(point, DERIVED_FORMULA_KEY, StringUtils.isNullOrBlank(formula) ? null : BString.make(formula));
        ModbusPointConfigDto modbusConfig = valueSource == PointValueSource.MODBUS ? pointDto.getModbusConfig() : null;
        // Example: address " 40001 " is stored as "40001", with dataType the type's constant name.
        // A missing type is stored as an empty string, and a blank address or a non-Modbus source
        // removes the slot.
        setSlot(point, MODBUS_CONFIG_KEY, modbusConfig == null || StringUtils.isNullOrBlank(modbusConfig.getDataAddressValue()) ? null
                : BFacets.make(BFacets.make("address", modbusConfig.getDataAddressValue().trim()),
                        BFacets.make("dataType", modbusConfig.getDataType() == null ? "" : modbusConfig.getDataType().name())));
        if (snmpProxy && pointDto.getSnmpConfig() != null) {
            BEnvironetSnmpProxyExt proxyExt = (BEnvironetSnmpProxyExt) point.getProxyExt();
            // The proxy is disabled only when the DTO's enabled flag is false; a null flag keeps
            // it enabled.
            proxyExt.setEnabled(!Boolean.FALSE.equals(pointDto.getEnabled()));
            BSnmpDataType dataType = pointDto.getSnmpConfig().getDataType() == null ? BSnmpDataType.DEFAULT
                    : BSnmpDataType.make(pointDto.getSnmpConfig().getDataType().ordinal());
            proxyExt.setPointId(new BEnvironetSnmpPointId(pointDto.getSnmpConfig().getOid(), dataType));
            setConversionAndRange(proxyExt, pointDto);
        }

        String value = null;
        // A live value the web application sets wins over a constant's formula. With neither, the
        // output value is left as it is and only its status changes.
        if (Boolean.TRUE.equals(pointDto.getSetLiveValue())) {
            value = pointDto.getLiveValue();
        } else if (pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getValueSource() == PointValueSource.CONSTANT) {
            value = getConstant(pointDto);
        }
        BStatusValue out = PointUtils.getOut(point);
        if (value != null) {
            writeValue(point, out, pointDto, value);
        }
        // Set on every save, even without a new value; only an explicit false disables the point.
        out.setStatus(Boolean.FALSE.equals(pointDto.getEnabled()) ? BStatus.disabled : BStatus.ok);
        // Published after the status is set, so the shared caches receive the value with its new
        // status. Every point reaching here has a StatExt, since found points are found by it and
        // new ones get it above.
        if (value != null) {
            ((BStatExt) point.get(Environet.STAT_EXT_KEY)).publishValue();
        }
        // History settings are applied last, to the point in its final form.
        HistoryService.updatePointHistory(point, pointDto.getHistoryConfig());
    }

    /**
     * The point's linear conversion (device value * scale + offset) and normal range, in the SNMP
     * proxy extension's slots for them: a reading outside the range is held back until it has been
     * out of range for longer than the out-of-normal limit, in milliseconds (never with 0).
     */
    private static void setConversionAndRange(BEnvironetSnmpProxyExt proxyExt, PointDto pointDto) {
        PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        boolean linear = proxyConfig.getValueConversion() == ValueConversion.LINEAR;
        // Without LINEAR, or for a missing scale or offset, the identity values 1 and 0 are used.
        // For example, scale 0.1 and offset 2 turn a device value of 250 into 27.
        proxyExt.setConversion(new BLinearConversion(linear && proxyConfig.getValueScale() != null ? proxyConfig.getValueScale() : 1,
                linear && proxyConfig.getValueOffset() != null ? proxyConfig.getValueOffset() : 0));
        SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
        // A blank bound leaves that side of the range open. A limit of "1500.7" becomes 1500 ms,
        // the fraction dropped by the cast.
        proxyExt.setValidRangeMin(toDouble(snmpConfig.getNormalRangeMin(), Double.NEGATIVE_INFINITY));
        proxyExt.setValidRangeMax(toDouble(snmpConfig.getNormalRangeMax(), Double.POSITIVE_INFINITY));
        proxyExt.setInvalidValueDelay(BRelTime.make((long) toDouble(snmpConfig.getOutOfNormalLimit(), 0)));
    }

    private static double toDouble(String value, double blank) {
        // A non-numeric string makes Double.parseDouble throw NumberFormatException, which
        // propagates to the caller.
        return StringUtils.isNullOrBlank(value) ? blank : Double.parseDouble(value.trim());
    }

    /**
     * The point's slot of that name holds the value, or is removed for null.
     */
    private static void setSlot(BControlPoint point, String name, BValue value) {
        // The old slot is removed even when the value is unchanged, so the slot is always added
        // again fresh.
        if (point.get(name) != null) {
            point.remove(name);
        }
        if (value != null) {
            point.add(name, value);
        }
    }

    private static BComponent getPointsFolder(BComponent component) {
        BComponent pointsFolder = EnvironetUtils.getPointsFolder(component);
        if (pointsFolder == null) {
            // Made on first use under Environet.POINTS_LOWER, then found again through
            // EnvironetUtils, so the returned folder is the one other lookups see.
            component.add(Environet.POINTS_LOWER, new BFolder());
            pointsFolder = EnvironetUtils.getPointsFolder(component);
        }
        return pointsFolder;
    }

    private static String getUuid(BControlPoint point) {
        BValue statExt = point.get(Environet.STAT_EXT_KEY);
        // Null when the point has no StatExt, which updatePoints compares against its listed ids.
        return statExt instanceof BStatExt ? ((BStatExt) statExt).getUuid() : null;
    }

    private static Class<? extends BControlPoint> getPointClass(PointType type) {
        if (type == PointType.BOOLEAN) {
            return BBooleanPoint.class;
        }
        if (type == PointType.ENUM) {
            return BEnumPoint.class;
        }
        if (type == PointType.STRING) {
            return BStringPoint.class;
        }
        // Any other type, including null, gives a numeric point.
        return BNumericPoint.class;
    }

    /**
     * The point's units and precision, in the facets PointUtils reads.
     */
    private static void setFacets(BControlPoint point, PointDto pointDto) {
        // The facets are rebuilt from nothing, so other facet keys on the point are dropped, and a
        // point with neither units nor precision gets BFacets.NULL.
        BFacets facets = BFacets.NULL;
        if (pointDto.getUnits() != null) {
            facets = BFacets.make(facets, BFacets.make(PointUtils.UNITS_KEY, pointDto.getUnits().getSymbol()));
        }
        if (pointDto.getPrecision() != null) {
            facets = BFacets.make(facets, BFacets.make(Environet.PRECISION_KEY, pointDto.getPrecision()));
        }
        if (point.get(PointUtils.FACETS_KEY) == null) {
            point.add(PointUtils.FACETS_KEY, facets);
        } else {
            point.set(point.getProperty(PointUtils.FACETS_KEY), facets, null);
        }
    }

    /**
     * The point's alarm or warning settings, in its alarm extension of that name (the warning's
     * marked by its "isWarning"), which raises the point's alarms when its value leaves the
     * enabled limits. A point whose settings are not enabled has no such extension.
     */
    private static void setAlarmExt(BControlPoint point, String name, PointDto.AlarmConfig config, boolean warning) {
        BValue ext = point.get(name);
        // Missing or disabled settings remove the extension, so enabling them later starts from a
        // new one.
        if (config == null || !Boolean.TRUE.equals(config.getEnabled())) {
            if (ext != null) {
                point.remove(name);
            }
            return;
        }
        BAlarmSourceExt alarmExt;
        if (ext instanceof BAlarmSourceExt) {
            alarmExt = (BAlarmSourceExt) ext;
        } else {
            alarmExt = new BAlarmSourceExt();
            // The isWarning flag is set only when the extension is made; an existing extension
            // keeps its flag.
            alarmExt.add(Environet.IS_WARNING_KEY, new BStatusBoolean(warning, BStatus.ok));
            point.add(name, alarmExt);
        }
        // A blank or missing alarm class keeps the extension's current one.
        if (config.getAlarmClass() != null && !StringUtils.isNullOrBlank(config.getAlarmClass().getId())) {
            alarmExt.setAlarmClass(config.getAlarmClass().getId());
        }
        // A limit counts only when it is both enabled and non-blank; enabled with " 35.5 " sets
        // 35.5. A disabled limit keeps its old value in the extension.
        alarmExt.setLowLimitEnabled(Boolean.TRUE.equals(config.getLowLimitEnabled()) && !StringUtils.isNullOrBlank(config.getLowLimit()));
        if (alarmExt.getLowLimitEnabled()) {
            alarmExt.setLowLimit(Double.parseDouble(config.getLowLimit().trim()));
        }
        alarmExt.setHighLimitEnabled(Boolean.TRUE.equals(config.getHighLimitEnabled()) && !StringUtils.isNullOrBlank(config.getHighLimit()));
        if (alarmExt.getHighLimitEnabled()) {
            alarmExt.setHighLimit(Double.parseDouble(config.getHighLimit().trim()));
        }
        // Null text and instructions are stored as empty strings.
        alarmExt.setAlarmText(config.getAlarmMessage() == null ? "" : config.getAlarmMessage());
        alarmExt.setInstructions(config.getInstructions() == null ? "" : config.getInstructions());
        alarmExt.setEnabled(true);
    }

    /**
     * The value of a constant point is its formula; a string constant is written in quotes.
     */
    private static String getConstant(PointDto pointDto) {
        String formula = pointDto.getProxyConfig().getDerivedFormula();
        // The first and last characters are dropped without being checked, so "\"on\"" becomes on.
        // A string shorter than two characters is kept as it is, and other types keep the whole
        // formula.
        if (formula != null && pointDto.getType() == PointType.STRING && formula.length() >= 2) {
            formula = formula.substring(1, formula.length() - 1);
        }
        return formula;
    }

    private static void writeValue(BControlPoint point, BStatusValue out, PointDto pointDto, String value) {
        // Each kind parses the text its own way. A text it cannot use ends in
        // InvalidParameterException before the status is set or anything is published.
        if (point instanceof BNumericPoint) {
            try {
                ((BStatusNumeric) out).setValue(Double.parseDouble(value.trim()));
            } catch (NumberFormatException e) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_NUMERIC_VALUE);
            }
        } else if (point instanceof BBooleanPoint) {
            // Only "true" or "false", in any case, are accepted; "yes" or "1" is rejected.
            if (!"true".equalsIgnoreCase(value.trim()) && !"false".equalsIgnoreCase(value.trim())) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_BOOLEAN_VALUE);
            }
            out.setBoolean(BStatusBoolean.value, Boolean.parseBoolean(value.trim()), null);
        } else if (point instanceof BEnumPoint) {
            Map<Integer, String> enumValues = EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues());
            int[] ordinals = new int[enumValues.size()];
            String[] tags = new String[enumValues.size()];
            int i = 0;
            Integer ordinal = null;
            // Every tag is copied into the range, and the value is matched against the tags
            // ignoring case, the last match winning. For example, {0: Off, 1: On} with "on" writes
            // ordinal 1 in a range of ordinals [0, 1] and tags [Off, On].
            for (Map.Entry<Integer, String> entry : enumValues.entrySet()) {
                ordinals[i] = entry.getKey();
                tags[i++] = entry.getValue();
                if (entry.getValue().equalsIgnoreCase(value.trim())) {
                    ordinal = entry.getKey();
                }
            }
            if (ordinal == null) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
            }
            out.set(BStatusEnum.value, BDynamicEnum.make(ordinal, BEnumRange.make(ordinals, tags)), null);
        } else {
            // A string point takes the value untrimmed, unlike the other kinds.
            out.setString(BStatusString.value, value, null);
        }
    }
}
