/*
 * On its own thread, turns device 4 on, sleeps for the given milliseconds so callers do not block,
 * then turns it off.
 */
import com.vodafone.v10.system.device.DeviceControl;

public class VibrationThread extends Thread {
	private int durationMillis;

	public VibrationThread(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	@Override
	public void run() {
		DeviceControl.getDefaultDeviceControl().setDeviceActive(4, true);
		try {
			Thread.sleep(durationMillis);
		} catch (Exception e) {

		}
		DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
	}
}
