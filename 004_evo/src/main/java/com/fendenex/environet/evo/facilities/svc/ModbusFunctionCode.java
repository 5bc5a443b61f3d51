/*
 * Ties each Modbus request kind the client sends to the single function-code byte fixed for that
 * constant.
 */
package com.fendenex.environet.evo.facilities.svc;

/**
 * Modbus function codes the client sends; getFunctionCode() is the byte written into the request.
 */
public enum ModbusFunctionCode {
    READ_INPUT_REGISTERS((byte) 0x04),
    READ_SLAVE_ID((byte) 0x11);

    private final byte functionCode;

    ModbusFunctionCode(byte functionCode) {
        this.functionCode = functionCode;
    }

    public byte getFunctionCode() {
        return functionCode;
    }
}
