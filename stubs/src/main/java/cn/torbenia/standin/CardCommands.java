/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.util.Map;

/** Card codes, EMV/PBOC cryptograms and card (KMC) session keys. */
class CardCommands {
	static void register(Map<String, Command> commands) {
	}
}
