// Stand-in for the handset's device API, which no registry serves: it prints each switch instead
// of driving the hardware.
package com.vodafone.v10.system.device;

public class DeviceControl {
    private static DeviceControl defaultControl = new DeviceControl();

    public static DeviceControl getDefaultDeviceControl() {
        return defaultControl;
    }

    public void setDeviceActive(int device, boolean active) {
        String name = device == 4 ? "vibrator" : device == 5 ? "backlight" : "device " + device;
        System.out.println("DeviceControl: " + name + (active ? " on" : " off"));
    }
}
