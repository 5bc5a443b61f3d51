// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.email;

import java.util.Objects;

import javax.baja.sys.BValue;

/** An address with an optional display name. */
public final class BEmailAddress extends BValue {
    private final String address;
    private final String name;

    private BEmailAddress(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static BEmailAddress make(String address, String name) {
        return new BEmailAddress(address, name);
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BEmailAddress && Objects.equals(((BEmailAddress) o).address, address)
                && Objects.equals(((BEmailAddress) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, name);
    }

    @Override
    public String toString() {
        return name == null || name.isEmpty() ? address : name + " <" + address + ">";
    }
}
