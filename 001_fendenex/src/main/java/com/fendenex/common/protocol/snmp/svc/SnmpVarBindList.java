/*
 * Wraps a vector of SNMP4J variable bindings and gives index-checked access to each binding's OID,
 * variable and string value, plus exception checks over the whole list. Every index-based getter
 * goes through indexIsValid, so bad indexes yield null or an empty string instead of throwing. The
 * list may be null only when null is passed to the public Vector constructor; size, toString, add
 * and clear then act as if the list were empty.
 */
package com.fendenex.common.protocol.snmp.svc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpVarBindList
{
	/**
	 * Starts as an empty vector; the public Vector constructor stores the caller's vector itself,
	 * so later changes through either reference show in both.
	 */
	private Vector<VariableBinding> vbs =  new Vector<VariableBinding>();

	public static SnmpVarBindList makeEmptyVarBindList()
	{
		return new SnmpVarBindList();
	}

	/**
	 * Copies the collection's bindings into a new vector, so the caller's collection and this list
	 * stay separate.
	 */
	SnmpVarBindList(Collection<? extends VariableBinding> collection)
	{
		vbs = new Vector<VariableBinding>(collection);
	}

	SnmpVarBindList(List<? extends VariableBinding> list)
	{
		vbs = new Vector<VariableBinding>(list);
	}

	SnmpVarBindList() {}

	public SnmpVarBindList(Vector<VariableBinding> vbs)
	{
		this.vbs = vbs;
	}

	/**
	 * True only when the list is non-empty and every binding reports an exception. An empty list
	 * returns false, e.g. three exception bindings give true, but if the second is a normal value
	 * the loop stops there with false.
	 */
	public boolean isAllException()
	{
		boolean isAllException = false;

		if (size() > 0)
		{
			for (int i = 0; i < size(); i++)
			{
				isAllException = true;

				if (!isException(i))
				{
					isAllException = false;
					break;
				}
			}
		}

		return isAllException;
	}

	/**
	 * Gathers only the exception bindings and returns the list's toString form; returns an empty
	 * string when none are found or the list is empty.
	 */
	public String getExceptionsAsString()
	{
		List<VariableBinding> vbExceptions = null;

		if (size() > 0)
		{
			for (int i = 0; i < size(); i++)
			{
				if (isException(i))
				{
					if (vbExceptions == null)
					{
						vbExceptions = new ArrayList<VariableBinding>();
					}
					vbExceptions.add(getBindingAt(i));
				}
			}
		}

		return (vbExceptions == null ? "" : vbExceptions.toString());
	}

	public boolean isException(int index)
	{
		// An out-of-range index makes getBindingAt return null, which counts as not an exception.
		return (getBindingAt(index) == null ? false : getBindingAt(index).isException());
	}

	public String getExceptionMessage(int index)
	{
		String exceptionMessage = null;

		if (isException(index))
		{
			// For an exception binding the variable holds the exception marker, so its text is the
			// message; non-exception entries return null.
			exceptionMessage = getBindingAt(index).getVariable().toString();
		}

		return exceptionMessage;
	}

	public int size()
	{
		int varTotal = 0;
		if (vbs != null)
		{
			varTotal = vbs.size();
		}
		return varTotal;
	}

	@Override
	public String toString()
	{
		String value = "null";

		if (vbs != null)
		{
			value = vbs.toString();
		}

		return value;
	}

	/**
	 * Positional comparison: both lists must have the same size, and at each index the OID strings
	 * and the variable strings must match. Order therefore matters, and binding types are not
	 * compared, only their text.
	 */
	public boolean equivalent(Object object)
	{
		boolean isEqual = false;

		if (object instanceof SnmpVarBindList)
		{
			SnmpVarBindList bindList = (SnmpVarBindList) object;
			if (size() == bindList.size())
			{
				isEqual = true;

				for (int i = 0; i < size(); i++)
				{
					if (!(getOidAt(i).equals(bindList.getOidAt(i))))
					{
						isEqual = false;
						break;
					}
					if (!(getStringValueAt(i).equals(bindList.getStringValueAt(i))))
					{
						isEqual = false;
						break;
					}
				}
			}
		}

		return isEqual;
	}

	/**
	 * All add variants do nothing when the vector is null.
	 */
	public void add(int index, VariableBinding binding)
	{
		if (vbs != null)
		{
			vbs.add(index, binding);
		}
	}

	public void add(VariableBinding binding)
	{
		if (vbs != null)
		{
			vbs.add(binding);
		}
	}

	public void add(String oid, SnmpObject object)
	{
		if (vbs != null)
		{
			// Builds the binding from a dotted OID string and the SnmpObject's wrapped variable.
			VariableBinding vb = new VariableBinding(new OID(oid), object.getVar());
			vbs.add(vb);
		}
	}

	public void append(SnmpVarBindList bindings)
	{
		if (vbs == null)
		{
			// With no vector of its own, this list takes the other list's vector by reference, so
			// the two share storage afterwards.
			vbs = bindings.getBindings();
		}
		else
		{
			vbs.addAll(bindings.getBindings());
		}
	}

	public void clear()
	{
		if (vbs != null)
		{
			vbs.clear();
		}
	}

	public boolean indexIsValid(int index)
	{
		int listSize = size();

		// Valid only for 0 <= index < size; e.g. size 3 accepts 0..2 and rejects -1 and 3.
		return (((listSize == 0) || (index < 0)) ? false : (index < listSize ? true: false));
	}

	public Vector<VariableBinding> getBindings()
	{
		return vbs;
	}

	public Variable getVarAt(int index)
	{
		if (!indexIsValid(index))
		{
			return null;
		}

		return (vbs.get(index)).getVariable();
	}

	public VariableBinding getBindingAt(int index)
	{
		if (!indexIsValid(index))
		{
			return null;
		}

		return vbs.get(index);
	}

	public SnmpObject getSnmpObjectAt(int index)
	{
		// An invalid index still yields an SnmpObject, wrapping a null variable.
		return new SnmpObject(getVarAt(index));
	}

	public String getStringValueAt(int index)
	{
		String value = "";
		Variable snmpVar = getVarAt(index);

		if (snmpVar != null)
		{
			value = snmpVar.toString();
		}

		return value;
	}

	public String getValueAt(int index, boolean useNumericRepresentation)
	{
		String value = "";

		// Checking getVarAt first keeps an invalid index or null variable at the empty string
		// rather than at what SnmpObject would render.
		if (getVarAt(index) != null)
		{
			value = getSnmpObjectAt(index).getValue(useNumericRepresentation);
		}

		return value;
	}

	public String getOidAt(int index)
	{
		String value = "";

		if (!indexIsValid(index))
		{
			return value;
		}

		// Returns the dotted OID text; an invalid index gives an empty string, not null.
		return vbs.get(index).getOid().toString();
	}
}
