// Stand-in for the handset's device API, which no registry serves: it prints each switch instead
// of driving the hardware.
package com.vodafone.v10.system.device;

public class DeviceControl {
    private static final String[] names = { "device 0", "device 1", "device 2", "device 3", "vibrator", "backlight" };
    private static DeviceControl defaultControl = new DeviceControl();

    public static DeviceControl getDefaultDeviceControl() {
        return defaultControl;
    }

    public void setDeviceActive(int device, boolean active) {
        String name = device >= 0 && device < names.length ? names[device] : "device " + device;
        System.out.println("DeviceControl: " + name + (active ? " on" : " off"));
    }
}
