package com.adjust.sdk;

import java.util.Map;

/** Test code's reach into the Adjust stand-in's state. */
public final class AdjustStandIn {
    private AdjustStandIn() {
    }

    public static Map<String, String> globalCallbackParameters() {
        return Adjust.globalCallbackParameters;
    }

    /** What Adjust.getAttribution(listener) answers from now on. */
    public static void answer(AdjustAttribution attribution) {
        Adjust.attribution = attribution;
    }
}
