/*
 * Holds the user principal for the current thread. Until setUserPrincipal is called, and again
 * after resetUserPrincipal, it falls back to a shared System principal. Because the value is per
 * thread, a pooled thread keeps the last principal set on it until that principal is reset.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.security.UserPrincipal;

/**
 * Used to set global contextual information for servicing a request, such as the user making the
 * request.
 */
public class EvoContext {

  private static final String SYSTEM_USER = "System";
  private static final UserPrincipal DefaultUserPrincipal = new UserPrincipal(SYSTEM_USER, "");
  /**
   * withInitial gives each thread the default principal on its first get, and setUserPrincipal
   * rejects null, so getUserPrincipal never returns null.
   */
  private static final ThreadLocal<UserPrincipal> threadLocalUserPrincipal =
      ThreadLocal.withInitial(() -> DefaultUserPrincipal);

  public EvoContext() {}

  public static UserPrincipal getUserPrincipal() {
    return threadLocalUserPrincipal.get();
  }

  public static void setUserPrincipal(UserPrincipal userPrincipal) {
    if (userPrincipal == null) {
      throw new RuntimeException("UserPrincipal cannot be null.");
    }
    threadLocalUserPrincipal.set(userPrincipal);
  }

  public static void resetUserPrincipal() {
    threadLocalUserPrincipal.set(DefaultUserPrincipal);
  }

  /**
   * True whenever the current principal is named System, including one set explicitly with that
   * name, not only the default instance.
   */
  public static boolean isDefaultContext() {
    return SYSTEM_USER.equals(getUserPrincipal().getName());
  }
}
