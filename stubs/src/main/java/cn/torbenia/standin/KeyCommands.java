/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.util.Map;

/** Key management: work keys, ZMK import and export, the key table, components, derived and session keys. */
class KeyCommands {
	static void register(Map<String, Command> commands) {
	}
}
