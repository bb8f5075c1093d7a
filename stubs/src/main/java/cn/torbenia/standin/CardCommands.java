/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.util.encoders.Hex;

/**
 * Card codes, EMV/PBOC cryptograms and card (KMC) session keys.
 * <ul>
 * <li>CVV (Visa): the digits PAN || expiry (4) || service code (3), right padded with zeros to 32, are
 * two blocks; E_KA(block 1) XOR block 2 is encrypted under KA||KB (3DES), the 16 hex of the result are
 * decimalized (its digits, then its letters A-F as 0-5) and the first 3 digits are the CVV. The CVK is a
 * double length DES key (flag X or U).</li>
 * <li>CSC: the same, over the 19 digits of PAN and sequence || expiry (4); of the decimalized digits the
 * 5-digit CSC is digits 1-5, the 4-digit CSC digits 6-9, the 3-digit CSC digits 10-12.</li>
 * <li>EMV/PBOC card key: the MDK derived by Y, the rightmost 16 digits of PAN (and sequence number), left
 * padded with zeros, as {@link Keys#derive}: E(Y) || E(~Y) for a DES MDK (EMV option A), E(Y || ~Y) for an
 * SM4 MDK. Session key by ATC (PBOC): E_card(000000000000 || ATC || 000000000000 || ~ATC), ECB.</li>
 * <li>Issuer script: encrypted under the session key, ECB, PBOC 2.0 padding (a length byte, 0x80 and
 * zeros when not whole).</li>
 * <li>Card session keys (GlobalPlatform SCP02 style): the card key of a KMC is
 * E_KMC(key data || F0 || t || key data || 0F || t), ECB, t 01 ENC, 02 MAC, 03 DEK; its session key is
 * E_card(constant || card counter || zeros), CBC with a zero IV, the constant 0182 ENC, 0101 MAC,
 * 0181 DEK.</li>
 * </ul>
 */
class CardCommands {
	/** card session key uses: the card key's t and the session constant */
	static final String ENC = "010182", MAC = "020101", DEK = "030181";

