// Stand-in for the host program that loads this driver: it does the host's part only.
// It creates the PanasonicCameraFrame, shows param values and forwards a user's edits.
package standin;

import com.tallarix.camera.panasonic.device.PanasonicCameraFrame;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HostExample {
	private static final String USAGE = "Commands: set SLOT OID VALUE | get SLOT OID | quit";

	/** A camera argument is tcp:ADDRESS:PORT or http:ADDRESS:PORT, with =NODENAME optional. */
	static ConnectionSettings settingsOf(String camera) {
		String[] nameSplit = camera.split("=", 2);
		String[] parts = nameSplit[0].split(":");
		Map<String, String> settings = new HashMap<String, String>();
		boolean http = parts[0].equals("http");
		settings.put("address", parts[1]);
		settings.put("port", parts[2]);
		settings.put("ishttpconn", Boolean.toString(http));
		if (nameSplit.length > 1) {
			settings.put("node-name", nameSplit[1]);
		}
		return new ConnectionSettings(settings);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: HostExample tcp:ADDRESS:PORT[=NAME] | http:ADDRESS:PORT[=NAME] ...");
			System.exit(1);
		}
		ConnectionSettings[] cameras = new ConnectionSettings[args.length];
		for (int i = 0; i < args.length; i++) {
			cameras[i] = settingsOf(args[i]);
		}
		PanasonicCameraFrame frame = new PanasonicCameraFrame("frame1", cameras);
		System.out.println(USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			String[] words = line.trim().split("\\s+", 4);
			try {
				Device device = frame.getDevices().get(Integer.parseInt(words[1]));
				Param<?> param = device.getParam(OIDUtils.getFrom(words[2]));
				if (words[0].equals("set") && words.length == 4) {
					device.requestParamChange(param, param.toSimpleArray(words[3]));
					System.out.println("ok");
				} else if (words[0].equals("get") && words.length == 3) {
					Object[] values = param.getValue();
					System.out.println(words[2] + " = " + (values.length == 1 ? values[0] : Arrays.toString(values)));
				} else {
					System.out.println(USAGE);
				}
			} catch (Exception e) {
				System.out.println(USAGE + " (" + e + ")");
			}
		}
		for (Device device : frame.getDevices()) {
			device.close();
		}
		System.exit(0);
	}
}
