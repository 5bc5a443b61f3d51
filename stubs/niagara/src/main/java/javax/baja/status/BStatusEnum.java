// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusEnum extends BStatusValue {
    public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BStatusEnum.class);

    public BStatusEnum() {
    }

    public BStatusEnum(BDynamicEnum value, BStatus status) {
        set(BStatusEnum.value, value, null);
        setStatus(status);
    }

    /**
     * Casts to BDynamicEnum, so other BEnum values throw here; the station API returns BEnum.
     */
    public BDynamicEnum getValue() {
        return (BDynamicEnum) get(value);
    }

    public BEnum getEnum() {
        return getValue();
    }

    @Override
    public BValue getValueValue() {
        return get(value);
    }
}