	static void register(Map<String, Command> commands) {
		// generate a CVV; request: CVK, account, separator, expiry (YYMM), service code; answer: CVV
		commands.put("CW", (hsm, req, rsp) -> {
			Keys.Key cvk = hsm.keys.key(req.nextText());
			String pan = req.nextText();
			req.next();
			rsp.add(cvv(cvk, pan, req.nextText(), req.nextText()));
			return HsmStandIn.OK;
		});
		// check a CVV; request: CVK, CVV, account, separator, expiry, service code; answer: none, a CVV
		// that differs answers ERR_CHECK
		commands.put("CY", (hsm, req, rsp) -> {
			Keys.Key cvk = hsm.keys.key(req.nextText());
			String cvv = req.nextText(), pan = req.nextText();
			req.next();
			return cvv.equals(cvv(cvk, pan, req.nextText(), req.nextText())) ? HsmStandIn.OK : Keys.ERR_CHECK;
		});
		// make (mode 3) or verify (mode 4) card security codes; request: mode, flag, CVK, PAN and sequence
		// (19), expiry (4), 5-, 4- and 3-digit CSC; answer: per CSC its value (make) or 0 = matches, 1 = not
		commands.put("RY", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			req.next();
			Keys.Key cvk = hsm.keys.key(req.nextText());
			String pan = req.nextText(), expiry = req.nextText();
			if (mode != 3 && mode != 4 || pan.length() != 19 || expiry.length() != 4) {
				return HsmStandIn.ERR_INPUT;
			}
			String d = decimalize(cvk, pan + expiry);
			String[] csc = { d.substring(0, 5), d.substring(5, 9), d.substring(9, 12) };
			for (String c : csc) {
				rsp.add(mode == 3 ? c : c.equals(req.nextText()) ? "0" : "1");
			}
			return HsmStandIn.OK;
		});
		// encrypt issuer script data; request: MDK, card serial (PAN), ATC, data (hex); answer: cipher (hex)
		commands.put("K2", (hsm, req, rsp) -> {
			Keys.Key sk = sessionKey(cardKey(hsm.keys.key(req.nextText()), req.nextText()), req.nextText());
			byte[] data = Hex.decode(req.nextText());
			rsp.add(hex(Keys.cipher(sk, 0, null, true, Keys.pad(0, data, sk.blockSize()))));
			return HsmStandIn.OK;
		});
		// export keys under a card session key (DEK); request: mode (0 ECB, 1 CBC), protect key (KMC), key
		// data, card counter, key head length, disperse count, disperse factor, keys (count, then each:
		// count, key type, key, key head (hex)); answer: per key E_session(head || key derived by the factor),
		// padded with 0x80 and zeros when not whole (hex)
		commands.put("G2", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			Keys.Key sk = cardSessionKey(hsm.keys.key(req.nextText()), req.nextText(), req.nextText(), DEK);
			req.next();
			req.next();
			String factor = req.nextText();
			for (int n = req.nextInt(); n > 0; n--) {
				req.next();
				req.next();
				Keys.Key k = Keys.derive(hsm.keys.key(req.nextText()), factor);
				byte[] head = Hex.decode(req.nextText());
				byte[] data = Arrays.copyOf(head, head.length + k.value.length);
				System.arraycopy(k.value, 0, data, head.length, k.value.length);
				rsp.add(hex(Keys.cipher(sk, mode, null, true, Keys.pad(10, data, sk.blockSize()))));
			}
			return HsmStandIn.OK;
		});
		// encrypt confidential data (G3, DEK) or data (G4, ENC) under a card session key; request: mode (0 ECB,
		// 1 CBC), key (KMC), key data, card counter, data (hex), padding; answer: cipher (hex)
		commands.put("G3", (hsm, req, rsp) -> encrypt(hsm, req, rsp, DEK));
		commands.put("G4", (hsm, req, rsp) -> encrypt(hsm, req, rsp, ENC));
		// make a KMC session key (ENC) and export it; request: mode (0 ECB, 1 CBC), protect key type, protect
		// key, its disperse factor, session type, session factor, KMC, key data, card counter; answer: session
		// key under the protect key (hex), its check value
		commands.put("G8", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			req.next();
			Keys.Key pro = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			Keys.Key sk = cardSessionKey(hsm.keys.key(req.nextText()), req.nextText(), req.nextText(), ENC);
			rsp.add(hex(Keys.cipher(pro, mode, null, true, sk.value))).add(sk.checkValue());
			return HsmStandIn.OK;
		});
	}

	/** G3/G4: data encrypted under the card session key of a use. */
	private static String encrypt(HsmStandIn hsm, Fields req, Fields rsp, String use) {
		int mode = req.nextInt();
		Keys.Key sk = cardSessionKey(hsm.keys.key(req.nextText()), req.nextText(), req.nextText(), use);
		byte[] data = Hex.decode(req.nextText());
		rsp.add(hex(Keys.cipher(sk, mode, null, true, Keys.pad(req.nextInt(), data, sk.blockSize()))));
		return HsmStandIn.OK;
	}

	/** The CVV of a PAN, expiry and service code. */
	static String cvv(Keys.Key cvk, String pan, String expiry, String serviceCode) {
		if (expiry.length() != 4 || serviceCode.length() != 3) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "expiry " + expiry + ", service code " + serviceCode);
		}
		return decimalize(cvk, pan + expiry + serviceCode).substring(0, 3);
	}

	/** The Visa CVV steps over digits (at most 32) with a double length DES key; answers 16 digits. */
	static String decimalize(Keys.Key cvk, String digits) {
		if (cvk.flag != 'X' && cvk.flag != 'U') {
			throw new Keys.Refused(Keys.ERR_KEY, "CVK of flag " + cvk.flag);
		}
		byte[] d = Hex.decode((digits + "00000000000000000000000000000000").substring(0, 32));
		byte[] b = Keys.ecb(new DESEngine(), Arrays.copyOf(cvk.value, 8), true, Arrays.copyOf(d, 8));
		for (int i = 0; i < 8; i++) {
			b[i] ^= d[8 + i];
		}
		String h = hex(Keys.ecb(cvk.engine(), cvk.value, true, b));
		return h.replaceAll("[A-F]", "") + h.replaceAll("[0-9]", "").replace('A', '0').replace('B', '1')
				.replace('C', '2').replace('D', '3').replace('E', '4').replace('F', '5');
	}

	/** The EMV/PBOC card key of an MDK: derived by the rightmost 16 digits of PAN (and sequence number). */
	static Keys.Key cardKey(Keys.Key mdk, String pan) {
		String y = "0000000000000000" + pan;
		return Keys.derive(mdk, y.substring(y.length() - 16));
	}

	/** The PBOC session key of a card key by ATC (4 hex). */
	static Keys.Key sessionKey(Keys.Key card, String atc) {
		if (atc.length() != 4) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "ATC " + atc);
		}
		int a = Integer.parseInt(atc, 16);
		return Keys.session(card, Hex.decode(String.format("000000000000%04X000000000000%04X", a, ~a & 0xFFFF)));
	}

	/** The card session key (SCP02 style) of a KMC by key data (12 hex) and card counter (4 hex) for a use. */
	static Keys.Key cardSessionKey(Keys.Key kmc, String keyData, String cardCounter, String use) {
		if (keyData.length() != 12 || cardCounter.length() != 4) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "key data " + keyData + ", card counter " + cardCounter);
		}
		String t = use.substring(0, 2);
		Keys.Key c = Keys.session(kmc, Hex.decode(keyData + "F0" + t + keyData + "0F" + t));
		byte[] s = Keys.cipher(c, 1, null, true, Hex.decode(use.substring(2) + cardCounter + "000000000000000000000000"));
		return new Keys.Key(kmc.flag, Arrays.copyOf(s, kmc.value.length));
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
