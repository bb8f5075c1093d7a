/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.security.SecureRandom;
import java.util.Map;

/** The device's own commands: serial, heartbeat, device info, function state, random numbers. */
class DeviceCommands {
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Map<String, Command> commands) {
		// serial query; answer: the serial
		commands.put("NS", (hsm, req, rsp) -> {
			rsp.add(hsm.getSerial());
			return HsmStandIn.OK;
		});
		// heartbeat; answer: no fields
		commands.put("NH", (hsm, req, rsp) -> HsmStandIn.OK);
		// device info; answer: model, serial, version
		commands.put("NX", (hsm, req, rsp) -> {
			rsp.add(HsmStandIn.MODEL).add(hsm.getSerial()).add(HsmStandIn.VERSION);
			return HsmStandIn.OK;
		});
		// function state; answer: a header, then one field a command: its code and state
		commands.put("NQ", (hsm, req, rsp) -> {
			rsp.add("HSM stand-in " + hsm.getSerial() + ", " + HsmStandIn.COMMANDS.size() + " commands");
			for (String code : HsmStandIn.COMMANDS.keySet()) {
				rsp.add(code + " enabled");
			}
			return HsmStandIn.OK;
		});
		// random numbers; request: the length in bytes; answer: the random bytes
		commands.put("TE", (hsm, req, rsp) -> {
			int len = req.nextInt();
			if (len < 0) {
				return HsmStandIn.ERR_INPUT;
			}
			byte[] r = new byte[len];
			RANDOM.nextBytes(r);
			rsp.add(r);
			return HsmStandIn.OK;
		});
	}
}
