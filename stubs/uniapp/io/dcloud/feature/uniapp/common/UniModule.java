// Stand-in for the uni-app runtime (no registry serves it): the base of a native module; the runtime sets
// mUniSDKInstance before it calls the module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
