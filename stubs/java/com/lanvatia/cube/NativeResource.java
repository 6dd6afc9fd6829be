// Stand-in for the speech SDK's offline resource entry; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube;

import com.lanvatia.core.CoreType;

public class NativeResource {

    private final CoreType coreType;

    public NativeResource(CoreType coreType) {
        this.coreType = coreType;
    }

    public CoreType getCoreType() {
        return coreType;
    }
}
