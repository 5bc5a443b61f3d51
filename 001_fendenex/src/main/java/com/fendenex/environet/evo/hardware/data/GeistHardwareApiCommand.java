/*
 * Lists the hardware API commands, marks which of them change the device, and resolves a command
 * name case-insensitively to a constant or null.
 */
package com.fendenex.environet.evo.hardware.data;

public enum GeistHardwareApiCommand {
	
	GET, ADD, SET, DELETE, LOGIN, PREP, REBOOT, RESET;
	
	/**
	 * True for ADD, DELETE, REBOOT, RESET and SET; false for GET, LOGIN and PREP.
	 */
	public boolean isUpdate() {
		boolean isUpdate = false;
		switch(this) {
		case ADD:
			isUpdate = true;
			break;
		case DELETE:
			isUpdate = true;
			break;
		case GET:
			isUpdate = false;
			break;
		case LOGIN:
			isUpdate = false;
			break;
		case PREP:
			isUpdate = false;
			break;
		case REBOOT:
			isUpdate = true;
			break;
		case RESET:
			isUpdate = true;
			break;
		case SET:
			isUpdate = true;
			break;
		}
		return isUpdate;
	}
	
	/**
	 * Null, blank or unknown names give null. The name is upper-cased but not trimmed, so " get"
	 * returns null.
	 */
	public static GeistHardwareApiCommand lookup(String name) {
		GeistHardwareApiCommand command = null;
		if (name != null && name.trim().length() > 0) {
			try {
				command = GeistHardwareApiCommand.valueOf(GeistHardwareApiCommand.class, name.toUpperCase());
			}
			catch (Exception e) {
				command = null;
			}
		}
		return command;
	}

}
