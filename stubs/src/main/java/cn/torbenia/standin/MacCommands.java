/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.util.Map;

/** MACs, HMACs and hashes. */
class MacCommands {
	static void register(Map<String, Command> commands) {
	}
}
