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
 * <li>EMV/PBOC card key: the MDK derived by the level Y || ~Y of Y, the rightmost 16 digits of PAN (and
 * sequence number), left padded with zeros, as {@link Keys#derive}: E(Y) || E(~Y) for a DES MDK (EMV option A),
 * E(Y || ~Y) for an SM4 MDK. Session key by ATC (PBOC): the level 000000000000 || ATC || 000000000000 || ~ATC
 * ({@link Keys#session}).</li>
 * <li>ARQC and issuer script MAC: X9.19 for a DES session key, else ISO 9797-1 algorithm 1, method 2
 * padding, 8 bytes. ARPC method 1: E_session(ARQC XOR (ARC || zeros)), ECB, 8 bytes; method 2: the first 4
 * bytes of the MAC of ARQC || CSU || proprietary data.</li>
 * <li>Issuer script: encrypted under the session key, ECB, PBOC 2.0 padding (a length byte, 0x80 and
 * zeros when not whole).</li>
 * <li>PIN change blocks (KX, KY) by format: 0x22, 0x23 the PIN block of PinCommands' format 2 (ISO 9564-1
 * format 0) or 3 over the account id; 0x29 the format 2 block with its bytes 4-7 XORed with those of the
 * card key (of MK-AC; KX: of the application key); 0x2a that block of the new PIN, then that of the old.
 * A change block travels under the card's session key (by ATC), PBOC 2.0 padding, ECB.</li>
 * <li>Card session keys (GlobalPlatform SCP02 style): the card key of a KMC is the KMC derived by the level
 * key data || F0 || t || key data || 0F || t, ECB, t 01 ENC, 02 MAC, 03 DEK; its session key is the card key
 * derived by the level constant || card counter || zeros, CBC with a zero IV, the constant 0182 ENC, 0101 MAC,
 * 0181 DEK (as {@link Keys#derive}).</li>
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
		// issuer script MAC; request: MDK, card serial (PAN), ATC, data (hex); answer: MAC (hex)
		commands.put("K4", (hsm, req, rsp) -> {
			Keys.Key sk = sessionKey(cardKey(hsm.keys.key(req.nextText()), req.nextText()), req.nextText());
			rsp.add(ac(sk, req.nextText()));
			return HsmStandIn.OK;
		});
		// check an ARQC and/or make an ARPC; request: mode (0 check, 1 check and make the ARPC, 2 make it), MDK,
		// card serial (PAN), ATC, transaction data (hex), separator, ARQC, ARC; answer: mode 0 "1" if the ARQC
		// checks, else "0"; modes 1, 2 the ARPC (a wrong ARQC answers ERR_CHECK)
		commands.put("K6", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			Keys.Key sk = sessionKey(cardKey(hsm.keys.key(req.nextText()), req.nextText()), req.nextText());
			String data = req.nextText();
			req.next();
			String arqc = req.nextText(), arc = req.nextText();
			boolean ok = mode == 2 || arqc.equalsIgnoreCase(ac(sk, data));
			if (mode == 0) {
				rsp.add(ok ? "1" : "0");
			} else if (!ok) {
				return Keys.ERR_CHECK;
			} else {
				rsp.add(arpc(sk, arqc, arc));
			}
			return HsmStandIn.OK;
		});
		// check an ARQC and/or make an ARPC with the card and session keys of K6; request: algorithm mode (not
		// used), scheme (0 check, 1 check and make the ARPC by the ARC, 2 make it, 3 check and make it by
		// method 2: MAC(ARQC || CSU || data), 4 bytes), MK-AC, its IV, PAN and sequence no., parameters,
		// ATC, transaction data (hex), ARQC, ARC, CSU, data (hex); answer: the ARPC (empty in scheme 0), a
		// wrong ARQC answers ERR_CHECK
		commands.put("KW", (hsm, req, rsp) -> {
			req.next();
			int plan = req.nextInt();
			Keys.Key mk = hsm.keys.key(req.nextText());
			req.next();
			String pan = req.nextText();
			req.next();
			Keys.Key sk = sessionKey(cardKey(mk, pan), req.nextText());
			String data = req.nextText(), arqc = req.nextText(), arc = req.nextText(), csu = req.nextText();
			if (plan < 0 || plan > 3) {
				return HsmStandIn.ERR_INPUT;
			} else if (plan != 2 && !arqc.equalsIgnoreCase(ac(sk, data))) {
				return Keys.ERR_CHECK;
			}
			rsp.add(plan == 0 ? "" : plan == 3 ? ac(sk, arqc + csu + req.nextText()).substring(0, 8) : arpc(sk, arqc, arc));
			return HsmStandIn.OK;
		});
		// export keys under a card session key (DEK); request: mode (0 ECB, 1 CBC), protect key (KMC), key
		// data, card counter, key head length, disperse count, disperse factor (see KeyCommands.rounds), keys
		// (count, then each: count, key type, key, key head (hex)); answer: per key E_session(head || key derived
		// by the factor), padded with 0x80 and zeros when not whole (hex)
		commands.put("G2", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			Keys.Key sk = cardSessionKey(hsm.keys.key(req.nextText()), req.nextText(), req.nextText(), DEK);
			req.next();
			String factor = KeyCommands.rounds(req.nextInt(), req.nextText());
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
		// MAC data under a card session key (MAC); request: MAC algorithm (1 ISO 9797-1 algorithm 1, 3 X9.19),
		// key (KMC), key data, card counter, data (hex), padding, ICV flag (1: the ICV is first encrypted
		// under the session key, ECB), ICV (hex; 16 hex for a 16-byte block are right padded with zeros);
		// answer: MAC (hex)
		commands.put("G5", (hsm, req, rsp) -> {
			rsp.add(cardMac(hsm, req));
			return HsmStandIn.OK;
		});
		// check a MAC under a card session key; request: as G5, then the MAC; answer: the MAC computed (a MAC
		// that differs answers ERR_CHECK)
		commands.put("G6", (hsm, req, rsp) -> {
			String mac = cardMac(hsm, req);
			rsp.add(mac);
			return mac.equalsIgnoreCase(req.nextText()) ? HsmStandIn.OK : Keys.ERR_CHECK;
		});
		// external authentication (SCP02 style, the card counter the first 4 hex of the card challenge, the
		// ENC session key); request: key (KMC), key data, host challenge, card challenge, card cryptogram;
		// answer: host cryptogram, MAC(card challenge || host challenge); the card cryptogram is MAC(host
		// challenge || card challenge), ISO 9797-1 algorithm 1, method 2 padding, else ERR_CHECK
		commands.put("G7", (hsm, req, rsp) -> {
			Keys.Key kmc = hsm.keys.key(req.nextText());
			String keyData = req.nextText(), host = req.nextText(), card = req.nextText();
			Keys.Key sk = cardSessionKey(kmc, keyData, card.substring(0, 4), ENC);
			if (!cryptogram(sk, host + card).equalsIgnoreCase(req.nextText())) {
				return Keys.ERR_CHECK;
			}
			rsp.add(cryptogram(sk, card + host));
			return HsmStandIn.OK;
		});
		// translate a PIN block to a card session key (DEK); request: source key type, source key, KMC, key
		// data, card counter, PIN block, its format, its account id, target format, target account id;
		// answer: PIN block under the session key
		commands.put("GD", (hsm, req, rsp) -> {
			req.next();
			Keys.Key src = hsm.keys.key(req.nextText());
			Keys.Key sk = cardSessionKey(hsm.keys.key(req.nextText()), req.nextText(), req.nextText(), DEK);
			String block = req.nextText();
			int format = req.nextInt();
			String pin = PinCommands.pin(src, format, block, req.nextText());
			format = req.nextInt();
			rsp.add(PinCommands.pinBlock(sk, format, pin, req.nextText()));
			return HsmStandIn.OK;
		});
		// PIN change (PBOC); request: scheme, application key type, application key (MDK), PAN and sequence no.,
		// ATC, change block format, PIN input mode (1: the change block under the card session key, else the
		// PINs under the PIN key), new and old change blocks (mode 1; the new one is read), PIN key, its PIN
		// block format, new and old PIN blocks under it (other modes), account id; answer: mode 1 the new PIN's
		// block under the PIN key, else the change block under the session key (hex)
		commands.put("KX", (hsm, req, rsp) -> {
			req.next();
			req.next();
			Keys.Key mdk = hsm.keys.key(req.nextText());
			String pan = req.nextText();
			Keys.Key card = cardKey(mdk, pan), sk = sessionKey(card, req.nextText());
			int format = req.nextInt(), mode = req.nextInt();
			String change = req.nextText();
			req.next();
			String pinKey = req.nextText();
			int pinFormat = req.nextInt();
			String newBlock = req.nextText(), oldBlock = req.nextText(), id = req.nextText();
			if (mode == 1) {
				String pin = changePin(format, Keys.unpad(0, Keys.cipher(sk, 0, null, false, Hex.decode(change))), id, card);
				rsp.add(PinCommands.pinBlock(hsm.keys.key(pinKey), pinFormat, pin, id));
			} else {
				Keys.Key pk = hsm.keys.key(pinKey);
				String pin = PinCommands.pin(pk, pinFormat, newBlock, id);
				String old = format == 0x2a ? PinCommands.pin(pk, pinFormat, oldBlock, id) : null;
				byte[] b = changeBlock(format, pin, old, id, card);
				rsp.add(hex(Keys.cipher(sk, 0, null, true, Keys.pad(0, b, sk.blockSize()))));
			}
			return HsmStandIn.OK;
		});
		// PIN from an EMV PIN change script to a PIN key; request: mode (4: a PIN; others answer ERR_INPUT), scheme,
		// MK-SMI, its IV, PAN and sequence no., parameters, ATC, AC, process data, MK-SMC, its IV, TK, offset,
		// cipher data (the change block under the MK-SMC session key, hex), PIN key type, PIN key, change block
		// format, PIN block format, account id, MK-AC; answer: the PIN block under the PIN key
		commands.put("KY", (hsm, req, rsp) -> {
			if (req.nextInt() != 4) {
				return HsmStandIn.ERR_INPUT;
			}
			req.next();
			req.next();
			req.next();
			String pan = req.nextText();
			req.next();
			String atc = req.nextText();
			req.next();
			req.next();
			Keys.Key sk = sessionKey(cardKey(hsm.keys.key(req.nextText()), pan), atc);
			req.next();
			req.next();
			req.next();
			byte[] block = Keys.unpad(0, Keys.cipher(sk, 0, null, false, Hex.decode(req.nextText())));
			req.next();
			Keys.Key pk = hsm.keys.key(req.nextText());
			int format = req.nextInt(), pinFormat = req.nextInt();
			String id = req.nextText(), mkac = req.nextText();
			Keys.Key card = format == 0x29 || format == 0x2a ? cardKey(hsm.keys.key(mkac), pan) : null;
			rsp.add(PinCommands.pinBlock(pk, pinFormat, changePin(format, block, id, card), id));
			return HsmStandIn.OK;
		});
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

	/** G5/G6: the MAC of a request's fields under the card session key (MAC). */
	private static String cardMac(HsmStandIn hsm, Fields req) {
		int alg = req.nextInt();
		Keys.Key sk = cardSessionKey(hsm.keys.key(req.nextText()), req.nextText(), req.nextText(), MAC);
		byte[] data = Hex.decode(req.nextText());
		data = Keys.pad(req.nextInt(), data, sk.blockSize());
		boolean encrypt = req.nextInt() == 1;
		byte[] icv = Hex.decode(req.nextText());
		icv = icv.length == 8 ? Arrays.copyOf(icv, sk.blockSize()) : icv;
		return hex(MacCommands.mac(sk, alg, encrypt ? Keys.cipher(sk, 0, null, true, icv) : icv, data));
	}

	/** A card or host cryptogram: ISO 9797-1 algorithm 1, method 2 padding, the leftmost 8 bytes. */
	private static String cryptogram(Keys.Key sk, String data) {
		return hex(MacCommands.mac(sk, 1, null, Keys.pad(1, Hex.decode(data), sk.blockSize()))).substring(0, 16);
	}

	/** An application cryptogram (ARQC) or script MAC: X9.19 for DES, else ISO 9797-1 algorithm 1; method 2 padding; 8 bytes. */
	static String ac(Keys.Key sk, String data) {
		int alg = sk.blockSize() == 8 ? 3 : 1;
		return hex(MacCommands.mac(sk, alg, null, Keys.pad(1, Hex.decode(data), sk.blockSize()))).substring(0, 16);
	}

	/** ARPC method 1: E_session(ARQC XOR (ARC || zeros)), one block, ECB; the leftmost 8 bytes. */
	static String arpc(Keys.Key sk, String arqc, String arc) {
		byte[] x = Arrays.copyOf(Hex.decode(arqc), sk.blockSize());
		byte[] c = Hex.decode(arc);
		for (int i = 0; i < c.length; i++) {
			x[i] ^= c[i];
		}
		return hex(Keys.cipher(sk, 0, null, true, x)).substring(0, 16);
	}

	/** The clear PIN change block of a format (see the header); the old PIN is taken by 0x2a only. */
	static byte[] changeBlock(int format, String pin, String old, String id, Keys.Key card) {
		if (format == 0x22 || format == 0x23) {
			return PinCommands.pinBlock(format - 0x20, pin, id);
		} else if (format != 0x29 && format != 0x2a) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "PIN change block format " + format);
		}
		byte[] b = mask(PinCommands.pinBlock(2, pin, id), card);
		return format == 0x29 ? b : org.bouncycastle.util.Arrays.concatenate(b, mask(PinCommands.pinBlock(2, old, id), card));
	}

	/** The new PIN of a clear PIN change block of a format. */
	static String changePin(int format, byte[] block, String id, Keys.Key card) {
		if (block.length != (format == 0x2a ? 16 : 8)) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "PIN change block of " + block.length + " bytes");
		}
		byte[] b = Arrays.copyOf(block, 8);
		if (format == 0x22 || format == 0x23) {
			return PinCommands.pin(format - 0x20, b, id);
		} else if (format != 0x29 && format != 0x2a) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "PIN change block format " + format);
		}
		return PinCommands.pin(2, mask(b, card), id);
	}

	/** A PIN block with its bytes 4-7 XORed with those of a card key. */
	private static byte[] mask(byte[] block, Keys.Key card) {
		for (int i = 4; i < 8; i++) {
			block[i] ^= card.value[i];
		}
		return block;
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

	/** The EMV/PBOC card key of an MDK: derived by the rightmost 16 digits of PAN (and sequence number), one level Y || ~Y. */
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
		Keys.Key c = Keys.derive(kmc, keyData + "F0" + t + keyData + "0F" + t);
		return Keys.derive(c, use.substring(2) + cardCounter + "000000000000000000000000", new byte[16]);
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
