/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.util.Map;

/** SM2 and ECC keys, signatures, encryption, key agreement, ECIES; DSA. */
class EccCommands {
	static void register(Map<String, Command> commands) {
	}
}
