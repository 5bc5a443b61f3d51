/*
 * Wraps one SNMP4J Variable, with factory methods for each SMI type and accessors that classify it
 * and render its value as text or number. SnmpVarBindList builds these from binding variables, and
 * its add method unwraps them with getVar. Each accessor tolerates a null variable, returning an
 * empty string, "null" or null instead of throwing.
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

public class SnmpObject
{
	private Variable variable = null;

	public static SnmpObject makeCounter32(Long value)
	{
		return new SnmpObject(new Counter32(value));
	}

	public static SnmpObject makeCounter64(Long value)
	{
		return new SnmpObject(new Counter64(value));
	}

	public static SnmpObject makeGauge32(Long value)
	{
		return new SnmpObject(new Gauge32(value));
	}

	public static SnmpObject makeInteger(Integer value)
	{
		return new SnmpObject(new Integer32(value));
	}

	public static SnmpObject makeInteger(Long value)
	{
		// intValue keeps only the low 32 bits, so e.g. 4294967296L becomes 0.
		return new SnmpObject(new Integer32(value.intValue()));
	}

	public static SnmpObject makeTimeTicks(Long value)
	{
		return new SnmpObject(new TimeTicks(value));
	}

	public static SnmpObject makeUInteger32(Long value)
	{
		return new SnmpObject(new UnsignedInteger32(value));
	}

	public static SnmpObject makeBitString(String value)
	{
		// Built exactly like makeOctetString; both produce an OctetString from the text.
		return new SnmpObject(new OctetString(value));
	}

	public static SnmpObject makeIPAddress(String value)
	{
		return new SnmpObject(new IpAddress(value));
	}

	public static SnmpObject makeObjectIdentifier(String value)
	{
		return new SnmpObject(new OID(value));
	}

	public static SnmpObject makeOctetString(String value)
	{
		return new SnmpObject(new OctetString(value));
	}

	SnmpObject(Variable variable)
	{
		this.variable = variable;
	}
	public Variable getVar()
	{
		return variable;
	}
	/**
	 * Returns the wrapped class's simple name, such as "Counter32", or "null" when empty.
	 */
	public String getSnmpType()
	{
		String snmpDataType = "null";

		if (variable != null)
		{
			snmpDataType = variable.getClass().getSimpleName();
		}

		return snmpDataType;
	}

	public boolean isStringVar()
	{
		return ((variable instanceof IpAddress) ||
				(variable instanceof OID) ||
				(variable instanceof OctetString));
	}

	public boolean isNumericVar()
	{
		return ((variable instanceof Counter32) ||
				(variable instanceof Counter64) ||
				(variable instanceof Gauge32) ||
				(variable instanceof Integer32) ||
				(variable instanceof TimeTicks) ||
				(variable instanceof UnsignedInteger32));
	}

	public boolean isTimeVar()
	{
		return (variable instanceof TimeTicks);
	}

	/**
	 * Uses the variable's toLong; types that reject it with UnsupportedOperationException yield
	 * null instead of an exception.
	 */
	public Long getNumericValue()
	{
		Long convertedValue = null;

		if (variable != null)
		{
			try
			{
				convertedValue = variable.toLong();
			}
			catch (UnsupportedOperationException ignore)
			{
				convertedValue = null;
			}
		}

		return convertedValue;
	}

	/**
	 * Falls back to the string form when no numeric value exists, so an OctetString still yields
	 * text.
	 */
	public String getNumericValueDefaultStr()
	{
		String value = null;

		Long snmpObjectNumericValue = getNumericValue();

		if (snmpObjectNumericValue != null)
		{
			value = snmpObjectNumericValue.toString();
		}
		else
		{
			value = getStringValue();
		}

		return value;
	}

	public String getStringValue()
	{
		String value = "";

		if (variable != null)
		{
			value = variable.toString();
		}

		return value;
	}

	/**
	 * With the numeric flag set, numeric types render as plain numbers and other types as their
	 * string form; e.g. TimeTicks then gives its raw count instead of its formatted duration.
	 */
	public String getValue(boolean useNumericRepresentation)
	{
		String value = "";

		if (useNumericRepresentation)
		{
			value = getNumericValueDefaultStr();
		}
		else
		{
			value = getStringValue();
		}

		return value;
	}

	@Override
	public String toString()
	{
		String value = "null";

		if (variable != null)
		{
			value = variable.toString();
		}

		return value;
	}
}
