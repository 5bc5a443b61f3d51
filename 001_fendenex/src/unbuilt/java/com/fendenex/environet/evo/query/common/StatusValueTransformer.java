/*
 * Turns a status value into a sortable number when ordering and passes it through unchanged for
 * any other operation. The status name is matched without regard to case against a fixed enum, and
 * the enum's declaration order sets the sort rank.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;

public class StatusValueTransformer implements ValueTransformer {

  /**
   * Declaration order is the sort order, so reordering these constants changes how statuses sort
   * (NORMAL is 0, ALARM is 5).
   */
  private enum Status {
    NORMAL, DISABLED, MAINTENANCE, DOWN, WARNING, ALARM
  }

  @Override
  public List<Object> transformValue(Object value, Object mappableObject, String path, Operation operation) {

    List<Object> result = new ArrayList<Object>();

    if (Operation.ORDER.equals(operation)) {

      if (value != null) {
        Status status;

        try {
          status = Status.valueOf(value.toString().toUpperCase());
          result.add(status.ordinal());
        } catch (IllegalArgumentException e) {
          // Unknown names and null both rank -1, so they sort ahead of NORMAL.
          result.add(-1);
        }
      } else {
        result.add(-1);
      }
    } else {

      result.add(value);
    }


    return result;
  }

  @Override
  public boolean validatePath(String remainingPath, Class<?> fieldType) {
    // Accepts only a bare field name; any further path segment is rejected.
    return remainingPath == null;
  }
}
