/*
 * Lazily creates one shared connection holder per JVM around a HardLib instance and a Logger, both
 * built from the first configuration path given. It also reads keyversion from the PrivacyPro
 * section, defaulting to 0. uploadKeyVersion can later reread that value from the same or a new
 * path.
 */
package cn.torbenia.hsmApi.generalCloud;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import javax.naming.ConfigurationException;

/**
 * 通用加密接口调用连接
 *
 */
public class HSMConnectionPool {
	/**
	 * 单实例
	 */
	protected static HSMConnectionPool generalInstance = null;
	protected Logger log = null;
	private HardLib hardLib = null;
	private String config = null;
	int keyVersion;
	static boolean SupportI3I4;

	/**
	 * 获取单实例
	 * @param conf 加密机连接配置文件
	 * @return 通用加密接口的连接对象
	 * @throws TAException 
	 */
	public synchronized static HSMConnectionPool getInstance(String conf) throws TAException {
		// Synchronized creation; after the first call the conf argument is ignored and the first
		// instance is returned.
		if (generalInstance == null) {
			generalInstance = new HSMConnectionPool(conf);
		}
		return generalInstance;
	}

	private HSMConnectionPool(String conf) throws TAException {
		// HardLib is obtained before the configuration is read; a ConfigurationException is
		// wrapped in TAException.
		hardLib = HardLib.getInstance(conf);
		try {
			Configuration load = Configuration.getInstance(conf, false);
			log = Logger.getInstance(load);
			keyVersion = load.getValueInt("PrivacyPro", "keyversion", 0);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for getting config 'keyVersion'.");
		}
		this.config = conf;
	}

	/**
	 * <p>
	 * Description: 获取加密机的基本信息
	 * </p>
	 *
	 * @return 加密机的基本信息
	 * @throws TAException 
	 */
	public String getHSMinfo() throws TAException {

		return hardLib.getDeviceInfo();
	}

	protected HardLib getHardLib() {
		return hardLib;
	}

	protected Logger getLogger() {
		return log;
	}

	/**
	 * A null path reuses the stored one; a new path is stored only after its value loads
	 * successfully.
	 */
	protected int uploadKeyVersion(String config) throws TAException {
		if (config == null) {
			config = this.config;
		}
		try {
			Configuration load = Configuration.getInstance(config, false);
			keyVersion = load.getValueInt("PrivacyPro", "keyversion", 0);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for getting config 'keyVersion'.");
		}
		this.config = config;
		return keyVersion;
	}
}
