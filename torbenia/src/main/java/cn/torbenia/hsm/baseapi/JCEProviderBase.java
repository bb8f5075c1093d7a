/*
 * Abstract base for device drivers that do key management, symmetric and asymmetric cryptography,
 * hashing and file storage on the HSM. getBaseapi loads the driver once: it reads the
 * configuration file beside the code location, picks the driver class from the hsmModel value,
 * initializes it with a password and publishes it in the static baseapi field. The key and stream
 * classes call through baseapi, so getBaseapi must run before they are used. The password comes
 * from the argument, or from an environment variable when the argument is null.
 */
package cn.torbenia.hsm.baseapi;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.keys.KeyGenerationParameters;
import cn.torbenia.hsm.keys.TaSecretKey;
import cn.torbenia.hsm.provider.VERSION;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.naming.ConfigurationException;

public abstract class JCEProviderBase {

	public static final String cipherKeyFormat = "CIPHERbyLMK";
	public static final String storeKeyFormat = "STORE";
	public static final String pubkeyFormat = "X.509";

	protected String driverModel;

	public static Logger log = null;

	/**
	 * Fully qualified driver class name patterns; %s is replaced with the hsmModel value from the
	 * configuration.
	 */
	private static final String ENGINEPACKAGE = "cn.torbenia.%s.devices.JCEProviderBase";
	private static final String UTILPACKAGE = "cn.torbenia.%s.devices.JCEProvideUtil";
	private static String cfgName = "tassjce.ini";
	private static String cfgPath = null;
	protected static Configuration conf;
	/**
	 * Set only by getBaseapi once a driver has initialized, and null until then, so callers that
	 * reach it earlier get a NullPointerException.
	 */
	public static JCEProviderBase baseapi = null;
	private static final String pwdEnvName = "HsmTrustPwd";

	/**
	 * Does nothing once baseapi is set, so a password passed on a later call is ignored. Every
	 * failure is rethrown as RuntimeException.
	 */
	public static void getBaseapi(String password) {

		if (baseapi == null) {
			URL url = (JCEProviderBase.class.getProtectionDomain()
					.getCodeSource().getLocation());
			String path = url.getPath();
			// Drops the last path segment so the file is looked up in the directory holding the
			// jar or class tree. For example, /opt/app/lib/x.jar gives /opt/app/lib/tassjce.ini,
			// and /opt/app/classes/ gives /opt/app/classes/tassjce.ini.
			path = path.substring(0, path.lastIndexOf('/'));
			cfgPath = path.concat("/").concat(cfgName);
			String pwd = null;
			if (password != null) {
				pwd = password;
			}
			else {
				pwd = System.getenv(pwdEnvName);
			}
			String hsmModel = null;
			try {
				// Decodes percent escapes from the URL path, such as %20 for a space in a
				// directory name.
				cfgPath = URLDecoder.decode(cfgPath, "UTF-8");
				conf = Configuration.getInstance(cfgPath);
				// The driver is chosen from the HOST1 section of the configuration.
				hsmModel = conf.getValue("HOST1", "hsmModel");
				// For example, hsmModel "abc" loads cn.torbenia.abc.devices.JCEProviderBase, which
				// needs an accessible no-argument constructor. baseapi is assigned only after
				// initialize succeeds, so if initialize throws, the next call loads again.
				JCEProviderBase engine = (JCEProviderBase) Class.forName(
						String.format(ENGINEPACKAGE, hsmModel)).newInstance();
				
				// The two-argument initialize is used only when a password was found.
				if (pwd != null)
					engine.initialize(conf, pwd);
				else 
					engine.initialize(conf);
				baseapi = engine;
				conf.finalize();
				Logger.appendProperties(VERSION.VALUE);
				
				Forms.printInfo("Load Baseapi done");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Create Instance Failed ", e);
			} catch (ConfigurationException e) {
				throw new RuntimeException("Create Instance configuration Failed by in paht <" + cfgPath + ">", e);
			} catch (TAException e) {
				// Only the message is kept, so the TAException and its error code do not reach the
				// caller.
				throw new RuntimeException(e.getMessage());
			} catch (Exception e) {
				throw new RuntimeException("Create Instance<" + String.format(ENGINEPACKAGE, hsmModel) + "> Failed", e);
			} 
		}
	}

