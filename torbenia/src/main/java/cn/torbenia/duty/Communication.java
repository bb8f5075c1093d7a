/*
 * Builds a pool of device drivers from the numbered configuration sections HOST1, HOST2 and so on
 * whose hsmModel equals the requested model, and spreads requests over the healthy ones.
 * loadHSMinfo, or loadSignServiceinfoBBB for HTTP and HTTPS sign services, creates each driver by
 * reflection through initHsm, reads its timeouts, heartbeat flag, framing and optional TLS key
 * store, then initializes it; the constructors and updateConfigure keep the result in hsms.
 * buffSwap, Execute and openSession ask getDeviceNo for an index, which depends on the shared next
 * counter and the GLOBAL workType, while bufferSwapAll and bufferSwap2All visit every device in
 * order. keyManagers and trustManagers are static, so the last key store loaded by any instance is
 * what later drivers and the JVM-wide HTTPS defaults receive.
 */
package cn.torbenia.duty;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Communication {
	/**
	 * Prefix for the driver class name: initHsm appends the configured model to it and loads that
	 * class by reflection.
	 */
	private static final String ENGINEPACKAGE = "cn.torbenia.duty.drivers.";
	private static final String cfgDomainGlobal = "GLOBAL";
	private static final String cfgItemGWorkType = "workType";
	/**
	 * workType values read from GLOBAL/workType; any value other than 1 takes the balanced branch
	 * of getDeviceNo's switch.
	 */
	private static final int WorkTypeBalanced = 0;
	private static final int WorkTypeStandby = 1;
	/**
	 * Section name stem; the device index is appended, giving HOST1, HOST2 and so on.
	 */
	private static final String cfgDomain = "HOST";
	private static final String cfgItemHsmModel = "hsmModel";
	private static final String cfgItemHost = "host";
	private static final String cfgItemPort = "port";
	private static final String cfgItemTimeOut = "timeout";
	private static final String cfgItemConnTimeOut = "connTimeout";
	private static final String cfgItemReadTimeOut = "readTimeout";

	private static final String cfgItemLinkNum = "linkNum";
	private static final String cfgItemMsgHead = "msgHead";
	private static final String cfgItemMsgHeadLen = "msgHeadLength";
	private static final String cfgItemMsgTail = "msgTail";
	private static final String cfgItemMsgTailLen = "msgTailLength";
	private static final String cfgItemEncodeType = "encodeType";
	private static final String cfgItemUrlPath= "UrlPath";
	private static final String cfgItemSockProtocol = "socketProtocol";
	/**
	 * Used both as the configuration section that holds keystorefile and as the protocol name
	 * passed to SSLContext.getInstance.
	 */
	private static final String tlsProtocol = "TLS";
	private static final String cfgItemCipherSuites = "cipherSuites";
	private static final String clientKeyStoreFile = "keystorefile";

	private static final String DefaultSockProtocol = "TCP";
	/**
	 * Static, so shared by every instance; reassigned on each key store load and handed to every
	 * later driver initialization.
	 */
	private static KeyManager [] keyManagers = null;
	private static TrustManager [] trustManagers = null;

	/**
	 * Driver pool in configuration order; indexes into it are what getDeviceNo returns and what
	 * Session.hsmNO stores.
	 */
	private HsmDriver[] hsms;
	private Configuration conf;
	private Logger log;
	/**
	 * Index where getDeviceNo starts its next search; updated only in balanced mode.
	 */
	private Integer next = 0;
	private int workType = WorkTypeBalanced;
	private KeyStore keyStore;
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;
    /**
     * Stream for the key store file; closed after a successful load.
     */
    private FileInputStream jks = null;

	/**
	 * Timeout values are upper-cased before matching, so "500ms" is tested as "500MS"; msPattern
	 * is tried before sPattern.
	 */
	private static final String msPattern = "^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$";
	private static final String sPattern = "^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$";
	/**
	 * A bare number such as "6" is read as seconds by the parsing code below.
	 */
	private static final String nPattern = "^(\\s)?[0-9]+(\\s+)?$";
	private static final String cfgItemHeartBeat = "ifHeart";
	private static final String DefaultHeartBeat ="yes";
	/**
	 * Seconds buffSwap keeps retrying devices after the first failure before giving up.
	 */
	private static final int TIMEOUT = 6;

	/**
	 * Scans HOST1, HOST2 and so on, builds and initializes a driver for each section whose
	 * hsmModel equals model, and returns them only if at least one initialized. A null pwd means
	 * no key store; a non-null pwd creates the key store and manager factories up front so the TLS
	 * branch can load into them. Configuration errors in heartbeat or TLS settings abort the whole
	 * load with TAException.
	 */
	public ArrayList<HsmDriver> loadHSMinfo(String model, String pwd) throws TAException, ConfigurationException {
	    String host = null;
	    int ntimeout = 6000; // default timeout is 6000 ms (6s)
	    int nreadtimeout=6000;
	    String ifHeart=null;
	    String socketProtocol =null;
	    // pwd becomes the literal "", which the reference comparisons with "" further down rely on
	    // to tell the no-password case apart.
	    if(pwd == null){
	    	pwd = "";
	    }
	    else {
	    	// Created once per call and reused by every TLSv1.2 section below; when pwd is null
	    	// they are not created here.
	    	try {
				keyStore =KeyStore.getInstance("JKS","SUN");
		        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm() ,"SunJSSE");
		        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm() ,"SunJSSE");
		    } catch (KeyStoreException e) {
		    	log.error("When keyStore.getInstance Faild.",new Object[] {"JKS"});
		    	throw new TAException("When keyStore.getInstance Faild.","JKS");
		    } catch (NoSuchProviderException e) {
		    	log.error("When keyStore.getInstance  Provider Faild.",new Object[] {"SUN"});
		    	throw new TAException("When keyStore.getInstance Provider Faild.","SUN");
		    } catch (NoSuchAlgorithmException e) {
		    	log.error("When ManagerFactory.getInstance  DefaultAlgorithm Faild." ,new Object[] {KeyManagerFactory.getDefaultAlgorithm()});
		    	throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.",KeyManagerFactory.getDefaultAlgorithm());
		    }
	    }

        HsmDriver hsm;
        ArrayList<HsmDriver> hsmArray = new ArrayList<HsmDriver>();
        int nPort = 8018;
        int nlinkNum = 10;
        int nFailed=0;
        String hsmCipherSuites = null;
        // Defaults to balanced when the GLOBAL section has no workType.
        workType = conf.getValueInt(cfgDomainGlobal, cfgItemGWorkType, WorkTypeBalanced);
        // No upper bound: the loop ends at the first section with no hsmModel, so with HOST1,
        // HOST2 and HOST4 defined, HOST4 is never read.
        for(int i = 1;;i++) {
        	String hsmModel;
        	try {
				hsmModel = conf.getValue(cfgDomain + i, cfgItemHsmModel);
	        } catch (ConfigurationException e) {
	        	log.warn("HOST[%d] Get configuration [hsmModel] Failed.", i);
        		log.error("HOST[%d] Get configuration [hsmModel] Failed.", i);
	            break;
	        }
	        // A missing section returns null here and ends the scan normally.
	        if (null == hsmModel) {
	            break;
	        }

	        // Sections for other models are skipped while the scan goes on.
	        if (hsmModel.equals(model)) {
				try {
					// The driver's hsmNO holds the section number, not its later index in hsms.
					hsm = initHsm(hsmModel);
					hsm.hsmNO = i;
				} catch (TAException e) {
					log.error(e.getMessage());
					// A driver class that cannot be created stops the scan, so later sections are
					// not loaded either.
					break;
				}

				try {
					host = conf.getValue(cfgDomain + i, cfgItemHost);
				} catch (ConfigurationException ex) {
					log.error("Get configuration [host] Failed.");
					break;
				}

				// Port defaults to 8018 when the section has none.
				nPort = conf.getValueInt(cfgDomain + i, cfgItemPort,8018);
				// ntimeout and nreadtimeout are declared outside the loop, so when the timeout
				// lookups here throw ConfigurationException, a section keeps the values left by
				// the previous matched section, or 6000 ms for the first.
				try{
					//default connTimeout = readTimeout =timeout;
					String slengthUnit = conf.getValue(cfgDomain + i, cfgItemTimeOut);
					 slengthUnit = slengthUnit.toUpperCase();

					if (Pattern.matches(msPattern, slengthUnit)) {
						
						// "500MS" gives 500 ms; the division by 1 leaves it unchanged. Both
						// connect and read timeouts take the value.
						ntimeout = Integer.parseInt(slengthUnit.substring(0,slengthUnit.indexOf("MS")))/1; // 如果是*ms读取的是，*/1毫秒的
						nreadtimeout=ntimeout;
					} else if (Pattern.matches(sPattern, slengthUnit)) {
						
						// "6S" gives 6 * 1000 = 6000 ms for both timeouts.
						ntimeout =Integer.parseInt(slengthUnit.substring(0, slengthUnit.indexOf("S")))*1000;// 如果是*s,读取的是*1000毫秒的
						nreadtimeout=ntimeout;
					} else if (Pattern.matches(nPattern, slengthUnit)) {
						// "6" is treated as seconds: 6000 ms.
						ntimeout =Integer.parseInt(slengthUnit)*1000;
						nreadtimeout=ntimeout;
					}
				} catch (ConfigurationException ex) {
				}
				
				// connTimeout, when present, overrides only the connect timeout set from timeout
				// above, with the same unit rules.
				try {
					String slengthUnit = conf.getValue(cfgDomain + i, cfgItemConnTimeOut);
					slengthUnit = slengthUnit.toUpperCase();
					if (Pattern.matches(msPattern, slengthUnit)) {
						ntimeout = Integer.parseInt(slengthUnit.substring(0,slengthUnit.indexOf("MS"))); // 如果是*ms读取的是，*毫秒的
					} else if (Pattern.matches(sPattern, slengthUnit)) {
						ntimeout =Integer.parseInt(slengthUnit.substring(0, slengthUnit.indexOf("S")))*1000;// 如果是*s,读取的是*1000毫秒的
					} else if (Pattern.matches(nPattern, slengthUnit)) {
						ntimeout = Integer.parseInt(slengthUnit) * 1000;
					}
				} catch (ConfigurationException ex) {
				}
				
				// readTimeout, when present, overrides only the read timeout.
				try {
					String slengthUnit = conf.getValue(cfgDomain + i, cfgItemReadTimeOut);
					slengthUnit = slengthUnit.toUpperCase();
					if (Pattern.matches(msPattern, slengthUnit)) {
						nreadtimeout = Integer.parseInt(slengthUnit.substring(0,slengthUnit.indexOf("MS"))); // 如果是*ms读取的是，*毫秒的
					} else if (Pattern.matches(sPattern, slengthUnit)) {
						nreadtimeout =Integer.parseInt(slengthUnit.substring(0, slengthUnit.indexOf("S")))*1000;// 如果是*s,读取的是*1000毫秒的
					} else if (Pattern.matches(nPattern, slengthUnit)) {
						nreadtimeout = Integer.parseInt(slengthUnit) * 1000;
					}
				} catch (ConfigurationException ex) {
				}
				// Connection count defaults to 10.
				nlinkNum = conf.getValueInt(cfgDomain + i, cfgItemLinkNum, 10);

				// Protocol defaults to "TCP" both through the lookup default and when the lookup
				// still yields null.
				socketProtocol = conf.getValue(cfgDomain + i, cfgItemSockProtocol, DefaultSockProtocol);
				if(socketProtocol==null){
					socketProtocol = DefaultSockProtocol;
				}

				// An absent or empty ifHeart becomes "yes"; any value other than yes or no, case
				// ignored, aborts the whole load.
				ifHeart=conf.getValue(cfgDomain + i,cfgItemHeartBeat,DefaultHeartBeat);
				if (ifHeart==null||ifHeart.equals("")) {
					ifHeart=DefaultHeartBeat;
				}
				if (!ifHeart.equalsIgnoreCase("yes") && !ifHeart.equalsIgnoreCase("no")) {
		        	log.error(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
		            throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
				}
				
				// Matches "TLSv1.2" exactly, case included, and only when a password was supplied;
				// the same pwd unlocks the store and its keys, and the trust managers are built
				// from that same store.
				if (socketProtocol.equals("TLSv1.2") && pwd != "") {
					// The key store path comes from the shared TLS section, not from the HOST
					// section, so all TLS devices use one file.
					String clientKeyStore = conf.getValue(tlsProtocol, clientKeyStoreFile);
					if(clientKeyStore == null){
						log.error("TLS communication keyStoreFile can'not be null", clientKeyStore);
						throw new TAException("TLS communication keyStoreFile can'not be null", clientKeyStore);
					}else{
			    		try {
							jks = new FileInputStream(clientKeyStore);
							keyStore.load(jks, pwd.toCharArray());
							kmf.init(keyStore, pwd.toCharArray());
						    tmf.init(keyStore);
						    // Overwrites the static managers, which then go to this and every
						    // later driver initialization.
						    keyManagers = kmf.getKeyManagers();
						    trustManagers = tmf.getTrustManagers();
						    jks.close();
					    }catch (FileNotFoundException e) {
							 log.error("load KeyStoreFile Faild.<%s>",new Object[] {clientKeyStore});
							 throw new TAException("load KeyStoreFile Faild.<%s>",clientKeyStore);
						} catch (KeyStoreException e) {
							 log.error("Key/Trust ManagerFactory.init Faild.<%s>",e);
							 throw new TAException("Key/Trust ManagerFactory.init Faild.<%s>",e);
						} catch (CertificateException e) {
							log.error("keyStore.load Faild.<%s>",e);
							throw new TAException("keyStore.load Faild.<%s>",e);
						}catch (UnrecoverableKeyException e) {
							log.error("KeyManagerFactory.init Faild.<%s>",e);
							throw new TAException("KeyManagerFactory.init Faild.<%s>",e);
						}catch (IOException e) {
							log.error("FileInputStream reader Faild.<%s>",e);
							throw new TAException("FileInputStream reader Faild.<%s>",e);
						}catch (NoSuchAlgorithmException e) {
							log.error("When TLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.<%s>",e);
							throw new TAException("When TLSsocket at KeyStore.load() KeyManagerFactory.init() Faild.<%s>",e);
						} 
				    }
				}else if(socketProtocol.equals("TLSv1.2") && pwd == ""){
					// TLSv1.2 without a password passes null managers to the driver.
					keyManagers = null;
					trustManagers = null; // the JDK's default trust store checks the device
				}
					// Cipher suites default to null when the section lists none.
					hsmCipherSuites = conf.getValue(cfgDomain + i, cfgItemCipherSuites, null);
					
					// msgHead is tried first; only when that lookup throws ConfigurationException
					// is msgHeadLength used, defaulting to 0.
					try {
						hsm.setMsgHead(conf.getValue(cfgDomain + i, cfgItemMsgHead));
					} catch (ConfigurationException ex) {
						int len = conf.getValueInt(cfgDomain + i, cfgItemMsgHeadLen, 0);
						
						try {
							hsm.setMsgHead(len);
						} catch (TAException e) {
							log.error(e, "Connect with Device[%s:%d] Failed.",
									host, nPort);
							// A rejected head skips this section: the driver is neither added nor
							// counted as failed.
							continue;
						}
					} catch (TAException ex) {
						log.error(ex, "Connect with Device[%s:%d] Failed.",
								host, nPort);
						continue;
					}

					try {
						// Same fallback as the head: msgTail first, then msgTailLength with
						// default 0.
						hsm.setMsgTail(conf.getValue(cfgDomain + i, cfgItemMsgTail));
					} catch (ConfigurationException ex) {
						int len = conf.getValueInt(cfgDomain + i, cfgItemMsgTailLen, 0);
						
						try {
							hsm.setMsgTail(len);
						} catch (TAException e) {
							log.error(e, "Connect with Device[%s:%d] Failed.",
									host, nPort);
							continue;
						}
					} catch (TAException ex) {
						log.error(ex, "Connect with Device[%s:%d] Failed.",
								host, nPort);
						continue;
					}

					// Encoding type defaults to 0.
					int encode = conf.getValueInt(cfgDomain + i, cfgItemEncodeType, 0);
					hsm.setEncodeType(encode);

					try {
						// A driver that fails to initialize is still added to the pool; only
						// nFailed records the failure.
						hsm.initalize(host, nPort, socketProtocol,hsmCipherSuites,ntimeout,nreadtimeout,nlinkNum,keyManagers,trustManagers,ifHeart);
						log.info("loadHSMinfo of hsm.init :<%s>","host:"+host+"port:"+nPort+"socketProtocol:"+socketProtocol);
					} catch (TAException ex) {
						nFailed++;
					}
					hsmArray.add(hsm);
				} 
			}
        

        // Returns when at least one added driver initialized: 3 added with 2 failures gives 2 < 3
        // and returns, 3 failures or none added throws.
        if ((nFailed < hsmArray.size()) && !hsmArray.isEmpty()) {
			return hsmArray;
		} else {
			log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					"No Device can use.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					"No Device can use.");
		}
	}

	/**
	 * Loads the key store named in the TLS section and builds the key and trust managers.
	 */
	private void loadKeyStore(String storePasswd, String keyPasswd) throws TAException,ConfigurationException{
        // Relies on keyStore, kmf and tmf having been created first; in this class only
        // loadSignServiceinfoBBB does that, and only when its pwd is non-null.
        String clientKeyStore = null;
    	
		clientKeyStore = conf.getValue(tlsProtocol, clientKeyStoreFile);
		if (null == clientKeyStore) {
			log.error(ErrorCodes.FRMERR_CONFIG_INFO_NULL, "needs parameter '%s'.",clientKeyStoreFile);
			throw new TAException(ErrorCodes.FRMERR_CONFIG_INFO_NULL, "needs parameter '%s'.",clientKeyStoreFile);
		}
		try {
			jks = new FileInputStream(clientKeyStore);
			// Store and key passwords are separate here, though the only caller passes the same
			// value for both.
			keyStore.load(jks, storePasswd.toCharArray());
			jks.close();
			kmf.init(keyStore, keyPasswd.toCharArray());
	        tmf.init(keyStore);
	        
	        // Overwrites the static managers shared by all instances.
	        keyManagers = kmf.getKeyManagers();
	        trustManagers = tmf.getTrustManagers();
		} catch (FileNotFoundException e) {
			log.error(e,"Failed loading keyStore <%s>",clientKeyStore);
			throw new TAException(e,"Failed loading keyStore <%s>",clientKeyStore);
		} catch (NoSuchAlgorithmException e) {
			log.error(e,"Failed loading keyStore <%s>",clientKeyStore);
			throw new TAException(e,"Failed loading keyStore <%s>",clientKeyStore);
		} catch (CertificateException e) {
			log.error(e,"Failed loading keyStore <%s>",clientKeyStore);
			throw new TAException(e,"Failed loading keyStore <%s>",clientKeyStore);
		} catch (IOException e) {
			log.error(e,"Failed loading keyStore <%s>",clientKeyStore);
			throw new TAException(e,"Failed loading keyStore <%s>",clientKeyStore);
		} catch (KeyStoreException e) {
			log.error(e,"Failed loading keyStore <%s>",clientKeyStore);
			throw new TAException(e,"Failed loading keyStore <%s>",clientKeyStore);
		} catch (UnrecoverableKeyException e) {
			log.error(e,"Failed loading keyStore <%s>",clientKeyStore);
			throw new TAException(e,"Failed loading keyStore <%s>",clientKeyStore);
		}
	}
    
	//with https for Signservice
	public ArrayList<HsmDriver> loadSignServiceinfoBBB(String model, String pwd) throws TAException, ConfigurationException {
	    // Same section scan and settings as loadHSMinfo, but TLS applies to TLSv1.2 or HTTPS in
	    // any case, HTTP and HTTPS sections are set up as sign-service URLs, and any failure while
	    // setting up a device aborts the whole load instead of counting it.
	    String host = null;
	    int ntimeout = 6000; // default timeout is 6000 ms (6s)
	    int nreadtimeout=6000;
	    String ifHeart=null;
	    String socketProtocol =null;
	    if(pwd == null){
	    	pwd = "";
	    }
	    else {
	    	// Each factory gets its own try so the logged message names the one that failed.
	    	try {
				keyStore =KeyStore.getInstance("JKS","SUN");
			}  catch (KeyStoreException e) {
				log.error(e,"getInstance of JSK with Provider \"SUN\" failed .");
				throw new TAException(e,"getInstance of JSK with Provider \"SUN\" failed .");
			}catch (NoSuchProviderException e) {
				log.error(e,"getInstance of JSK with Provider \"SUN\" failed .");
				throw new TAException(e,"getInstance of JSK with Provider \"SUN\" failed .");
			}
	    	try {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm() ,"SunJSSE");
			} catch (NoSuchProviderException e) {
				log.error(e,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
			} catch (NoSuchAlgorithmException e) {
				log.error(e,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
			}
	    	try {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm() ,"SunJSSE");
			} catch (NoSuchProviderException e) {
				log.error(e,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
			} catch (NoSuchAlgorithmException e) {
				log.error(e,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
			}
	    }

        HsmDriver hsm;
        ArrayList<HsmDriver> hsmArray = new ArrayList<HsmDriver>();
        int nPort = 8018;
        int nlinkNum = 10;
        int nFailed=0;
        String hsmCipherSuites = null;
        // From here to the framing setup the steps match loadHSMinfo, including the timeout
        // carry-over between sections.
        workType = conf.getValueInt(cfgDomainGlobal, cfgItemGWorkType, WorkTypeBalanced);
        for(int i = 1;;i++) {
        	String hsmModel;
        	try {
				hsmModel = conf.getValue(cfgDomain + i, cfgItemHsmModel);
	        } catch (ConfigurationException e) {
	        	log.warn("HOST[%d] Get configuration [hsmModel] Failed.", i);
        		log.error("HOST[%d] Get configuration [hsmModel] Failed.", i);
	            break;
	        }
	        if (null == hsmModel) {
	            break;
	        }

	        if (hsmModel.equals(model)) {
				try {
					hsm = initHsm(hsmModel);
					hsm.hsmNO = i;
				} catch (TAException e) {
					log.error(e.getMessage());
					break;
				}

				try {
					host = conf.getValue(cfgDomain + i, cfgItemHost);
				} catch (ConfigurationException ex) {
					log.error("Get configuration [host] Failed.");
					break;
				}

				nPort = conf.getValueInt(cfgDomain + i, cfgItemPort,8018);
				try{
					//default connTimeout = readTimeout =timeout;
					String slengthUnit = conf.getValue(cfgDomain + i, cfgItemTimeOut);
					 slengthUnit = slengthUnit.toUpperCase();

					if (Pattern.matches(msPattern, slengthUnit)) {
						
						ntimeout = Integer.parseInt(slengthUnit.substring(0,slengthUnit.indexOf("MS")))/1; // 如果是*ms读取的是，*/1毫秒的
						nreadtimeout=ntimeout;
					} else if (Pattern.matches(sPattern, slengthUnit)) {
						
						ntimeout =Integer.parseInt(slengthUnit.substring(0, slengthUnit.indexOf("S")))*1000;// 如果是*s,读取的是*1000毫秒的
						nreadtimeout=ntimeout;
					} else if (Pattern.matches(nPattern, slengthUnit)) {
						ntimeout =Integer.parseInt(slengthUnit)*1000;
						nreadtimeout=ntimeout;
					}
				} catch (ConfigurationException ex) {
				}
				
				try {
					String slengthUnit = conf.getValue(cfgDomain + i, cfgItemConnTimeOut);
					slengthUnit = slengthUnit.toUpperCase();
					if (Pattern.matches(msPattern, slengthUnit)) {
						ntimeout = Integer.parseInt(slengthUnit.substring(0,slengthUnit.indexOf("MS"))); // 如果是*ms读取的是，*毫秒的
					} else if (Pattern.matches(sPattern, slengthUnit)) {
						ntimeout =Integer.parseInt(slengthUnit.substring(0, slengthUnit.indexOf("S")))*1000;// 如果是*s,读取的是*1000毫秒的
					} else if (Pattern.matches(nPattern, slengthUnit)) {
						ntimeout = Integer.parseInt(slengthUnit) * 1000;
					}
				} catch (ConfigurationException ex) {
				}
				
				try {
					String slengthUnit = conf.getValue(cfgDomain + i, cfgItemReadTimeOut);
					slengthUnit = slengthUnit.toUpperCase();
					if (Pattern.matches(msPattern, slengthUnit)) {
						nreadtimeout = Integer.parseInt(slengthUnit.substring(0,slengthUnit.indexOf("MS"))); // 如果是*ms读取的是，*毫秒的
					} else if (Pattern.matches(sPattern, slengthUnit)) {
						nreadtimeout =Integer.parseInt(slengthUnit.substring(0, slengthUnit.indexOf("S")))*1000;// 如果是*s,读取的是*1000毫秒的
					} else if (Pattern.matches(nPattern, slengthUnit)) {
						nreadtimeout = Integer.parseInt(slengthUnit) * 1000;
					}
				} catch (ConfigurationException ex) {
				}
				nlinkNum = conf.getValueInt(cfgDomain + i, cfgItemLinkNum, 10);

				socketProtocol = conf.getValue(cfgDomain + i, cfgItemSockProtocol, DefaultSockProtocol);
				if(socketProtocol==null){
					socketProtocol = DefaultSockProtocol;
				}

				ifHeart=conf.getValue(cfgDomain + i,cfgItemHeartBeat,DefaultHeartBeat);
				if (ifHeart==null||ifHeart.equals("")) {
					ifHeart=DefaultHeartBeat;
				}
				if (!ifHeart.equalsIgnoreCase("yes") && !ifHeart.equalsIgnoreCase("no")) {
		        	log.error(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
		            throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
				}
				
				// Case-insensitive, and HTTPS also loads the key store; pwd doubles as store and
				// key password.
				if ((socketProtocol.equalsIgnoreCase("TLSv1.2") || socketProtocol.equalsIgnoreCase("HTTPS")) && pwd != "") {
					loadKeyStore(pwd,pwd);
				}
					hsmCipherSuites = conf.getValue(cfgDomain + i, cfgItemCipherSuites, null);
					
					try {
						hsm.setMsgHead(conf.getValue(cfgDomain + i, cfgItemMsgHead));
					} catch (ConfigurationException ex) {
						int len = conf.getValueInt(cfgDomain + i, cfgItemMsgHeadLen, 0);
						
						try {
							hsm.setMsgHead(len);
						} catch (TAException e) {
							log.error(e, "Connect with Device[%s:%d] Failed.",
									host, nPort);
							continue;
						}
					} catch (TAException ex) {
						log.error(ex, "Connect with Device[%s:%d] Failed.",
								host, nPort);
						continue;
					}

					try {
						hsm.setMsgTail(conf.getValue(cfgDomain + i, cfgItemMsgTail));
					} catch (ConfigurationException ex) {
						int len = conf.getValueInt(cfgDomain + i, cfgItemMsgTailLen, 0);
						
						try {
							hsm.setMsgTail(len);
						} catch (TAException e) {
							log.error(e, "Connect with Device[%s:%d] Failed.",
									host, nPort);
							continue;
						}
					} catch (TAException ex) {
						log.error(ex, "Connect with Device[%s:%d] Failed.",
								host, nPort);
						continue;
					}

					int encode = conf.getValueInt(cfgDomain + i, cfgItemEncodeType, 0);
					hsm.setEncodeType(encode);

				try {
					// Tests the static field, so managers left by an earlier load on any instance
					// also trigger this setup.
					if(trustManagers != null){
						javax.net.ssl.HostnameVerifier hv = null;
						javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance(tlsProtocol);  
						//for 单项认证(服务器认证),KeyManager参数可以使用null
						sc.init(keyManagers, trustManagers, new java.security.SecureRandom());
						// Replaces the JVM-wide defaults, so every HttpsURLConnection without its
						// own factory or verifier is affected, not just this pool.
						javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
						hv =new MyHostnameVerifier();
						javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(hv);
					}
						
					// TCP devices get the same socket initialization as in loadHSMinfo.
					if(socketProtocol.equalsIgnoreCase("TCP")){
						hsm.initalize(host, nPort, socketProtocol,hsmCipherSuites,ntimeout,nreadtimeout,nlinkNum,keyManagers,trustManagers,ifHeart);
						log.info("loadHSMinfo of hsm.init :<%s>","host:"+host+"port:"+nPort+"socketProtocol:"+socketProtocol);
					}
					else if (socketProtocol.equalsIgnoreCase("http") || socketProtocol.equalsIgnoreCase("https")) {
						String urlPath = conf.getValue(cfgDomain + i, cfgItemUrlPath, "");
						String strUrl = String.format("%s://%s:%d/%s", socketProtocol.toLowerCase(), host, nPort, urlPath);
						URL url = new URL(strUrl);
						// Requests go out as POST with keep-alive and UTF-8, using the connect and
						// read timeouts parsed above.
						hsm.initSignService(url, "POST", "keep-alive", ntimeout, nreadtimeout,"UTF-8");
					}
					
				} catch (Exception e) {
					// The counter is raised just before the throw, so it never stays above 0 and
					// the check below reduces to a non-empty pool.
					nFailed++;
					log.error("create httpUrlConnection Faild.<%s>",new Object[] {e.getMessage()});
					throw new TAException("create httpUrlConnection Faild.<%s>",e.getMessage());
				}
					// Protocols other than TCP, HTTP or HTTPS reach neither branch above, and the
					// driver is still added.
					hsmArray.add(hsm);
				} 
			}
        

        if ((nFailed < hsmArray.size()) && !hsmArray.isEmpty()) {
			return hsmArray;
		} else {
			log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					"No Device can use.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					"No Device can use.");
		}
	}
	
	// Without a key store password
	public Communication(String model, Configuration c, Logger l) throws TAException, ConfigurationException {
		// conf and log must be set before loadHSMinfo, which reads and logs through them; a null
		// pwd means no key store is loaded.
		conf = c;
		log = l;

		ArrayList<HsmDriver> hsmList = loadHSMinfo(model,null);

		// The pool is never empty here, because loadHSMinfo throws rather than return an empty
		// list.
		hsms = new HsmDriver[hsmList.size()];
		hsmList.toArray(hsms);
	}

	// With a key store password for TLS
	public Communication(String model, Configuration c, Logger l,String pwd) throws TAException, ConfigurationException {
		// With a password, TLSv1.2 sections load the TLS key store using it.
		conf = c;
		log = l;

		ArrayList<HsmDriver> hsmList = loadHSMinfo(model,pwd);

		hsms = new HsmDriver[hsmList.size()];
		hsmList.toArray(hsms);
	}

    /**
     * 更新配置
     * @param model 设备类型
     * @param newConf 新配置
     * @param l Log
     * @exception TAException
     * @exception ConfigurationException
     */
	public synchronized void updateConfigure(String model, Configuration newConf,
			Logger l) throws TAException, ConfigurationException {
		// conf and log are replaced before loading, so if loadHSMinfo throws they stay new while
		// the old pool stays in use.
		conf = newConf;
		log = l;

		ArrayList<HsmDriver> hsmList = loadHSMinfo(model,null);

		// The old array is kept so its drivers can be released after the new pool is visible.
		HsmDriver[] old = this.hsms;
		synchronized (this.hsms) {
			this.hsms = new HsmDriver[hsmList.size()];
			hsmList.toArray(hsms);
		}
		
		// Old drivers are finalized only after the swap, so new calls already pick from the new
		// array.
		for (int i = 0; i < old.length; i++) {
			old[i].finalize();
			old[i] = null;
		}
	}

    /**
     * 更新配置
     * @param model 设备类型
     * @param newConf 新配置
     * @param l Log
     * @exception TAException
     * @exception ConfigurationException
     */
	public synchronized void updateConfigure(String model, Configuration newConf,
			Logger l,String pwd) throws TAException, ConfigurationException {
		// Same as the overload above, except the password lets TLSv1.2 sections load the key
		// store.
		conf = newConf;
		log = l;

		ArrayList<HsmDriver> hsmList = loadHSMinfo(model,pwd);

		HsmDriver[] old = this.hsms;
		synchronized (this.hsms) {
			this.hsms = new HsmDriver[hsmList.size()];
			hsmList.toArray(hsms);
		}
		
		for (int i = 0; i < old.length; i++) {
			old[i].finalize();
			old[i] = null;
		}
	}

	/**
	 * Releases every driver and the configuration, then Object's finalizer; anything it throws is
	 * ignored.
	 */
	public void finalize() {
		for (int i = 0; i < hsms.length; i++) {
			hsms[i].finalize();
		}
		conf.finalize();
		try {
			super.finalize();
		} catch (Throwable x) {
		
		}
	}

	/*
	 * Get SerialNumbers of DeviceList
	 */
	public String[] getDeviceSerial() {
		// One serial per driver in pool order, unhealthy drivers included.
		String[] sn = new String[hsms.length];
		for (int i = 0; i < sn.length; i++) {
			sn[i] = hsms[i].getSerial();
		}
		return sn;
	}

	/**
	 * Loads the class named by the prefix plus model and calls its no-argument constructor; a
	 * class that is not an HsmDriver fails the cast with ClassCastException, which is not caught
	 * here.
	 */
	public static HsmDriver initHsm(String model) throws TAException {
		try {
			return (HsmDriver)Class.forName(ENGINEPACKAGE + model).newInstance();
		} catch (InstantiationException ex) {
			throw new TAException(ex, ErrorCodes.FRMERR_FAILED, "Cannot Find DriverClass of Model["+model+"].");
		} catch (IllegalAccessException ex) {
			throw new TAException(ex, ErrorCodes.FRMERR_FAILED, "Cannot Find DriverClass of Model["+model+"].");
		} catch (ClassNotFoundException ex) {
			// An unknown model gets FRMERR_DEVMODEL_INVALID, while creation failures get
			// FRMERR_FAILED.
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID, "Cannot Find DriverClass of Model["+model+"].");
		}
	}

	public static String[] getModelList() {
		return null;
	}

	/* 
	 * 1)在所有设备健康的情况下,使用轮询策略，轮流使用所有的设备。
	 * 2)在所有设备不健康或者健康设备执行的次数相当的情况下,选择任意一台健康的设备。
	 * 3)在有设备不健康/或者不健康设备较多的情况下,尽量使用健康的设备。
	 * 4)当设备全部不健康时,返回-1.
	 **/

	/**
	 * poll
	 */
	private int getDeviceNo(){
		// Starts at next and walks the ring at most once for a healthy device; an empty pool makes
		// the modulo throw ArithmeticException.
		int k = this.next % hsms.length;
		
		for (int i = 0; i < hsms.length; i++) {
			if (hsms[k].isHealthy()) {
				// Locks the Integer object next refers to at this moment.
				synchronized (this.next) {
					switch (workType) {
					// In standby, next stays put, so each call returns the first healthy device
					// from the same start.
					case WorkTypeStandby:
						break;
					case WorkTypeBalanced:
					default:
						// Candidate is the device after k, then replaced by any healthy device
						// with fewer uses. useCnt [5,2,7], next 1: k=1, candidate 2; i=0: 7>5 so
						// 0; i=1: 5>2 so 1; i=2 no change; next call starts at 1 again.
						this.next = (k + 1) % hsms.length;
						for (i = 0; i < hsms.length; i++) {
							if ((hsms[this.next].useCnt.value() > hsms[i].useCnt.value()) && hsms[i].isHealthy()){
								this.next = i;
							}
						}
						break;
					}
					
				}
				// Reusing i in the inner loop does not matter because the method returns here.
				return k;
			}
			k = (k + 1) % hsms.length;
		}
		// -1 means no device reported healthy.
		return -1;
	}


	public byte[] buffSwap(byte[] sndbuffer) throws TAException {
		byte[] rcvbuffer = null;
		int k;

		// A null request returns null without touching any device.
		if (sndbuffer == null) {
			return null;
		}

		log.info("Message of send HSM %s", (Object) sndbuffer);

		Date d = null;

		// A null reply from the driver counts as a failure, just as a TAException does.
		k = getDeviceNo();

		if (k < 0) {
			log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
					String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
		}
		
		try {
			rcvbuffer = hsms[k].buffSwap(sndbuffer);
		} catch (TAException ex) {
			rcvbuffer = null;
			log.warn(ex, "Communicat with HSM<%d> Faild.", k);
		}
		
		// The timer starts after the first failure, so the first attempt is not counted.
		d = new Date();
		while (rcvbuffer == null) {
 			Date now = null;
			// Integer division: elapsed/1000 > 6 first holds at 7000 ms, so retries go on for
			// about 7 s with no pause between them.
			now = new Date();
			// Wait 6s if all device unusuable
			if (((now.getTime() - d.getTime()) / 1000) > TIMEOUT) {
				log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						"Timeout when select device.");
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						"Timeout when select device.");
			}

			// Each retry asks getDeviceNo again, so it may pick another device or the same one.
			k = getDeviceNo();

			if (k < 0) {
				log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
			}
			
			try {
				rcvbuffer = hsms[k].buffSwap(sndbuffer);
			} catch (TAException ex) {
				rcvbuffer = null;
				log.warn("Communicat with HSM<%d> Faild.", k);
			}
		}

		log.info("Message of return HSM %s", (Object) rcvbuffer);
		return rcvbuffer;
	}


	//Send SignService
	public String Execute(String sndbuffer) throws TAException {
		// Single attempt: unlike buffSwap there is no retry, a TAException from the driver
		// propagates, and a null reply becomes a TAException.
		String rcvbuffer=null;
		int k;

		if (sndbuffer == null) {
			return null;
		}
		log.info("Message of send SignService %s", sndbuffer);
		// Checked before getDeviceNo, whose modulo would throw on an empty pool.
		if(hsms==null||hsms.length==0) {
			log.error("loadSignServices Faild.");
			throw new TAException("loadSignServices Faild.");
		}	
			k = getDeviceNo();

			if (k < 0) {
				log.error(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
				throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,
						String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
			}
			rcvbuffer = hsms[k].Execute(sndbuffer);		
			if (rcvbuffer==null) {
				log.error("Execute With signService Faild");
				throw new TAException("Execute With signService Faild");
			}			

		return rcvbuffer;
	}

	/**
	 * 发送指令给所有可用的服务器
	 *
	 * @param sndBuffer 指令
	 * @return 返回结果数组
	 */
	public ArrayList<Ret> bufferSwapAll(byte[] sndBuffer)
	{
		// Returns one entry per device in pool order; unhealthy or failing devices get a null
		// entry, so indexes line up with hsms.
		if (sndBuffer == null) {
			return null;
		}

		ArrayList<Ret> result = new ArrayList<Ret>();
		byte[] rcvbuffer;

		for (int i = 0; i < hsms.length; i++) {
			rcvbuffer = null;
			if (hsms[i].isHealthy()) {
				try {
					rcvbuffer = hsms[i].buffSwap(sndBuffer);
					// A null reply is turned into a TAException so the catch below records it as
					// null.
					if (rcvbuffer == null) {
						log.error("message of hsmReturn is null");
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL,"message of hsmReturn is null");
					}
					
					Ret ret = new Ret();
					// Labels each reply with the device's host and port so callers can tell them
					// apart.
					ret.setName("host:" + hsms[i].host + " port:" + hsms[i].port);
					ret.setHsmReturn(rcvbuffer);
					result.add(ret);
				} catch (TAException ex) {
					result.add(null);
				}
			} else {
				result.add(null);
			}
		}
		return result;
	}

	/**
	 * 发送指令给所有可用的服务器
	 *
	 * @param sndBuffer 指令
	 * @return 返回结果数组
	 */
	public ArrayList<byte[]> bufferSwap2All(byte[] sndBuffer)
	{
		// Same per-device order as bufferSwapAll, but holds raw replies with no label.
		if (sndBuffer == null) {
			return null;
		}

		ArrayList<byte[]> result = new ArrayList<byte[]>();
		byte[] rcvbuffer;

		for (int i = 0; i < hsms.length; i++) {
			rcvbuffer = null;
			if (hsms[i].isHealthy()) {
				try {
					rcvbuffer = hsms[i].buffSwap(sndBuffer);
				} catch (TAException ex) {
					result.add(null);
					continue;
				}
				if (rcvbuffer == null) {
					result.add(null);
				} else {
					result.add(rcvbuffer);
				}
			} else {
				result.add(null);
			}
		}
		return result;
	}

	/**
	 * Opens a session on the device getDeviceNo picks and records the pool index in it; no device
	 * or a null session throws with FRMERR_DEVMODEL_INVALID.
	 */
	public Session openSession() throws TAException {
		Session session = null;
		int i = getDeviceNo();
		if (i >= 0) {
			log.info("Got DeviceNo=<%d>", i);
			session = hsms[i].openSession();
			if (session != null) {
				// Session.hsmNO holds the index into hsms, unlike the driver's hsmNO, which holds
				// the section number; closeSession depends on this.
				session.hsmNO = i;
				return session;
			}
		}
		log.error(ErrorCodes.FRMERR_DEVMODEL_INVALID,
				String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
		throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
				String.format("Length fo DeviceList <%d>, No Device Can Use.", hsms.length));
	}

	/**
	 * Returns the session to the driver at the index openSession stored, so it must have come from
	 * this pool.
	 */
	public void closeSession(Session session) {
		hsms[session.hsmNO].closeSession(session);
	}

	/**
	 * Inner class pairing a device label "host:<host> port:<port>" with that device's raw reply,
	 * as filled by bufferSwapAll.
	 */
	public class Ret {
		String name;
		byte[] hsmReturn;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public byte[] getHsmReturn() {
			return this.hsmReturn;
		}
		public void setHsmReturn(byte[] hsmReturn) {
			this.hsmReturn = hsmReturn;
		}
	}


	/**
	 * Set by loadSignServiceinfoBBB as the JVM-wide default HttpsURLConnection hostname verifier.
	 */
	class MyHostnameVerifier implements HostnameVerifier{
		 // Asked only for a host name that the certificate does not carry: refuses it.
		 public boolean verify(String hostname,SSLSession session) {  
			return false;
	    }
	
	}
	
}
