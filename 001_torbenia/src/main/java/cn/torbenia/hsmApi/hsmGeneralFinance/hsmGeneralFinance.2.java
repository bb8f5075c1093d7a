package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Validator;
import cn.torbenia.logger.Logger;

/**
 * Validates and normalises arguments, forwards them to the device library, and turns its
 * string-array replies into return values or TAExceptions.
 */
public class hsmGeneralFinance
{
	private HardLib hardLib;

	/**
	 * Read-only view of a stored symmetric key. The fields are set directly inside this class, and
	 * the PBOC methods read the algorithm flag to choose block and IV sizes.
	 */
	public class SymmKeyAttribute
	{
		int keyType;
		char keyAlg;
		String keyCV;
		String label;
		String updateTime;

		public int getKeyType() {
			return keyType;
		}

		public char getKeyAlgFlag() {
			return keyAlg;
		}

		public String getKeyCV() {
			return keyCV;
		}

		public String getKeyLabel() {
			return label;
		}

		public String getUpdateTime() {
			return updateTime;
		}
	}

	/**
	 * <p>
	 * Description: 通用金融运算接口，不限算法和模式的MAC生成
	 * </p>
	 * @param algType int MAC算法
	 * @param valueType int MAC长度
	 * @param srcKeyType String 源密钥类型
	 * @param srcKey Object 源密钥值/索引
	 * @param disperFactor String	分散因子，32H*n
	 * @param sessionType int 会话类型，0-5
	 * @param sessionFactor String 会话因子，会话类型为1、2、5时不能为空
	 * @param padFlag int 填充标志
	 * @param inData String 待做MAC的数据
	 * @param IV String
	 * @return String 计算结果的MAC值
	 * @throws TAException
	 * @see TAException
	 */
	public String  generalCalMAC( int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor, 
								  int sessionType,String sessionFactor, int padFlag, String inData, 
								  String IV
							    ) throws TAException
	{
		try {
				srcKeyType =  KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null dispersion factor becomes empty, which passes the multiple-of-32 check since 0 %
		// 32 == 0. A factor of 32 or 64 hex digits passes, while 48 is rejected.
		if ( disperFactor == null  ) {
			disperFactor = "";
		}
		if (disperFactor.length() % 32 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*32H ...");
		
		if (sessionType < 0 || sessionType > 5)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...<%d>", sessionType);
		// 会话类型1、2、5需要会话因子
		if ((sessionType == 1 || sessionType == 2 || sessionType == 5) && Validator.isNullOrEmpty(sessionFactor)) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "sessionFactory is error ... ");
		}	
		
		if (Validator.isNullOrEmpty(inData)) {  // 数据为空说明没有输入数据
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
		}
		
		// Only an odd IV length is rejected here; the device call receives the IV as given.
		if ( Validator.lengthof(IV) % 2 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "IV length is error ... ");

		String[] ret = null;
		try {
			// The normalised key type string is parsed as hexadecimal, so "0109" becomes 265.
			ret = hardLib.GenMAC_S0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, 
					sessionType, sessionFactor, padFlag, inData, IV);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		return ret[0];
	}