	public abstract void initialize(Configuration conf, String password)
			throws TAException;

	public abstract void initialize(Configuration conf) throws TAException;

	public abstract void setLogInstance();

	protected abstract void setDriverModel();

	public abstract TaSecretKey generateSymmKey(KeyGenerationParameters params)
			throws TAException;

	public abstract TaSecretKey loadSymmKey(String algName, byte[] keyctx)
			throws TAException;

	public abstract byte[] unloadSymmKey(TaSecretKey key) throws TAException;

	public abstract boolean checkSymmKey(TaSecretKey key) throws TAException;

	public abstract KeyPair generateAsymmKeyPair(String algGroup,
			int keybits, int storeIndex, Object params) throws TAException;

	public abstract PublicKey getAsymmPublicKey(String algName, int storeIndex)
			throws TAException;

	public abstract PrivateKey getAsymmPrivateKey(String algName, int storeIndex)
			throws TAException;

	public abstract TaSecretKey getSymmKey(String algName, int storeIndex)
			throws TAException;

	public abstract String[] getSymmPadList();

	public abstract int getAsymmPubKeyStrength(String algName, Object keyCtx)
			throws TAException;

	public abstract int getAsymmPriKeyStrength(String algName, Object keyCtx)
			throws TAException;

	public abstract String checkSymmPadmod(String padmod);

	public abstract String checkSymmgMode(String modeName);

	/**
	 * Block size in bytes. Names must match exactly in uppercase, DESede in any case, and any other
	 * name gives 0. A null name throws NullPointerException.
	 */
	public static int getSymmBlocksize(String algName) {

		int ret = 0;

		if (algName.equals("SM4")) {
			ret = 16;
		} else if (algName.equals("SM1")) {
			ret = 16;
		} else if (algName.equals("AES")) {
			ret = 16;
		} else if (algName.equals("DES") || algName.equalsIgnoreCase("DESEDE")) {
			ret = 8;
		}

		return ret;
	}

	public abstract int getSymmAlgTag(String algName, int keybits);

	public abstract String getSymmAlgName(int tag);

	public abstract int getAsymmAlgTag(String algName);

	public abstract String getAsymmAlgName(int tag);

	public abstract byte[] symmEncrypt(TaSecretKey keyctx, String modeName,
			String padMode, byte[] data, byte[] iv) throws TAException;

	public abstract byte[] symmDecrypt(TaSecretKey keyctx, String modeName,
			String padMode, byte[] data, byte[] iv) throws TAException;

	public abstract byte[] symmMac(TaSecretKey keyctx, String modeName,
			String padMode, byte[] data, byte[] iv) throws TAException;

	public abstract byte[] hashInit(byte[] userId, byte[] publicKey)
			throws TAException;

	public abstract byte[] hashInit(String algName) throws TAException;

	public abstract byte[] hashUpdate(byte[] context, byte[] data)
			throws TAException;

	public abstract byte[] hashFinal(byte[] context) throws TAException;

	public abstract byte[] asymmSignature(PrivateKey key, byte[] data)
			throws TAException;

	public abstract boolean asymmSignVerify(PublicKey key, byte[] data,
			byte[] signature) throws TAException;

	public abstract boolean fileCreate(String name, String pwd)
			throws TAException;

	public abstract byte[] fileRead(String name, String pwd) throws TAException;

	public abstract int fileWrite(String name, String pwd, byte[] data)
			throws TAException;

	public abstract ArrayList<String> enumFiles() throws TAException;

	public abstract boolean setFilePassword(String name, String oldPwd,
			String newPwd) throws TAException;
}
