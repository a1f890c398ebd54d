// Stand-in for the uni-app runtime (no registry serves it): the page instance that a module belongs to.
// It gives the module its context and hands each global event to the listener that its creator gives
// (the page).
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> globalEventListener;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> globalEventListener) {
        this.context = context;
        this.globalEventListener = globalEventListener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEventListener.accept(eventName, params);
    }
}
