/*
 * Wraps a device name and classifies it by matching the name against the regular expression held
 * by each DeviceType constant. A Device can be built from a plain string or from the "device_name"
 * column of a storage tuple, where an undefined field gives a null name.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

public class Device {

    public static enum DeviceType {
        WINDOWS_PC("^fol-.*"),
        MAC_PC("^mox-.*"),
        /**
         * The negative lookahead matches any name that does not start with either prefix, so a
         * normal name matches exactly one constant.
         */
        UNKNOWN("^(?!(fol-)|(mox-)).*$")
        ;

        private final String regexp;

        DeviceType(String matchingRegexp) {
            this.regexp = matchingRegexp;
        }

        protected String getRegexp() {
            return regexp;
        }
    }

    private String name;

    public static Device from(Tuple tuple) {
        String folderDeviceName = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("device_name"));
        return Device.from(folderDeviceName);
    }

    public static Device from(String name) {
        return new Device(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Device(String deviceName) {
        setName(deviceName);
    }

    /**
     * Tries the constants in declaration order and returns the first whose pattern matches the
     * whole name; for example, "mox-studio" gives MAC_PC. A null name makes matches throw
     * NullPointerException.
     */
    public DeviceType getDeviceType() {
        for (DeviceType dt : DeviceType.values()) {
            if (getName().matches(dt.getRegexp())) {
                return dt;
            }
        }
        return DeviceType.UNKNOWN;
    }

    @Override
    public String toString() {
        return getName();
    }

}
