/*
 * Fixed set of system features: CORE, ASSETS and TENANTS.
 */
package com.fendenex.environet.evo.svc;

/**
 * Features of the system that can be enabled; SystemFeatureService tells which are.
 */
public enum SystemFeature {

    CORE,
    ASSETS,
    TENANTS,

}
