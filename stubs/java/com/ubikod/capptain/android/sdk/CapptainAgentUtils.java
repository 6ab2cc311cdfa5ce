/*
 * Stand-in for the Capptain SDK: builds the name under which an activity is reported.
 * It sends nothing.
 */
package com.ubikod.capptain.android.sdk;

public class CapptainAgentUtils {

    /** The class's simple name, so every instance of one class is reported under the same name. */
    public static String buildCapptainActivityName(Class<?> activityClass) {
        return activityClass.getSimpleName();
    }
}
