/*
 * Generates RSA and elliptic-curve key pairs and symmetric keys through a HardLib taken from an
 * HSMConnectionPool. Each static method first copies the pool's HardLib and Logger into static
 * fields shared by all calls, then issues one device command. Key-pair results are formatted as
 * hex for element 0 and Base64 for element 1. The private instance genSymmetricKey has no pool
 * argument and works only after one of the static methods has filled those fields.
 */
package cn.torbenia.hsmApi.generalCloud;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import org.bouncycastle.util.encoders.Base64;

import java.util.ArrayList;

public class KeyManager {
	private static HardLib hardLib = null;
	private static Logger log = null;
	private static final String CURVE_SM2 = "SM2";
	private static final String CURVE_BrainpoolP256r1 = "BrainpoolP256r1";
	private static final String CURVE_NISTP256V1 = "NISTP256V1";
	private static final String CURVE_Secp256k1 = "Secp256k1";
	private static final String CURVE_FRP256v1 = "FRP256v1";

	/**
	 * A null pool is rejected before any field is touched; exponent and keyLength pass straight to
	 * the device.
	 */
	public static String[] genRSAKeyPair(HSMConnectionPool hsm, int exponent, int keyLength) throws TAException {

		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		ArrayList<byte[]> keyPair = hardLib.EI_genRSAKeyPair(2, keyLength, 1, exponent, 0, "");
		String[] result = new String[2];

		result[0] = Forms.byteToHexString(keyPair.get(0));
		result[1] = Base64.toBase64String(keyPair.get(1));
		return result;
	}

	public static String[] genECCKeyPair(HSMConnectionPool hsm, String curve) throws TAException {
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		int curveFlag = 0;

		// 将曲线名称映射为加密机的曲线标识
		if (curve.equals(CURVE_SM2)) {
			curveFlag = 7;
		} else if (curve.equals(CURVE_BrainpoolP256r1)) {
			curveFlag = 31;
		} else if (curve.equals(CURVE_Secp256k1) || curve.equals(CURVE_NISTP256V1)) {
			curveFlag = 30;
		} else if (curve.equals(CURVE_FRP256v1)) {
			curveFlag = 32;
		} else {
			// Any other name is logged, then thrown as a parameter-value error.
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not supported value for parameter curve=%s.",curve);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not supported value for parameter curve=%s.",curve);
		}

		String[] result = new String[2];

		ArrayList<byte[]> keyPair = hardLib.E7_generateSm2KeyPair(curveFlag, 0, "");
		result[0] = Forms.byteToHexString(keyPair.get(0));
		result[1] = Base64.toBase64String(keyPair.get(1));
		return result;

	}

	/**
	 * 生成对称密钥 由种子密钥分散派生生成密钥
	 *
	 * @param hsm
	 *            {@link HSMConnectionPool} 加密机连接对象
	 * @param algFlag
	 *            String 算法标识
	 * @param srcKey
	 *            String 种子密钥
	 * @param deriveFlag
	 *            派生标识
	 * @param iv
	 *            String 派生向量
	 * @param parameter
	 *            交互参数
	 * @param tarKeyType
	 *            目标密钥类型
	 * @return String[]
	 *         返回一个或多个字符串;第一个必须是返回的密钥信息;第二个返回对称密钥的KCV;
	 * @throws TAException
	 *             TT的错误提示信息信息
	 */
	public static String[] genSymmetricKey(HSMConnectionPool hsm, String algFlag, String srcKey, int deriveFlag,
			String iv, String[] parameter, int tarKeyType) throws TAException {
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		StringBuilder factorBuild = new StringBuilder();
		// A null parameter array is logged and rejected.
		if (parameter == null) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter \"parameter\" <null> Invalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter \"parameter\" <null> Invalid.");
		}

		// Elements are joined with no separator, so {AB,CD} becomes ABCD, and a null element
		// appends the text null.
		for (String s : parameter) {
			factorBuild.append(s);
		}
		// Only the first character of algFlag is used; an empty string throws
		// StringIndexOutOfBoundsException.
		return hardLib.disperGenKey_KD(265, srcKey, tarKeyType, algFlag.charAt(0), deriveFlag, iv,
				factorBuild.toString(), 0, "");
	}

	/**
	 * 生成指定类型的对称密钥 由密钥成分合成密钥
	 *
	 * @param algFlag
	 *            char 加密算法标识
	 *
	 * @param keyTypeFlag
	 *            int 密钥类型
	 * @param comps
	 *            密钥成分
	 * @return {密钥密文，KCV}
	 * @throws TAException
	 *             TT的错误提示信息信息
	 */
	private String[] genSymmetricKey(char algFlag, int keyTypeFlag, String[] comps) throws TAException {
		// Relies on the static hardLib and log set by an earlier static call; otherwise it throws
		// the uninitialized error.
		if (hardLib == null || log == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}

		return hardLib.AM_SessionKey(keyTypeFlag, algFlag, comps);
	}

	public static String[] genSymmetricKey(HSMConnectionPool hsm, String algFlag) throws TAException {
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		// Key type 00A parsed as hex gives 10; only the first character of algFlag is used.
		return hardLib.A0_GenWorkKey(Integer.parseInt("00A", 16),
				algFlag.charAt(0), 0, "");
	}

}
