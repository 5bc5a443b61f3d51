/*
 * Carries a point's status and fault cause between Hazelcast members through DataSerializable.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;

import lombok.Data;

@Data
public class PointStatusDto implements DataSerializable {
    private ComponentStatus status = ComponentStatus.UNKNOWN;
    private String faultCause;

    @Override
    public void writeData(final ObjectDataOutput out) throws IOException {
        // The status travels as its enum ordinal, so reordering the ComponentStatus constants
        // changes what stored or sent values mean.
        out.writeInt(status.ordinal());
        out.writeUTF(faultCause);
    }

    @Override
    public void readData(final ObjectDataInput in) throws IOException {
        // Reads the fields in the same order writeData wrote them. An ordinal outside values()
        // throws ArrayIndexOutOfBoundsException.
        status = ComponentStatus.values()[in.readInt()];
        faultCause = in.readUTF();
    }
}
