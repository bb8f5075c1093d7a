package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

// Parameter-checking wrappers for key synchronisation, MAC calculation and verification,
// which validate their arguments and then delegate to the hardware library.
public class hsmGeneralFinance {

	/**
	 * Every public method hands its checked arguments to this field and returns what it gives back
	 * unchanged.
	 */
	private HardLib hardLib = null;

	/**
	 * Converts a ZEK from encryption under a ZMK to encryption under the LMK.
	 * Key indexes must lie between 1 and 2048.
	 */
	public String[] zekSynZMKToLMK(int keyTypeAlg, Object zmkCipher, Object zekCipherZMK, char KeyAlgZMK,
			char keyAlgLMK, int keySynTept) throws TAException {

		// An Integer key is treated as an index and range-checked; a String is passed on without
		// content checks. Only null is rejected outright, so objects of any other type reach the
		// hardware library unchecked.
		if (zmkCipher != null) {
			// The range is inclusive, so 1 and 2048 pass and 0 and 2049 fail. zmkCipher is checked
			// before zekCipherZMK, so only the first bad argument is reported.
			if (zmkCipher instanceof Integer && ((Integer) zmkCipher > 2048 || (Integer) zmkCipher < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			// keySynTept is checked only after both keys pass. keyTypeAlg and the two algorithm
			// characters go to the hardware library unchecked.
			if (zekCipherZMK != null) {
				if (zekCipherZMK instanceof Integer && ((Integer) zekCipherZMK > 2048 || (Integer) zekCipherZMK < 1)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekCipherZMK Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
				}
				// keySynTept must be 0 or 1
				if (keySynTept != 1 && keySynTept != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
							new Object[]{keySynTept});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keySynTept <%d> Invalid.", keySynTept);
				}

				String[] retStrings = hardLib.FK_zekSynZMKToLMK(keyTypeAlg, zmkCipher, zekCipherZMK, KeyAlgZMK,
						keyAlgLMK, keySynTept);

				return retStrings;

			}
			// Reached only when zekCipherZMK is null, despite the wording about its type.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekCipherZMK Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
		}
		// Reached only when zmkCipher is null. Each rejection is logged and then thrown with the
		// same code and message.
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.", new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Converts a ZEK from encryption under the LMK to encryption under a ZMK.
	 * Key indexes must lie between 1 and 2048.
	 */
	public String[] zekSynLMKToZMK(int keyTypeAlg, Object zmkCipher, Object zekcipherLMK, char KeyAlgZMK,
			char keyAlgLMK, int keySynTept) throws TAException {

		// Same checks in the same order as zekSynZMKToLMK; only the hardware call differs.
		if (zmkCipher != null) {
			if (zmkCipher instanceof Integer && ((Integer) zmkCipher > 2048 || (Integer) zmkCipher < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			if (zekcipherLMK != null) {
				if (zekcipherLMK instanceof Integer && ((Integer) zekcipherLMK > 2048 || (Integer) zekcipherLMK < 1)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekcipherLMK Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekcipherLMK Invalid, between '1' and '2048'");
				}
				// keySynTept must be 0 or 1
				if (keySynTept != 1 && keySynTept != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
							new Object[]{keySynTept});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keySynTept <%d> Invalid.", keySynTept);
				}

				String[] retStrings = hardLib.FM_zekSynLMKToZMK(keyTypeAlg, zmkCipher, zekcipherLMK, KeyAlgZMK,
						keyAlgLMK, keySynTept);

				return retStrings;

			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekcipherLMK Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekcipherLMK Invalid, 'int' or 'String'.");
		}
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.", new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Takes a single key argument. The Integer range check and the keySynTept check run first, and
	 * then the call goes to the hardware library.
	 */
	public String[] makeOneTMK(Object tmkCipher, char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		if (tmkCipher != null) {
			if (tmkCipher instanceof Integer && ((Integer) tmkCipher > 2048 || (Integer) tmkCipher < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'");
			}

			// keySynTept must be 0 or 1
			if (keySynTept != 1 && keySynTept != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						new Object[]{keySynTept});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						keySynTept);
			}

			String[] retStrings = hardLib.HC_makeOneTMK(tmkCipher, KeyAlgZMK, keyAlgLMK, keySynTept);

			return retStrings;

		}
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter tmkCipher Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter tmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Identical checks to makeOneTMK; only the hardware call differs.
	 */
	public String[] makeOneTAK(Object tmkCipher, char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		if (tmkCipher != null) {
			if (tmkCipher instanceof Integer && ((Integer) tmkCipher > 2048 || (Integer) tmkCipher < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'");
			}
			// keySynTept must be 0 or 1
			if (keySynTept != 1 && keySynTept != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						new Object[]{keySynTept});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						keySynTept);
			}

			String[] retStrings = hardLib.HA_makeOneTAK(tmkCipher, KeyAlgZMK, keyAlgLMK, keySynTept);

			return retStrings;

		}
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter tmkCipher Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter tmkCipher Invalid, 'int' or 'String'.");
	}

	public String[] takSynZMKToLMK(Object zmkCipher, Object takCipherZMK, char KeyAlgZMK, char keyAlgLMK,
			int keySynTept) throws TAException {
		if (zmkCipher != null) {
			if (zmkCipher instanceof Integer && ((Integer) zmkCipher > 2048 || (Integer) zmkCipher < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}

			// The messages in this branch name zpkCipherZMK, but the value checked is
			// takCipherZMK.
			if (takCipherZMK != null) {
				if (takCipherZMK instanceof Integer && ((Integer) takCipherZMK > 2048 || (Integer) takCipherZMK < 1)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zpkCipherZMK Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
				}

				// keySynTept must be 0 or 1
				if (keySynTept != 1 && keySynTept != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
							new Object[]{keySynTept});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keySynTept <%d> Invalid.", keySynTept);
				}

				String[] retStrings = hardLib.MI_takSynZMKToLMK(zmkCipher, takCipherZMK, KeyAlgZMK, keyAlgLMK,
						keySynTept);

				return retStrings;

			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
		}

		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.", new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Returns the MAC string from the hardware library. The key is checked before the data length.
	 */
	public String takCountDataMAC(Object takKey, String data) throws TAException {
		if (takKey != null) {
			if (takKey instanceof Integer && ((Integer) takKey > 2048 || (Integer) takKey < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'");
			}

			// data is hex text, at most 4096 bytes
			if (data.length() / 2 > 4096) {
				// Worked numbers for the length check above: 8192 hex characters give 4096 bytes
				// and pass. Integer division makes 8193 give 4096 as well, so it also passes,
				// while 8194 gives 4097 and fails.
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						new Object[]{data.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						data.length());
			}

			String retString = hardLib.MA_takCountDataMAC(takKey, data);

			return retString;
		}

		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter takKey Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter takKey Invalid, 'int' or 'String'.");
	}

	/**
	 * The MAC to verify is checked before the data, and whatever string the hardware library
	 * returns is passed back as the result.
	 */
	public String checkDataMAC(Object takKey, String AMC, String data) throws TAException {
		if (takKey != null) {
			if (takKey instanceof Integer && ((Integer) takKey > 2048 || (Integer) takKey < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'");
			}

			// The MAC must be exactly 8 characters; both shorter and longer values are rejected.
			if (AMC.length() != 8) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter AMC <%d> Invalid.",
						new Object[]{AMC.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter AMC <%d> Invalid.",
						AMC.length());
			}

			// Same hex length limit as takCountDataMAC: up to 8193 characters pass.
			if (data.length() / 2 > 4096) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						new Object[]{data.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						data.length());
			}

			String retString = hardLib.MC_checkDataMAC(takKey, AMC, data);

			return retString;
		}

		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter takKey Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter takKey Invalid, 'int' or 'String'.");
	}

	/**
	 * The IV is checked first, then data, then Key, so an IV error hides later errors. Unlike the
	 * other methods, data here is raw bytes, not hex text.
	 */
	public String zpkCalculateMAC(int Flag, String IV, Object Key, byte[] data, int inputMacLength) throws TAException {
		// modes 2 and 3 take an IV of 16 or 32 characters
		switch (Flag) {
		case 2:
			if (IV.length() != 16 && IV.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						new Object[]{IV.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						IV.length());
			}
			break;
		case 3:
			if (IV.length() != 16 && IV.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						new Object[]{IV.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						IV.length());
			}
			break;
		}

		// The limit is on byte count and is inclusive: 4096 bytes pass and 4097 fail. A null array
		// is rejected here too.
		if (data == null || data.length > 4096) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "value of parameter data <%d> Invalid.",
					new Object[]{data});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "value of parameter data <%d> Invalid.", data);
		}

		if (Key != null) {
			if (Key instanceof Integer && ((Integer) Key > 2048 || (Integer) Key < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key Invalid, between '1' and '2048'");
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter Key Invalid, 'int' or 'String'.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter Key Invalid, 'int' or 'String'.");
		}

		String retString = null;
		switch (Flag) {
		// For modes 0 and 1, the IV passed in is not examined at all and an empty string is sent
		// in its place.
		case 0:
		case 1:
			// no IV for these modes
			retString = hardLib.calculateMAC_UQ(Flag, Key, "", data, inputMacLength);

			break;
		// Modes 2 and 3 send the caller's IV, already length-checked above.
		case 2:
		case 3:
			retString = hardLib.calculateMAC_UQ(Flag, Key, IV, data, inputMacLength);
			break;
		}

		return retString;
	}

	/**
	 * The Key is range-checked first, then the mode and IV, and the data length last. keyType,
	 * keyLength and dataType go to the hardware library unchecked.
	 */
	public String calculateMAC(int Flag, int keyType, int keyLength, int dataType, Object Key, String IV, byte[] data)
			throws TAException {
		if (Key != null) {
			// for modes 2 and 3 the IV length must suit the key's type
			if (Key instanceof Integer) {
				if ((Integer) Key > 2048 || (Integer) Key < 1) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key Invalid, between '1' and '2048'");
				}
				// For an index, the key's type is not known locally. It is read from the device,
				// and the last character of element 1 decides the IV length. This read happens
				// before Flag is validated, so even a bad Flag costs a device round trip.
				ArrayList<String> arrayList = hardLib.KG_readKeyInfo((Integer) Key);
				// Flags other than 0 to 3 are rejected here, but only after the key has passed its
				// range check and been read.
				switch (Flag) {
				case 0:
				case 1:

					break;
				case 2:
					// Types ending in Z, X or U need a 16-character IV. Types ending in R, P, L or
					// Q need 32 characters. Any other ending skips the IV check.
					if (arrayList.get(1).endsWith("Z") || arrayList.get(1).endsWith("X")
							|| arrayList.get(1).endsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (arrayList.get(1).endsWith("R") || arrayList.get(1).endsWith("P")
							|| arrayList.get(1).endsWith("L") || arrayList.get(1).endsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				case 3:
					if (arrayList.get(1).endsWith("Z") || arrayList.get(1).endsWith("X")
							|| arrayList.get(1).endsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (arrayList.get(1).endsWith("R") || arrayList.get(1).endsWith("P")
							|| arrayList.get(1).endsWith("L") || arrayList.get(1).endsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				// Flag is validated only inside the Integer and String branches. A Key of any
				// other type skips both the Flag and the IV checks.
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							new Object[]{Flag});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							Flag);
				}

			} else if (Key instanceof String) {

				// For a key given as a String, its first character plays the role the last
				// character of element 1 plays for an index. The same letter groups map to 16 and
				// 32 characters.
				switch (Flag) {
				case 0:
				case 1:

					break;
				case 2:
					// startsWith is case-sensitive, so a lower-case first letter matches neither
					// group and skips the IV check.
					if (((String) Key).startsWith("Z") || ((String) Key).startsWith("X")
							|| ((String) Key).startsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (((String) Key).startsWith("R") || ((String) Key).startsWith("P")
							|| ((String) Key).startsWith("L") || ((String) Key).startsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				case 3:
					if (((String) Key).startsWith("Z") || ((String) Key).startsWith("X")
							|| ((String) Key).startsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (((String) Key).startsWith("R") || ((String) Key).startsWith("P")
							|| ((String) Key).startsWith("L") || ((String) Key).startsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							new Object[]{Flag});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							Flag);
				}

			}

			// Worked numbers: halving the byte length means arrays of up to 8193 bytes pass, and
			// 8194 fails.
			if (data.length / 2 > 4096) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of parameter data <%d> Invalid, between '0' and '4096'", new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of parameter data <%d> Invalid, between '0' and '4096'", data.length);
			}

			String retString = hardLib.calculateMAC_MS(Flag, keyType, keyLength, dataType, Key, IV, data);

			return retString;
		}

		// Reached only when Key is null.
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter Key Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter Key Invalid, 'int' or 'String'.");
	}

}
