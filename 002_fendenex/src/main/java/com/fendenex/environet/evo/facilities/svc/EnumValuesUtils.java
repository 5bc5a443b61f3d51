/*
 * Parses a comma-separated enumeration definition into a map from integer key to label, throwing
 * InvalidParameterException with one message key for every malformed input. Each part is either a
 * "key=label" pair with an explicit integer key, or a bare label keyed by its position. The first
 * part fixes the format, and any later part of the other kind fails.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnumValuesUtils {
    /**
     * Example: "0=Off,1=On" and "Off,On" both give {0=Off, 1=On}, while "Off,1=On" throws. Null or
     * blank input gives an empty map.
     */
    public static Map<Integer, String> getEnumValuesMap(String enumValues) {
        Map<Integer, String> enumValueMap = new HashMap<>();

        if (!StringUtils.isNullOrBlank(enumValues)) {
            // split drops trailing empty parts, so "a,b," is accepted, while "a,,b" has a blank
            // middle part and throws.
            String[] enumParts = enumValues.split(",");

            Set<Integer>    ordinals = new HashSet<>();
            Set<String>     values = new HashSet<>();
            // Null until the first part is read, then TRUE for pairs or FALSE for bare labels.
            Boolean         isMapFormat = null;

            for (int i = 0; i < enumParts.length; i++) {
                String enumPart = enumParts[i];
                // A part with two or more "=" signs splits into three or more pieces and fails
                // below. "x=" splits into one piece and is kept as the bare label "x=".
                String[] parts = enumPart.split("=");

                if (parts.length == 2) {
                    if (StringUtils.isNullOrBlank(parts[0])
                            || StringUtils.isNullOrBlank(parts[1])) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                    }

                    if (Boolean.FALSE.equals(isMapFormat)) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                    }

                    isMapFormat = true;

                    try {
                        // Keys are not trimmed, so " 1" fails to parse and is rejected. Keys need
                        // not be contiguous or start at 0.
                        int ordinal = Integer.parseInt(parts[0]);
                        if (ordinals.contains(ordinal)) {
                            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                        }
                        ordinals.add(ordinal);
                        // Label uniqueness ignores case, so "On" and "on" collide, though the map
                        // keeps the original spelling.
                        if (values.contains(parts[1].toLowerCase())) {
                            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                        }
                        values.add(parts[1].toLowerCase());
                        enumValueMap.put(ordinal, parts[1]);
                    }
                    catch (NumberFormatException e) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                    }
                }
                else if (parts.length == 1) {
                    if (StringUtils.isNullOrBlank(enumPart)) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                    }

                    if (values.contains(enumPart.toLowerCase())) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                    }

                    values.add(enumPart.toLowerCase());

                    if (Boolean.TRUE.equals(isMapFormat)) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                    }

                    isMapFormat = false;
                    enumValueMap.put(i, enumPart);
                }
                else {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE);
                }
            }
        }

        return enumValueMap;
    }
}
