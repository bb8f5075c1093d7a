/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 *
 * The rules of this family:
 * - RSA keys and their fields are RsaCommands'; RSA paddings 0 none, 1 PKCS#1 v1.5, 2 OAEP (MGF1
 *   hash flag, label). SM2 and EC keys are EccCommands'; they encrypt with SM2. A symmetric key
 *   goes under a public key as its clear bytes.
 * - A check value field, when not empty, must begin the key's check value (ERR_CHECK).
 * - TV's public key MAC is EO's, TX's TQ's; GK's, N5's and N7's is their first 4 bytes over no auth
 *   data.
 * - PINs (N5-N8) use PinCommands' PIN block formats (N8 by its callers' codes: 1 format 0, 3 and 33 format
 *   1); under a public key a PIN is a clear PIN block or the PIN's ASCII digits (N6 and N8 take the digits,
 *   under SM2 as C1||C3||C2 or GM/T 0009-2012's DER). RSA padding 1 PKCS#1 v1.5, 2 OAEP with SHA-1.
 * - C5/C6 envelope: envelope key type 0 puts the material under the RSA key (PKCS#1 v1.5); 1 AES,
 *   2 3DES, 3 SM4 put a new key of that algorithm under the RSA key and the material under that
 *   key (ECB, PKCS#7 padding) after it. The material is a symmetric key's flag and bytes, or a
 *   private key's PKCS#8. PC/PD headers carry the session key's flag and bytes under SM2.
 * - PKCS#7 envelopes (C7/C8) are CMS EnvelopedData for the recipient certificate's key: RSA
 *   PKCS#1 v1.5 or SM2 key transport; the content in CBC with PKCS#7 padding, symmetric
 *   algorithm 0 3DES, 1 AES-128, 2 SM4.
 * - PKCS#7 signatures (AE/AF) are CMS SignedData (Base64 text) with the signer certificate; data
 *   type 0 carries the data, 1 leaves it out. RSA keys hash with the hash field (0 SHA-1, 1
 *   SHA-256), SM2 keys sign SM3withSM2.
 */
package cn.torbenia.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/** Keys and PINs under public keys, digital envelopes, PKCS#7. */
class EnvelopeCommands {
	/** the CBC algorithms of C7's symmetric algorithm 0, 1, 2 and their key flags */
	private static final ASN1ObjectIdentifier[] CBC = { PKCSObjectIdentifiers.des_EDE3_CBC, NISTObjectIdentifiers.id_aes128_CBC,
			GMObjectIdentifiers.sms4_cbc };
	private static final char[] CBC_FLAGS = { 'Y', 'L', 'R' };

	static void register(Map<String, Command> commands) {
		// export a key under an RSA public key; request: public key, padding, MGF hash, OAEP label, auth data,
		// public key MAC (EO), key type, key, derive factor; answer: key under the public key, check value
		commands.put("TV", (hsm, req, rsp) -> {
			PublicKey pub = RsaCommands.publicKey(hsm, req.nextText());
			int pad = req.nextInt(), mgf = req.nextInt();
			byte[] label = req.next(), auth = req.next(), mac = req.next();
			if (!Arrays.equals(mac, RsaCommands.publicKeyMac(RsaCommands.der(pub), auth))) {
				return Keys.ERR_CHECK;
			}
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			rsp.add(RsaCommands.encrypt(pub, pad, mgf, label, k.value)).add(k.checkValue());
			return HsmStandIn.OK;
		});
		// export a key under an SM2 public key; request: curve flag, key type, key, derive factor, public key,
		// auth data, public key MAC (TQ); answer: key under the public key (hex), check value
		commands.put("TX", (hsm, req, rsp) -> {
			int curve = EccCommands.curveFlag(req.nextText());
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			PublicKey pub = EccCommands.publicKey(hsm, req.next(), curve);
			byte[] auth = req.next();
			if (!Arrays.equals(req.next(), EccCommands.publicKeyMac(pub, auth))) {
				return Keys.ERR_CHECK;
			}
			rsp.add(hex(EccCommands.sm2Encrypt(pub, k.value))).add(k.checkValue());
			return HsmStandIn.OK;
		});
		// import a key under an SM2 private key; request: curve flag, key type, key flag, store index (0 none),
		// label, check value, key cipher, private key; answer: key under LMK, check value
		commands.put("TY", (hsm, req, rsp) -> {
			req.next();
			int type = req.nextInt();
			char flag = req.nextText().charAt(0);
			int index = req.nextInt();
			String label = req.nextText(), check = req.nextText();
			byte[] cipher = req.next();
			Keys.Key k = new Keys.Key(flag, EccCommands.sm2Decrypt(EccCommands.privateKey(hsm.keys.ecc, req.next()), cipher));
			return imported(hsm, k, check, type, index, label, rsp);
		});
		// import a key under an RSA private key; request: private key, padding, MGF hash, OAEP label, key type,
		// key flag, store index (0 none), label, check value, key cipher; answer: key under LMK, check value
		commands.put("TW", (hsm, req, rsp) -> {
			PrivateKey prv = RsaCommands.privateKey(hsm, req.nextText());
			int pad = req.nextInt(), mgf = req.nextInt();
			byte[] oaep = req.next();
			int type = req.nextInt();
			char flag = req.nextText().charAt(0);
			int index = req.nextInt();
			String label = req.nextText(), check = req.nextText();
			byte[] clear = RsaCommands.decrypt(prv, pad, mgf, oaep, req.next());
			// without padding the key comes back at the modulus' length: its last bytes
			int n = pad == 0 ? Keys.length(flag) : clear.length;
			Keys.Key k = new Keys.Key(flag, Arrays.copyOfRange(clear, clear.length - n, clear.length));
			return imported(hsm, k, check, type, index, label, rsp);
		});
		// export a key under a public key; request: algorithm (0 RSA, 1 SM2), padding (0 PKCS#1 v1.5, 2 OAEP), MGF, MGF
		// hash, OAEP label, key type, key length flag (0 8 bytes, 1 16, 2 24), key under LMK (16 hex: single
		// DES without a flag), check field, public key MAC, public key, signature; answer: key under the public
		// key (hex), "1" for SM4 keys else "0", check value, key type (4 hex)
		commands.put("GK", (hsm, req, rsp) -> {
			int alg = req.nextInt(), pad = rsaPad(req.nextInt());
			req.next();
			int mgf = hashFlag(req.nextText());
			byte[] label = req.next();
			int type = req.nextInt(), length = req.nextInt();
			String wire = req.nextText();
			Keys.Key k = hsm.keys.key(wire.length() == 16 ? "Z" + wire : wire);
			if (k.value.length != 8 << length) {
				return Keys.ERR_KEY;
			}
			req.next();
			byte[] mac = req.next(), der = req.next();
			PublicKey pub = alg == 0 ? RsaCommands.publicKey(der) : EccCommands.publicKey(der, 7);
			if (!macOk(pub, mac)) {
				return Keys.ERR_CHECK;
			}
			byte[] c = seal(pub, pad, mgf, label, k.value);
			rsp.add(hex(c)).add(k.flag == 'R' ? "1" : "0").add(k.checkValue()).add(String.format("%04X", type));
			return HsmStandIn.OK;
		});
		// import a key under a private key; request: algorithm (0 RSA, 1 SM2), padding, MGF, MGF hash, OAEP label, key
		// type, key cipher, private key index (99/9999: the key given), private key under LMK, key scheme under
		// ZMK, key flag under LMK, check value type; answer: key under LMK, check value
		commands.put("GI", (hsm, req, rsp) -> {
			int alg = req.nextInt(), pad = rsaPad(req.nextInt());
			req.next();
			int mgf = hashFlag(req.nextText());
			byte[] label = req.next();
			req.next();
			byte[] cipher = req.next();
			int index = req.nextInt();
			byte[] given = req.next();
			req.next();
			char flag = req.nextText().charAt(0);
			PrivateKey prv = index == 99 || index == 9999 ? Keys.unwrap(given)
					: Keys.pair(alg == 0 ? hsm.keys.rsa : hsm.keys.ecc, index).getPrivate();
			Keys.Key k = new Keys.Key(flag, open(prv, pad, mgf, label, cipher));
			rsp.add(k.cipher()).add(k.checkValue());
			return HsmStandIn.OK;
		});
		// N5, N7: a PIN block under a TPK to a PIN under a public key; request: TPK, PIN block, its format, PAN,
		// public key flag (1 RSA, 7 SM2), (N5) public key index (taken when no public key is given), public key,
		// check value, public key MAC (GK's), PIN flag (0 a PIN block over the id, 1 over the PAN, 10 the PIN's
		// ASCII digits), id, PIN block format under the public key, RSA padding; answer: the PIN under the key
		for (String code : new String[] { "N5", "N7" }) {
			commands.put(code, (hsm, req, rsp) -> {
				Keys.Key tpk = hsm.keys.key(req.nextText());
				String block = req.nextText();
				int format = req.nextInt();
				String pan = req.nextText();
				String pin = PinCommands.pin(tpk, format, block, pan);
				int flag = req.nextInt(), index = code.equals("N5") ? req.nextInt() : 0;
				if (flag != 1 && flag != 7) {
					return HsmStandIn.ERR_INPUT;
				}
				byte[] der = req.next();
				PublicKey pub = der.length == 0 ? Keys.pair(flag == 7 ? hsm.keys.ecc : hsm.keys.rsa, index).getPublic()
						: flag == 7 ? EccCommands.publicKey(der, 7) : RsaCommands.publicKey(der);
				req.next();
				if (!macOk(pub, req.next())) {
					return Keys.ERR_CHECK;
				}
				int pinFlag = req.nextInt();
				String id = req.nextText();
				int pkFormat = req.nextInt();
				if (pinFlag != 0 && pinFlag != 1 && pinFlag != 10) {
					return HsmStandIn.ERR_INPUT;
				}
				byte[] data = pinFlag == 10 ? pin.getBytes(StandardCharsets.US_ASCII)
						: PinCommands.pinBlock(pkFormat, pin, pinFlag == 0 ? id : pan);
				rsp.add(seal(pub, req.nextInt(), 1, null, data));
				return HsmStandIn.OK;
			});
		}
		// N6, N8: a PIN under a public key to a PIN block under a ZPK; request: algorithm (1 RSA, 7 SM2), private
		// key, PIN cipher type (SM2: 0 GM/T 0009-2012's DER, 1 C1||C3||C2), RSA padding, ZPK, PIN block format
		// (N8: its callers' PIN block type, see n8Format), PAN, PIN cipher (of the PIN's ASCII digits); N6 then
		// flag ('T': a MAC too), MAC algorithm, MAC padding; answer: N8 the PIN block's byte length (2 hex) and
		// 'C', the PIN block; N6 the PIN block, then (flag 'T') its MAC under the ZPK
		for (String code : new String[] { "N6", "N8" }) {
			commands.put(code, (hsm, req, rsp) -> {
				int alg = req.nextInt();
				byte[] prv = req.next();
				int type = req.nextInt(), pad = req.nextInt();
				Keys.Key zpk = hsm.keys.key(req.nextText());
				int format = code.equals("N8") ? n8Format(req.nextInt()) : req.nextInt();
				String pan = req.nextText();
				if (alg != 1 && alg != 7 || alg == 7 && type != 0 && type != 1) {
					return HsmStandIn.ERR_INPUT;
				}
				byte[] cipher = alg == 7 && type == 0 ? c1c3c2(req.next()) : req.next();
				byte[] pin = open(EccCommands.privateKey(alg == 7 ? hsm.keys.ecc : hsm.keys.rsa, prv), pad, 1, null, cipher);
				String block = PinCommands.pinBlock(zpk, format, new String(pin, StandardCharsets.US_ASCII), pan);
				if (code.equals("N8")) {
					rsp.add(String.format("%02XC", block.length() / 2));
				}
				rsp.add(block);
				if (code.equals("N6") && "T".equals(req.nextText())) {
					int mac = req.nextInt();
					rsp.add(hex(MacCommands.mac(zpk, mac, null, Keys.pad(req.nextInt(), Hex.decode(block), zpk.blockSize()))));
				}
				return HsmStandIn.OK;
			});
		}
		// data from a private key's cipher to a symmetric key; request: algorithm (1 RSA, 7 SM2), private key, padding,
		// mode, key type, key, derive factor, session key type, session factor, padding, IV (hex), cipher;
		// answer: the data under the symmetric key
		commands.put("S8", (hsm, req, rsp) -> {
			int alg = req.nextInt();
			byte[] prv = req.next();
			int asymPad = req.nextInt(), mode = req.nextInt();
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			int pad = req.nextInt();
			byte[] iv = Hex.decode(req.nextText());
			byte[] data = open(EccCommands.privateKey(alg == 7 ? hsm.keys.ecc : hsm.keys.rsa, prv), asymPad, 0, null, req.next());
			rsp.add(Keys.cipher(k, mode, iv, true, Keys.pad(pad, data, k.blockSize())));
			return HsmStandIn.OK;
		});
		// GCM data to an RSA public key; request: key type, key, derive factor, cipher, GCM mode, IV (hex), AAD
		// flag (0: none, as ZJ), AAD, tag (hex), public key, padding, MGF hash, OAEP label; answer: the data under
		// the public key
		commands.put("ZK", (hsm, req, rsp) -> {
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			byte[] cipher = req.next();
			req.next();
			byte[] iv = Hex.decode(req.nextText());
			byte[] aad = DataCommands.aad(req.nextInt(), req.next()), tag = Hex.decode(req.nextText());
			byte[] data = DataCommands.gcmDecrypt(k, iv, aad, cipher, tag);
			PublicKey pub = RsaCommands.publicKey(hsm, req.nextText());
			int pad = req.nextInt(), mgf = req.nextInt();
			rsp.add(RsaCommands.encrypt(pub, pad, mgf, req.next(), data));
			return HsmStandIn.OK;
		});
		// export a key in an envelope; request: source (1 clear key: flag + hex in the last field, 2 stored key,
		// 3 SM2/ECC pair, 4 RSA pair, at the index), RSA public key, modulus bits, envelope key type, index,
		// derive factor or clear key; answer: the envelope
		commands.put("C5", (hsm, req, rsp) -> {
			int source = req.nextInt();
			PublicKey pub = RsaCommands.publicKey(req.next());
			req.next();
			int type = req.nextInt(), index = req.nextInt();
			String text = req.nextText();
			byte[] material;
			if (source == 1 || source == 2) {
				Keys.Key k = source == 1 ? new Keys.Key(text.charAt(0), Hex.decode(text.substring(1)))
						: Keys.derive(hsm.keys.stored(index), text);
				material = org.bouncycastle.util.Arrays.prepend(k.value, (byte) k.flag);
			} else if (source == 3 || source == 4) {
				material = Keys.pair(source == 3 ? hsm.keys.ecc : hsm.keys.rsa, index).getPrivate().getEncoded();
			} else {
				return HsmStandIn.ERR_INPUT;
			}
			if (type == 0) {
				rsp.add(RsaCommands.encrypt(pub, 1, 0, null, material));
			} else {
				Keys.Key s = Keys.random(envelopeFlag(type));
				rsp.add(org.bouncycastle.util.Arrays.concatenate(RsaCommands.encrypt(pub, 1, 0, null, s.value),
						Keys.cipher(s, 0, null, true, Keys.pad(4, material, s.blockSize()))));
			}
			return HsmStandIn.OK;
		});
		// import a key from an envelope; request: envelope key type, RSA public key, envelope, modulus bits, RSA
		// pair index, label; answer: a symmetric key under LMK (flag + hex) or a private key under LMK
		commands.put("C6", (hsm, req, rsp) -> {
			int type = req.nextInt();
			req.next();
			byte[] envelope = req.next();
			int n = req.nextInt() / 8;
			PrivateKey prv = Keys.pair(hsm.keys.rsa, req.nextInt()).getPrivate();
			byte[] material;
			if (type == 0) {
				material = RsaCommands.decrypt(prv, 1, 0, null, envelope);
			} else {
				char flag = envelopeFlag(type);
				Keys.Key s = new Keys.Key(flag, RsaCommands.decrypt(prv, 1, 0, null, Arrays.copyOf(envelope, n)));
				material = Keys.unpad(4, Keys.cipher(s, 0, null, false, Arrays.copyOfRange(envelope, n, envelope.length)));
			}
			if (material[0] == 0x30) {
				rsp.add(Keys.wrap(BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(material))));
			} else {
				rsp.add(new Keys.Key((char) material[0], Arrays.copyOfRange(material, 1, material.length)).cipher());
			}
			return HsmStandIn.OK;
		});
		// PKCS#7 envelope; request: asymmetric algorithm, symmetric algorithm, data, recipient certificate;
		// answer: the envelope (DER)
		commands.put("C7", (hsm, req, rsp) -> {
			req.next();
			int symm = req.nextInt();
			byte[] data = req.next();
			Certificate cert = Certificate.getInstance(der(req.next()));
			PublicKey pub = Keys.publicKey(cert.getSubjectPublicKeyInfo().getEncoded());
			Keys.Key k = Keys.random(CBC_FLAGS[symm]);
			byte[] iv = new byte[k.blockSize()];
			Keys.RANDOM.nextBytes(iv);
			AlgorithmIdentifier keyAlg = pub instanceof RSAKey ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
					: new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
			byte[] key = seal(pub, 1, 0, null, k.value);
			RecipientInfo ri = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new IssuerAndSerialNumber(cert)),
					keyAlg, new DEROctetString(key)));
			EncryptedContentInfo content = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
					new AlgorithmIdentifier(CBC[symm], new DEROctetString(iv)),
					new DEROctetString(Keys.cipher(k, 1, iv, true, Keys.pad(4, data, k.blockSize()))));
			EnvelopedData env = new EnvelopedData(null, new DERSet(ri), content, (org.bouncycastle.asn1.ASN1Set) null);
			rsp.add(new ContentInfo(PKCSObjectIdentifiers.envelopedData, env).getEncoded("DER"));
			return HsmStandIn.OK;
		});
		// open a PKCS#7 envelope; request: asymmetric algorithm, private key (index or under LMK), envelope (DER);
		// answer: the data
		commands.put("C8", (hsm, req, rsp) -> {
			req.next();
			byte[] prv = req.next();
			EnvelopedData env = EnvelopedData.getInstance(ContentInfo.getInstance(der(req.next())).getContent());
			KeyTransRecipientInfo ri = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(
					env.getRecipientInfos().getObjectAt(0)).getInfo());
			boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(ri.getKeyEncryptionAlgorithm().getAlgorithm());
			byte[] key = open(EccCommands.privateKey(rsa ? hsm.keys.rsa : hsm.keys.ecc, prv), 1, 0, null, ri.getEncryptedKey().getOctets());
			EncryptedContentInfo content = env.getEncryptedContentInfo();
			AlgorithmIdentifier alg = content.getContentEncryptionAlgorithm();
			int symm = Arrays.asList(CBC).indexOf(alg.getAlgorithm());
			Keys.Key k = new Keys.Key(CBC_FLAGS[symm], key);
			byte[] iv = ASN1OctetString.getInstance(alg.getParameters()).getOctets();
			rsp.add(Keys.unpad(4, Keys.cipher(k, 1, iv, false, content.getEncryptedContent().getOctets())));
			return HsmStandIn.OK;
		});
		// PKCS#7 signature; request: curve/algorithm flag, private key, data type, data, hash (0 SHA-1, 1
		// SHA-256), signer certificate, signature flag; answer: the signed data (Base64 text)
		commands.put("AE", (hsm, req, rsp) -> {
			req.next();
			byte[] key = req.next();
			boolean attach = req.nextInt() == 0;
			byte[] data = req.next();
			int hash = req.nextInt();
			X509CertificateHolder cert = new X509CertificateHolder(der(req.next()));
			PublicKey pub = Keys.publicKey(cert.getSubjectPublicKeyInfo().getEncoded());
			boolean rsa = pub instanceof RSAKey;
			PrivateKey prv = EccCommands.privateKey(rsa ? hsm.keys.rsa : hsm.keys.ecc, key);
			String alg = !rsa ? "SM3WITHSM2" : hash == 0 ? "SHA1WITHRSA" : hash == 1 ? "SHA256WITHRSA" : null;
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(Keys.BC)
					.build()).build(new JcaContentSignerBuilder(alg).setProvider(Keys.BC).build(prv), cert));
			g.addCertificate(cert);
			rsp.add(Base64.encode(g.generate(new CMSProcessableByteArray(data), attach).getEncoded()));
			return HsmStandIn.OK;
		});
		// check a PKCS#7 signature; request: curve/algorithm flag, signature flag, data type (1: the data is
		// not in the signed data), data, signature type, signed data (Base64 or DER); answer: "1" (a signer, and
		// every signer verifies) or "0"
		commands.put("AF", (hsm, req, rsp) -> {
			req.next();
			req.next();
			boolean detached = req.nextInt() == 1;
			byte[] data = req.next();
			req.next();
			byte[] p7 = der(req.next());
			CMSSignedData s = detached ? new CMSSignedData(new CMSProcessableByteArray(data), p7) : new CMSSignedData(p7);
			boolean ok = s.getSignerInfos().size() > 0
					&& (detached || data.length == 0 || Arrays.equals(data, (byte[]) s.getSignedContent().getContent()));
			for (SignerInformation si : s.getSignerInfos().getSigners()) {
				X509CertificateHolder cert = (X509CertificateHolder) s.getCertificates().getMatches(si.getSID()).iterator().next();
				try {
					ok &= si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Keys.BC).build(cert));
				} catch (Exception e) {
					ok = false;
				}
			}
			rsp.add(ok ? "1" : "0");
			return HsmStandIn.OK;
		});
		// envelope header; request: version, asymmetric algorithm, session key under LMK, sender's SM2 pair index,
		// receiver's public key (DER), sender certificate; answer: the version byte, then the session key's flag
		// and bytes under the receiver's key, the sender certificate as given and the sender's SM2 signature (DER)
		// of that key cipher, each after a 2-byte length (low byte first)
		commands.put("PC", (hsm, req, rsp) -> {
			byte version = (byte) req.nextInt();
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText());
			PrivateKey sender = Keys.pair(hsm.keys.ecc, req.nextInt()).getPrivate();
			byte[] key = EccCommands.sm2Encrypt(EccCommands.publicKey(req.next(), 7), org.bouncycastle.util.Arrays.prepend(k.value, (byte) k.flag));
			byte[] cert = req.next(), sig = EccCommands.sign(sender, 20, EccCommands.DEFAULT_ID, key, 1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(version);
			for (byte[] f : new byte[][] { key, cert, sig }) {
				out.write(f.length & 0xff);
				out.write(f.length >> 8);
				out.write(f);
			}
			rsp.add(out.toByteArray());
			return HsmStandIn.OK;
		});
		// open a PC header, its signature checked with the certificate's key (ERR_CHECK); request: asymmetric
		// algorithm, receiver's SM2 pair index, receiver's private key under LMK (when given), header (the
		// certificate as DER); answer: session key check value, session key under LMK
		commands.put("PD", (hsm, req, rsp) -> {
			req.next();
			int index = req.nextInt();
			byte[] given = req.next(), head = req.next();
			PrivateKey prv = given.length > 0 ? EccCommands.privateKey(hsm.keys.ecc, given) : Keys.pair(hsm.keys.ecc, index).getPrivate();
			byte[][] f = new byte[3][];
			for (int i = 0, at = 1; i < 3; i++) {
				int n = (head[at] & 0xff) | (head[at + 1] & 0xff) << 8;
				f[i] = Arrays.copyOfRange(head, at + 2, at + 2 + n);
				at += 2 + n;
			}
			PublicKey sender = Keys.publicKey(Certificate.getInstance(f[1]).getSubjectPublicKeyInfo().getEncoded());
			if (!EccCommands.verify(sender, 20, EccCommands.DEFAULT_ID, f[0], f[2], 1)) {
				return Keys.ERR_CHECK;
			}
			byte[] m = EccCommands.sm2Decrypt(prv, f[0]);
			Keys.Key k = new Keys.Key((char) m[0], Arrays.copyOfRange(m, 1, m.length));
			rsp.add(k.checkValue()).add(k.cipher());
			return HsmStandIn.OK;
		});
	}

	/** Checks an imported key against a check value (none when empty), stores it (index > 0) and answers it. */
	private static String imported(HsmStandIn hsm, Keys.Key k, String check, int type, int index, String label, Fields rsp) {
		if (!k.checkValue().startsWith(check.toUpperCase())) {
			return Keys.ERR_CHECK;
		}
		if (index > 0) {
			KeyCommands.store(hsm, index, k, type, label);
		}
		rsp.add(k.cipher()).add(k.checkValue());
		return HsmStandIn.OK;
	}

	/** Whether a MAC is GK's of a public key: the first 4 bytes of its MAC over no auth data. */
	private static boolean macOk(PublicKey pub, byte[] mac) throws Exception {
		byte[] full = pub instanceof RSAKey ? RsaCommands.publicKeyMac(RsaCommands.der(pub), new byte[0]) : EccCommands.publicKeyMac(pub, new byte[0]);
		return Arrays.equals(mac, Arrays.copyOf(full, 4));
	}

	/** Encrypts under a public key: SM2 for an EC key, else RSA with the padding. */
	static byte[] seal(PublicKey k, int pad, int mgf, byte[] label, byte[] data) throws Exception {
		return k instanceof RSAKey ? RsaCommands.encrypt(k, pad, mgf, label, data) : EccCommands.sm2Encrypt(k, data);
	}

	/** Decrypts what {@link #seal} made. */
	static byte[] open(PrivateKey k, int pad, int mgf, byte[] label, byte[] cipher) throws Exception {
		return k instanceof RSAKey ? RsaCommands.decrypt(k, pad, mgf, label, cipher) : EccCommands.sm2Decrypt(k, cipher);
	}

	/**
	 * N8's PIN block type, as its callers' Javadoc names it, as a PinCommands format: 1 ANSI X9.8 (ISO format 0), 3
	 * and 33 ISO 9564-1 format 1. 4 (JIS-II format 4) has no public definition at hand: it answers ERR_INPUT.
	 */
	private static int n8Format(int type) {
		if (type != 1 && type != 3 && type != 33) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "PIN block type " + type);
		}
		return type == 1 ? 0 : 1;
	}

	/** C1 || C3 || C2 of an SM2 cipher in GM/T 0009-2012's DER form: SEQUENCE of x, y, hash, cipher. */
	private static byte[] c1c3c2(byte[] der) {
		ASN1Sequence s = ASN1Sequence.getInstance(der);
		byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue()),
				y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue());
		return org.bouncycastle.util.Arrays.prepend(org.bouncycastle.util.Arrays.concatenate(x, y,
				ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets(), ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets()), (byte) 4);
	}

	/** GK/GI's padding (0 PKCS#1 v1.5, 2 OAEP) as RsaCommands'. */
	private static int rsaPad(int pad) {
		if (pad != 0 && pad != 2) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "padding " + pad);
		}
		return pad == 0 ? 1 : 2;
	}

	private static int hashFlag(String field) {
		return field.isEmpty() ? 0 : Integer.parseInt(field);
	}

	/** The key flag of an envelope key type: 1 AES, 2 3DES, 3 SM4. */
	private static char envelopeFlag(int type) {
		if (type < 1 || type > 3) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "envelope key type " + type);
		}
		return "LYR".charAt(type - 1);
	}

	/** DER of a certificate or signed data given as DER, Base64 or PEM. */
	private static byte[] der(byte[] b) {
		if (b.length > 0 && b[0] == 0x30) {
			return b;
		}
		return Base64.decode(new String(b, StandardCharsets.US_ASCII).replaceAll("-----[A-Z0-9 ]*-----", "").replaceAll("\\s", ""));
	}

	private static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
