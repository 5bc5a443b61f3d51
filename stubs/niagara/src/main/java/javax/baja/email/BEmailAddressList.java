// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.email;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.baja.sys.BValue;

/** A list of addresses; DEFAULT is empty. */
public final class BEmailAddressList extends BValue {
    public static final BEmailAddressList DEFAULT = new BEmailAddressList(new BEmailAddress[0]);

    private final BEmailAddress[] addresses;

    private BEmailAddressList(BEmailAddress[] addresses) {
        this.addresses = addresses;
    }

    public static BEmailAddressList make(BEmailAddress[] addresses) {
        return addresses.length == 0 ? DEFAULT : new BEmailAddressList(addresses.clone());
    }

    public int size() {
        return addresses.length;
    }

    public BEmailAddress get(int index) {
        return addresses[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BEmailAddressList && Arrays.equals(((BEmailAddressList) o).addresses, addresses);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(addresses);
    }

    @Override
    public String toString() {
        return Arrays.stream(addresses).map(BEmailAddress::toString).collect(Collectors.joining(", "));
    }
}
