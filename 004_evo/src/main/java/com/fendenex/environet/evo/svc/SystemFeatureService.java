/*
 * Reports a fixed feature set: CORE, ASSETS and TENANTS are enabled, while any other SystemFeature
 * value, or null, tests as disabled.
 */
package com.fendenex.environet.evo.svc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SystemFeatureService {

    public List<SystemFeature> getEnabledFeatures() {
        return new ArrayList<>(Arrays.asList(SystemFeature.CORE, SystemFeature.ASSETS, SystemFeature.TENANTS));
    }

    public boolean isFeatureEnabled(SystemFeature feature) {
        return getEnabledFeatures().contains(feature);
    }
}