	/**
	 * <p>
	 * Description: 通用金融运算接口，不限算法和模式的MAC生成，数据为二进制
	 * </p>
	 * @param inData byte[] 待做MAC的数据
	 * @return byte[] 计算结果的MAC值
	 * @throws TAException
	 * @see TAException
	 */
	public byte[] generalCalMAC( int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor, 
			  					 int sessionType,String sessionFactor, int padFlag, byte[] inData, 
			  					 String IV
			    				) throws TAException
	{
		try {
				srcKeyType =  KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( disperFactor == null  ) {
			disperFactor = "";
		}
		if (disperFactor.length() % 32 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*32H ...");
		
		if (sessionType < 0 || sessionType > 5)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...<%d>", sessionType);

		// 会话类型1、2、5需要会话因子
		if ((sessionType == 1 || sessionType == 2 || sessionType == 5) && Validator.isNullOrEmpty(sessionFactor)) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "sessionFactory is error ... ");
		}
		
		// Only null is rejected here, so an empty byte array is passed on.
		if (inData == null) {  // 数据为空说明没有输入数据
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
		}
		
		if ( Validator.lengthof(IV) % 2 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "IV length is error ... ");

		String[] ret = null;
		try {
			ret = hardLib.GenMAC_S0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, 
					sessionType, sessionFactor, padFlag, inData, IV);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		// The device returns the MAC as hex, and this overload decodes it into bytes.
		return  Forms.hexStringToByte(ret[0]);
	}

/**
 * 
 * <p>
 * Description: 通用金融运算接口，不限算法和模式的MAC校验
 * </p>
 * @param algType int MAC算法
 * @param valueType int MAC长度，0-44
 * @param srcKeyType String 源密钥类型
 * @param srcKey Object 源密钥值/索引
 * @param disperFactor String	分散因子，32H*n
 * @param sessionType int 会话类型，0-5
 * @param sessionFactor String 会话因子，会话类型为1、2、5时不能为空
 * @param padFlag int 填充标志
 * @param inData String 待做MAC的数据，不超过3936H
 * @param IV String
 * @param desMac String 目标MAC
 * @return boolean 校验结果
 * @throws TAException
 * @see TAException
 */
public boolean  generalVerifyMAC( int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor, 
									int sessionType,String sessionFactor, int padFlag, String inData, 
									String IV, String desMac
									) throws TAException
{
	// The MAC length must lie in 0-44. It is checked before any other argument.
	if (valueType < 0 || valueType > 44)
		throw new TAException(ErrorCodes.FRMERR_PARAMETER, "the value of valueType <%d> is error", valueType);

	srcKeyType =  KeyUtil.getKeyType(srcKeyType);
	if ( disperFactor == null  ) {
		disperFactor = "";
	}
	if (inData == null ) {
		inData = ""; 
	}
	if (desMac == null ) {
		desMac = "";
	}
	
	if (disperFactor.length() % 32 != 0) 
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*32H ...");
	if (sessionType < 0 || sessionType > 5)
		throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...");
	// 会话类型1、2、5需要会话因子
	if ((sessionType == 1 || sessionType == 2 || sessionType == 5) && Validator.isNullOrEmpty(sessionFactor)) {
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "sessionFactory is error ... ");
	}	
	// inData is limited to 3936 characters after null has been turned into an empty string. Empty
	// data passes this check.
	if ( inData.length() > 3936 ) {
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "inData length can't >3936H ...");
	}
	if ( Validator.lengthof(IV) % 2 != 0 ) {
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "IV length is error ... ");
	}

	String[] ret = null;
	try {
		ret = hardLib.GenMAC_S0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, 
				sessionType, sessionFactor, padFlag, inData, IV);
	} catch (NumberFormatException e) {
		e.printStackTrace();
	}
	catch (Exception e) {
		// Device errors during verification are reported as FRMERR_CHECK, not with the plain
		// message used by generalCalMAC.
		throw new TAException(ErrorCodes.FRMERR_CHECK, e.getMessage());
	}
	// The comparison ignores case, so a MAC that differs only in hex letter case still verifies. A
	// null expected MAC has already become "" at this point.
	if ( desMac.equalsIgnoreCase(ret[0])) {
		return true;
	}

	return false;
}

    /**
     * 
     * <p>
     * Description: 校验ARQC并生成ARPC
     * </p>
     * @param MDKSrcKey Object MDK源密钥
     * @param serialNum String
     * @param ATC String 交易序列计数器
     * @param transactionData String 交易数据
     * @param ARQC String 授权请求密文
     * @param ARC String 授权响应代码
     * @return String[] 返回数据
     * @throws TAException
     */
    public String[] verifyCipherAndGenARPC(Object MDKSrcKey, String serialNum, String ATC, 
    							  		String transactionData, String ARQC, String ARC) throws TAException
    {
    		String[] ret = null;
    		try {
    			ret =  hardLib.checkCipherAndGenARPC_K6(1, MDKSrcKey, serialNum, ATC, transactionData, ";", ARQC, ARC);
    		}
    		catch (Exception e) {  
    			throw new TAException(ErrorCodes.FRMERR_CHECK, e.getMessage());
    		}
    		// The device reply starts with a code. When it is "01", the next two entries move down
    		// one place. Otherwise only the second entry moves into slot 0. The array keeps its
    		// length, so later slots still hold their old values.
    		if (ret[0].equals("01")) {
    			ret[0] = ret[1];
    			ret[1] = ret[2];
    		} else {
    			ret[0] = ret[1];
    		}
    		return ret;
    }
    
    /**
     * Two 16-hex-digit (8-byte) constants: all zeros serve as IV blocks and padding, all F as the
     * complement mask.
     */
    private static String str16H_0 = "0000000000000000";
    private static String str16H_F = "FFFFFFFFFFFFFFFF";
    
    /**
     * <p>
     * Description: 由序列号生成分散因子
     * </p>
     * @param serialNum String
     * @return String 分散因子
     */
    private String PBOC_MakeDisperFactor(String serialNum)
    {
    	String disperFactor = null;
    	
    	if ((serialNum == null) || (serialNum.length() == 0) || (!Forms.isHexadecimal(serialNum))) {
    		return null;
    	}
    	String str = str16H_0 + serialNum;
    	str = str.substring(str.length() - str16H_0.length(), str.length());
    	byte[] serial = Forms.hexStringToByte(str);
    	disperFactor = str;
    	try {
    		serial = Forms.XOR(serial, Forms.hexStringToByte(str16H_F));
    	} catch (TAException e) {
    		Logger.appendError(ErrorCodes.FRMERR_FAILED, "Failed makeDisperFactor with serialNum<%s>", serialNum);
    		return null;
    	}
    	disperFactor=disperFactor + Forms.byteToHexString(serial);
    	return disperFactor;
    }
    
    /**
     * <p>
     * Description: 由交易序列计数器生成会话因子
     * </p>
     * @param ATC String
     * @return String 会话因子
     */
	private String PBOC_MakeSessionFactor(String ATC)
	{
		String sessionFactor = null;
    	if ((ATC == null) || (ATC.length()!=4) || (!Forms.isHexadecimal(ATC))) {
    		return null;
    	}
    	byte[] atc = Forms.hexStringToByte(ATC);
    	byte[] factor = new byte[16];
    	factor[6] = atc[0];
    	factor[7] = atc[1];
    	factor[14] = (byte) (atc[0] ^ 0xFF);
    	factor[15] = (byte) (atc[1] ^ 0xFF);
    	
    	sessionFactor = Forms.byteToHexString(factor);
    	return sessionFactor;
	}
	
	/**
     * <p>
     * Description: 校验AC
     * </p>
     * @param ACKey Object
     * @param serialNum String
     * @param ATC String
     * @param transationData String
     * @param ARQC String
     * @return boolean
     * @throws Exception
     */
	public boolean PBOC_CheckAC(Object ACKey, String serialNum, String ATC, String transationData
								, String ARQC) throws Exception
	{
		char keyAlg = 0;
		int macMode = 1;
		int keyType = 0x0109;

		// An Integer key is a stored index whose algorithm and type are looked up. For a String
		// key, its first character is the algorithm flag and the type stays 0x0109.
		if (ACKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) ACKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (ACKey instanceof String) {
			keyAlg = ((String) ACKey).charAt(0);
		}
		
		String IV  = str16H_0;
		// Keys with algorithm flag 'X' or 'U' use MAC mode 3 with a 16-hex-digit IV. All other
		// flags, including the 0 left by a key that is neither Integer nor String, use mode 1 with
		// a 32-hex-digit IV.
		if (keyAlg == 'X' || keyAlg == 'U')
		{
			macMode = 3; 
		} else {
			IV += str16H_0;
		}

		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		// Session type 2 is one of the types that needs a session factor, so an ATC that yields no
		// factor falls back to type 0.
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}
		
		String[] rv = hardLib.GenMAC_S0(
				macMode, 8, keyType, ACKey, disperFactor,
				sessionType, sessionFactor, 1, transationData, IV);
		
		return ARQC.equalsIgnoreCase(rv[0]);
	}
	
	/**
     * <p>
     * Description: 生成ARPC
     * </p>
     * @param ACKey Object
     * @param serialNum String
     * @param ATC String
     * @param transationData String
     * @param ARQC String
     * @param ARC String
     * @return String AC校验失败时为null
     * @throws Exception
     */
	public String PBOC_GenerateARPC(Object ACKey, String serialNum, String ATC, String transationData
								, String ARQC, String ARC) throws Exception
	{
		// A failed AC check returns null before any ARPC is computed. Exceptions from the check
		// propagate unchanged.
		boolean check = this.PBOC_CheckAC(ACKey, serialNum, ATC, transationData, ARQC);
		if (!check) {
			return null;
		}
		
		char keyAlg = 0;
		int keyType = 0x0109;
		byte[] x = null;
		if (ACKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) ACKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (ACKey instanceof String) {
			keyAlg = ((String) ACKey).charAt(0);
		}
		// The response block is 8 bytes for 'X'/'U' keys and 16 bytes otherwise. ARQC must decode
		// to no more bytes than this, or the XOR loop below indexes past the end.
		if (keyAlg == 'X' || keyAlg == 'U')
		{
			x = new byte[8];
		} else {
			x = new byte[16];
		}

		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}

		// A valid 4-hex-digit ARC fills the first two bytes. Otherwise those bytes stay zero
		// before the ARQC is XORed over the block.
		if (ARC != null && ARC.length() == 4 && Forms.isHexadecimal(ARC)){
    		byte[] arc = Forms.hexStringToByte(ARC);
    		x[0] = arc[0];
    		x[1] = arc[1];
    	}
		byte[] arqc = Forms.hexStringToByte(ARQC);
		for (int i = 0; i < arqc.length; i++) {
			x[i] ^= arqc[i];
		}
		
		// The response block is encrypted with mode 5 and no IV, and the result is returned as
		// hex.
		byte[] arpc = hardLib.symmEncryptData(0, keyType, ACKey, disperFactor,
										sessionType, sessionFactor, 5, null, x);
		String sarpc = Forms.byteToHexString(arpc);
		
		return sarpc;
	}
	
	/**
     * <p>
     * Description: PBOC用UDK加密脚本data
     * </p>
     * @param UDKey Object
     * @param serialNum String
     * @param ATC String
     * @param sciptDataHex String
     * @return String
     * @throws TAException
     */
	public String PBOC_EncryptScript(Object UDKey, String serialNum, String ATC, String sciptDataHex) throws TAException
	{
		char keyAlg = 0;
		int keyType = 0x0109;
		
		if (UDKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) UDKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (UDKey instanceof String) {
			keyAlg = ((String) UDKey).charAt(0);
		}
		
		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}
		
		// Script encryption uses mode 0 with no IV, and the session factor rules are the same as
		// for the MAC methods.
		byte[] cipher = hardLib.symmEncryptData(0, keyType, UDKey, disperFactor,
				sessionType, sessionFactor, 0, null, Forms.hexStringToByte(sciptDataHex));

		String scipherHex = Forms.byteToHexString(cipher);
		
		return scipherHex;
	}
	
	/**
     * <p>
     * Description: PBOC计算脚本MAC
     * </p>
     * @param UDKey Object
     * @param serialNum String
     * @param ATC String
     * @param sciptDataHex String
     * @return String
     * @throws Exception
     */
	public String PBOC_CalScriptMac(Object UDKey, String serialNum, String ATC, String sciptDataHex) throws Exception 
	{
		char keyAlg = 0;
		int macMode = 1;
		int keyType = 0x0109;

		if (UDKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) UDKey);
			keyAlg = attr.getKeyAlgFlag();
		} else if (UDKey instanceof String) {
			keyAlg = ((String) UDKey).charAt(0);
		}
		
		// Same IV and mode choice as PBOC_CheckAC. Only the algorithm flag is read from a stored
		// key here.
		String IV  = str16H_0;
		if (keyAlg == 'X' || keyAlg == 'U')
		{
			macMode = 3; 
		} else {
			IV += str16H_0;
		}
		
		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}
		
		String[] rv = hardLib.GenMAC_S0(
				macMode, 8, keyType, UDKey, disperFactor,
				sessionType, sessionFactor, 1, sciptDataHex, IV);
		
		return rv[0];
	}
	
	
    /**
     * <p>
     * Description: 加密脚本
     * </p>
     * @param MDKSrcKey Object MDK源密钥
     * @param serialNum String
     * @param ATC String 交易序列计数器
     * @param data String 数据，不超过1968
     * @return String 加密后的data
     * @throws TAException
     */
    public String encryptScript( Object MDKSrcKey, String serialNum, String ATC, String data
    						   ) throws TAException
	{
    	if (serialNum == null) {
    		serialNum = "";
    	}
    	
    	if (ATC == null) {
    		ATC = "";
    	}
    	
    	// The length is checked before null is replaced, so the 1968 limit applies only to
    	// non-null data.
    	if ( Validator.lengthof(data) > 1968 ) {
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "data length can't > 1968...");

    	}
    	
    	if ( data == null ) {
    		data = "";
    	}

    	String[] ret =  hardLib.scriptEnc_K2(MDKSrcKey, serialNum, ATC, data);
    	return ret[0];
    }
    
    /**
     * <p>
     * Description: 计算脚本MAC
     * </p>
     * @param MDKSrcKey Object MDK源密钥
     * @param serialNum String
     * @param ATC String 交易序列计数器
     * @param data String 数据
     * @return String 计算出的脚本MAC
     * @throws TAException
     */
    public String calScriptMAC( Object MDKSrcKey, String serialNum, String ATC, String data
    						) throws TAException
	{
    	if (serialNum == null) {
    		serialNum = "";
    	}
    	
    	if (ATC == null) {
    		ATC = "";
    	}
    	
    	if ( data == null ) {
    		data = "";
    	}
    	
    	String[] ret =  hardLib.calScriptMAC_K4(MDKSrcKey, serialNum, ATC, data);
    	return ret[0];
    }
    
    
	/**
	 * 
	 * <p>
	 * Description: 校验ARQC
	 * </p>
	 * @param MDKSrcKey Object
	 * @param serialNum String
	 * @param ATC String
	 * @param transactionData String 交易数据
	 * @param ARQC String 16H
	 * @return boolean 校验结果
	 * @throws TAException
	 */
	public boolean verifyARQC(Object MDKSrcKey, String serialNum, String ATC
			, String transactionData, String ARQC) 
					throws TAException 
	{
		if (ARQC == null) {
			ARQC = "";
		}
		// ARQC must be exactly 16 hex digits. Null is turned into "" so it fails with a length
		// error.
		if (ARQC.length()!=16) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"ARQC length is error,it must be 16H");
		}
		try {
			// Mode 0 and ";" as the separator are fixed for this check, and every device error
			// becomes FRMERR_CHECK.
			boolean result = hardLib.checkARQC_K6(0, MDKSrcKey, serialNum, ATC, transactionData, ";", ARQC);
			return result;
		}catch (Exception e) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, e.getMessage());
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description: 生成ARPC
	 * </p>
	 * @param MDKSrcKey Object
	 * @param serialNum String
	 * @param ATC String
	 * @param ARQC String
	 * @param ARC String
	 * @return String 生成的ARPC
	 * @throws TAException
	 */
	public String genARPC(Object MDKSrcKey, String serialNum, String ATC
			, String ARQC, String ARC) 
					throws TAException 
	{
		String[] result;
		try {
			result =  hardLib.genARPC_K6(2, MDKSrcKey, serialNum, ATC, ARQC, ARC);
		} catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		// Only a "00" code counts as success, and the ARPC is taken from the second entry.
		if(!"00".equals(result[0])) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return error code = "+result[0]);
		}
		return result[1];
	}
	
	/**
	 * 
	 * <p>
	 * Description: 导出工作密钥
	 * </p>
	 * @param targetKeyType String 目的密钥类型
	 * @param zmkKey Object 导出密钥用的密钥
	 * @param targetKey Object 待导出的密钥
	 * @param targetKeyFlag char 
	 * @return String[] 
	 * @throws TAException
	 */
	public String[] exportWorkKey(String targetKeyType
			, Object zmkKey, Object targetKey, char targetKeyFlag) 
					throws TAException 
	{
		targetKeyType =  KeyUtil.getKeyType(targetKeyType);
		
		String[] result = hardLib.exportWorkKey_A8(Integer.parseInt(targetKeyType, 16), zmkKey, targetKey, targetKeyFlag);
		// A first entry of two characters or fewer is treated as an error code, not as key data.
		if(result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "return error code <%s>...", result[0]);
		}
		return result;
	} 
	

	/**
	 * 
	 * <p>
	 * Description: 导入工作密钥
	 * </p>
	 * @param importedKeyType String 待导入密钥类型
	 * @param zmkKey Object 解密导入密钥用的密钥
	 * @param importKeyCipherByZmk String 待导入密钥密文
	 * @param importedKeyAlgFlag char 待导入密钥对应算法
	 * @param storeKeyIndex int 导入密钥存储索引，0表示不存索引，1-2048表示密钥索引，超出范围按0处理
	 * @param storeKeyLabel String 导入密钥标签
	 * @return String[] 
	 * @throws TAException
	 */
	public String[] importWorkKey(String importedKeyType, Object zmkKey, String importKeyCipherByZmk 
			, char importedKeyAlgFlag, int storeKeyIndex, String storeKeyLabel) 
			throws TAException 
	{
		importedKeyType =  KeyUtil.getKeyType(importedKeyType);
		
		if (storeKeyLabel == null) {
			storeKeyLabel = "";
		}
		
		// Any index outside 0-2048 is treated as 0, so 3000 becomes 0 and the key is passed with
		// flag 'L' instead of 'K'.
		if (storeKeyIndex < 0 || storeKeyIndex > 2048) {
			storeKeyIndex = 0;
		}
		
		String storeFlag  = (storeKeyIndex == 0 ? "L" : "K");
		String[] result = hardLib.importWorkKey_A6(Integer.parseInt(importedKeyType, 16), zmkKey
				, importKeyCipherByZmk, importedKeyAlgFlag, storeFlag.charAt(0), storeKeyIndex, storeKeyLabel);
		if(result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return error code <%s>...", result[0]);
		}
		return result;
	}
	
	/**
     * 
     * <p>
     * Description: 加载打印格式
     * </p>
     * @param data String 打印格式数据
     * @return boolean 是否加载成功
     * @throws TAException
     * @see TAException
     */
    public boolean loadPrintFormat(String data) 
                    throws TAException
    {
    	String[] result = hardLib.loadPrintFormat_PA(data);
    	// Only reply code "00" counts as a successful load.
    	if("00".equals(result[0])) {
    		return true;
    	}
    	return false;
    }
			  
	/**
	 * 
	 * <p>
	 * Description: 打印密钥成分信息
	 * </p>
	 * @param keyType String
	 * @param keyAlgFlag char
	 * @param printFields String[]
	 * @return String[]
	 * @throws TAException
	 */
	public String[] printKeyElement(String keyType, char keyAlgFlag, String... printFields) 
			throws TAException
	{
		keyType =  KeyUtil.getKeyType(keyType);
		String[] result = null;
		try {
			result = hardLib.printKey_A2(Integer.parseInt(keyType, 16), keyAlgFlag, printFields);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, e.getMessage());
		}
		if(!"00".equals(result[0])) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return error code <%s>", result[0]);
		}
		// After a "00" code, the two payload entries are shifted to slots 0 and 1. Slot 2 keeps
		// its previous value.
		result[0] = result[1];
		result[1] = result[2];
		return result;
	}
	
	/**
     * 
     * <p>
     * Description: 分散密钥并返回该密钥
     * </p>
     * @param srcKeyType String 密钥类型
     * @param srcKey Object 父密钥/索引
     * @param subKeyType String 子密钥类型
     * @param subKeyAlgFlag char 子密钥算法标志
     * @param disperAlgType int 密钥分散算法，为5时使用IV
     * @param disperFactor String 分散因子
     * @param IV String
     * @param storeKeyIndex int 待存储密钥索引，0表示不存储
     * @param storeKeyLabel String 存储密钥标签
     * @return String[]
     * @throws TAException
     * @see TAException
     */
    public String[] diverAndGenNewKey(String srcKeyType, Object srcKey, String subKeyType, char subKeyAlgFlag,
                                int disperAlgType, String disperFactor, String IV, int storeKeyIndex, String storeKeyLabel
                                ) 
                    throws TAException
    {
    	srcKeyType =  KeyUtil.getKeyType(srcKeyType);
		subKeyType =  KeyUtil.getKeyType(subKeyType);
		// An index of 0 is passed to the device as -1; all other values pass unchanged.
		if(storeKeyIndex == 0) {
			storeKeyIndex = -1;
		}
    	// The IV is forwarded only for dispersion algorithm 5; every other algorithm receives an
    	// empty string.
    	String[] result = hardLib.disperGenKey_KD(Integer.parseInt(srcKeyType, 16), srcKey, Integer.parseInt(subKeyType, 16),
				subKeyAlgFlag, disperAlgType, disperAlgType == 5 ?
																							IV : "", disperFactor, storeKeyIndex, storeKeyLabel);
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error");
        }
		return result;
    }
    
    /**
     * 
     * <p>
     * Description: 生成CVV
     * </p>
     * @param CVK Object
     * @param mainAccount String 主账号
     * @param deadTime int
     * @param serviceCode int 服务代码
     * @return String 已生成的CVV
     * @throws TAException
     * @see TAException
     */
    public String genCVV(Object CVK, String mainAccount, int deadTime, int serviceCode) 
                   throws TAException
    {
    	String[] result;
		try {
			// The ints are sent in decimal without leading zeros, so 912 is sent as "912", never
			// as "0912".
			result = hardLib.genCVV_CW(CVK, mainAccount, ";", deadTime+"", serviceCode+"");
		}  catch (Exception e) {  
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, e.getMessage());
		}
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
        }
		return result[0];
    }

    /**
     * 
     * <p>
     * Description: 校验CVV
     * </p>
     * @param CVK Object
     * @param CVV String
     * @param mainAccount String 主账号
     * @param validity int 有效期
     * @param serviceCode int 服务代码
     * @return boolean 校验结果
     * @throws TAException
     * @see TAException
     */
    public boolean verifyCVV(Object CVK, String CVV, String mainAccount, int validity, int serviceCode)
                   throws TAException
    {
    	String[] result = null;
		try {
			result = hardLib.checkCVV_CY(CVK, CVV, mainAccount, ";", Integer.toString(validity), Integer.toString(serviceCode));
		} catch (Exception e) {
			// A TAException from the device call counts as a failed check and returns false. Any
			// other exception is rethrown with FRMERR_UNKNOWN.
			if (e instanceof TAException) {
				return false;
			}
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, e.getMessage());
		}
		// Any reply code other than "00" is a failed check.
		if(!"00".equals(result[0])) {
			return false;
		} else {
			return true;
		}
    }

    /**
     * 
     * <p>
     * Description: 生成随机PIN
     * </p>
     * @param account String 账号，12位
     * @param pinLen int 随机PIN长度
     * @return String 已生成并通过LMK加密的PIN
     * @throws TAException
     * @see TAException
     */
    public String genRandPIN(String account, int pinLen) 
                   throws TAException
    {
    	if (account == null) {
    		account = "";
    	}
    	// The account must be exactly 12 characters. Null is treated as empty and rejected with
    	// length 0.
    	if (account.length() != 12) {
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "account length <%d> is invalid", account.length());
    	}
    	String[] result = hardLib.genPIN_JA(account, pinLen);
    	if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
        }
    	return result[0];
    }

    /**
     * 
     * <p>
     * Description: 用LMK加密PIN
     * </p>
     * @param pinPlainText String PIN明文
     * @param account String 账号，12位
     * @return String 通过LMK加密的PIN
     * @throws TAException
     * @see TAException
     */
    public String encPINByLmk(String pinPlainText, String account) 
                   throws TAException
    {
    	if (account == null) {
    		account = "";
    	}
    	// Same 12-character account rule as genRandPIN.
    	if (account.length() != 12) {
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "account length <%d> is invalid", account.length());
    	}
    	String[] result = hardLib.encPIN_BA(pinPlainText, account);
    	if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
        }
    	return result[0];
    }
    
}
