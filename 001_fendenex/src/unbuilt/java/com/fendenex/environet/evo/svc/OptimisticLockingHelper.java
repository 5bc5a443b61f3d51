package com.fendenex.environet.evo.svc;

import javax.persistence.OptimisticLockException;

public abstract class OptimisticLockingHelper {

  /**
   * Validate the "requested" version versus the "expected" version.  If the two values are different, throw
   * an optimistic locking exception.
   *
   * @throws OptimisticLockException
   */
  public static void validateVersion(int requestedVersion, int entityVersion) {
    // Any difference, higher or lower, is rejected. Only equal versions pass.
    if (requestedVersion != entityVersion) {
      throw new OptimisticLockException("Requested version: " + requestedVersion + ".  Expected version: " + entityVersion);
    }
  }

}
