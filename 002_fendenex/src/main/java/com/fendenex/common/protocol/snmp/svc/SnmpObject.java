/*
 * Wraps one SNMP4J Variable so callers can build typed SNMP values from Java numbers and strings,
 * then read them back without touching SNMP4J types. The static factories choose the SMI type. The
 * instance methods classify the wrapped value as string, numeric or time, and render it either as
 * a number or as the Variable's own text. getValue lets a caller pick between those two
 * renderings.
 */
package com.fendenex.common.protocol.snmp.svc;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpObject {
    /**
     * The number factories unbox their argument, so a null value throws NullPointerException
     * before any SnmpObject exists.
     */
    public static SnmpObject makeCounter32(Long value) {
        return new SnmpObject(new Counter32(value.longValue()));
    }

    public static SnmpObject makeCounter64(Long value) {
        return new SnmpObject(new Counter64(value.longValue()));
    }

    public static SnmpObject makeGauge32(Long value) {
        return new SnmpObject(new Gauge32(value.longValue()));
    }

    public static SnmpObject makeInteger(Integer value) {
        return new SnmpObject(new Integer32(value.intValue()));
    }

    /**
     * intValue keeps only the low 32 bits, so 4294967297L becomes an Integer32 of 1.
     */
    public static SnmpObject makeInteger(Long value) {
        return new SnmpObject(new Integer32(value.intValue()));
    }

    public static SnmpObject makeTimeTicks(Long value) {
        return new SnmpObject(new TimeTicks(value.longValue()));
    }

    public static SnmpObject makeUInteger32(Long value) {
        return new SnmpObject(new UnsignedInteger32(value.longValue()));
    }

    /**
     * Builds the same OctetString as makeOctetString, so isStringVar is true and getSnmpType
     * reports OctetString.
     */
    public static SnmpObject makeBitString(String value) {
        return new SnmpObject(new OctetString(value));
    }

    public static SnmpObject makeIPAddress(String value) {
        return new SnmpObject(new IpAddress(value));
    }

    public static SnmpObject makeObjectIdentifier(String oid) {
        return new SnmpObject(new OID(oid));
    }

    public static SnmpObject makeOctetString(String value) {
        return new SnmpObject(new OctetString(value));
    }

    private Variable var = null;

    /**
     * Package-private, so other classes in this package can wrap any Variable, including null,
     * which the readers below treat as empty.
     */
    SnmpObject(Variable var) {
        this.var = var;
    }

    public Variable getVar() {
        return this.var;
    }

    /**
     * Gives the text "null" when nothing is wrapped, otherwise the SNMP4J class name, such as
     * Counter32.
     */
    public String getSnmpType() {
        String type = "null";
        if (this.var != null) {
            type = this.var.getClass().getSimpleName();
        }
        return type;
    }

    public boolean isStringVar() {
        boolean isString = ((this.var instanceof IpAddress)) || ((this.var instanceof OID))
                || ((this.var instanceof OctetString));
        return isString;
    }

    public boolean isNumericVar() {
        boolean isNumeric = ((this.var instanceof Counter32)) || ((this.var instanceof Counter64))
                || ((this.var instanceof Gauge32)) || ((this.var instanceof Integer32))
                || ((this.var instanceof TimeTicks)) || ((this.var instanceof UnsignedInteger32));
        return isNumeric;
    }

    public boolean isTimeVar() {
        boolean isTime = this.var instanceof TimeTicks;
        return isTime;
    }

    /**
     * Relies on Variable.toLong: a wrapped type whose toLong throws UnsupportedOperationException
     * yields null instead of an error.
     */
    public Long getNumericValue() {
        Long value = null;
        if (this.var != null) {
            try {
                value = Long.valueOf(this.var.toLong());
            } catch (UnsupportedOperationException ex) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Example: a Counter32 of 42 gives "42". A value whose toLong fails falls back to
     * getStringValue, and an empty wrapper gives "".
     */
    public String getNumericValueDefaultStr() {
        String valueStr = null;
        Long value = getNumericValue();
        if (value != null) {
            valueStr = value.toString();
        } else {
            valueStr = getStringValue();
        }
        return valueStr;
    }

    public String getStringValue() {
        String value = "";
        if (this.var != null) {
            value = this.var.toString();
        }
        return value;
    }

    /**
     * With numericThenStr false, a TimeTicks comes back as SNMP4J's duration text rather than its
     * raw tick count.
     */
    public String getValue(boolean numericThenStr) {
        String value = "";
        if (numericThenStr) {
            value = getNumericValueDefaultStr();
        } else {
            value = getStringValue();
        }
        return value;
    }

    /**
     * Differs from getStringValue only when nothing is wrapped: this gives "null", that gives "".
     */
    @Override
    public String toString() {
        String str = "null";
        if (this.var != null) {
            str = this.var.toString();
        }
        return str;
    }
}
