package com.fendenex.environet.evo.itequipment.svc;

/**
 * Represents valid tags for a rack temperature point
 */
public enum RackTempTag
{
  /**
   * Constants are alphabetical; inserting one shifts the ordinals after it.
   */
  AVG, BOTTOM, MAX, MIDDLE, TOP;
}
