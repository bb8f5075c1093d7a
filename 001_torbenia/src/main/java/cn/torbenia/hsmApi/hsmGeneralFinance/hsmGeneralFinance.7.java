package cn.torbenia.hsmApi.hsmGeneralFinance;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Validates caller arguments and forwards them to hardLib. Each rejection is logged through
 * Logger.appendError and then thrown as a TAException carrying the same error code and message.
 */
public class hsmGeneralFinance {

	/**
	 * Every method calls into this field once validation passes, so it must be set before any call
	 * can succeed.
	 */
	private HardLib hardLib = null;

	/**
	 * Accepts the target flags L, M, N, P, Q, R, T, U, X, Y and Z. The two derive methods below
	 * accept a smaller set without M, T, Y and Z.
	 */
	public String[] genRandomKey(String keyType, char tarComponentFlag,
			char keyStoreFlag, int keyIndex, String keyLabel)
			throws Exception {

		// The mapped type is later parsed as hexadecimal, so "10A" becomes 266. A result that is
		// not hex throws NumberFormatException.
		keyType = KeyUtil.getKeyType(keyType);
		// Index 0 drops the label. With store flag 'K' the range check below rejects index 0
		// first, so the length check never reads this null.
		if (keyIndex == 0) {
			keyLabel = null;
		}

		String[] retStr = null;
		String[] testStr;
		switch (tarComponentFlag) {
		case 'L':
		case 'M':
		case 'N':
		case 'P':
		case 'Q':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			if (keyStoreFlag == 'K') {
				if ((keyIndex < 1) || (keyIndex > 2048)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex Invalid."
									+ "<%d>", new Object[] { keyIndex });
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex Invalid."
									+ "<%d>", keyIndex);
				}
				// Only reached for 'K' with an index in 1-2048. Labels of up to 16 characters
				// pass, and 17 is rejected.
				if (keyLabel.length() > 16) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of parameter keyTag Invalid."
									+ "<%d>", new Object[] { keyLabel.length() });
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of parameter keyTag Invalid."
									+ "<>%d", keyLabel.length());
				}
			}			
			testStr = hardLib.KR_genRandomKey(Integer.parseInt(keyType, 16), tarComponentFlag, keyStoreFlag, keyIndex, keyLabel);
			// The reply must have at least two entries, both non-empty. Otherwise it is reported
			// as FRMERR_CHECK, and this check exists only in this method.
			if ((testStr[0].length() == 0) || (testStr[1].length() == 0))
			{
				throw new TAException(ErrorCodes.FRMERR_CHECK, "返回结果错误");
			}
			retStr = testStr;
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter keyFlag <%c> Invalid.",
					new Object[] { tarComponentFlag });
			throw new TAException(
					ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter keyFlag <%c> Invalid.",
					tarComponentFlag);
		}
		return retStr;
	}

	/**
	 * The source key must be non-null. deriveFlag must be 0-5, and only flag 5 constrains IV.
	 */
	public String[] deriveSymmKey(String srcKeyType, Object oldCompFlag,
			String tarKeyType, char tarCompFlag, int deriveFlag, String IV,
			String deriveFactor, char keystoreFlag, int keyIndex,
			String keyLabel) throws TAException {
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		if (oldCompFlag == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter srcKey <%c> Invalid.", new Object[] { oldCompFlag });
			throw new TAException(
					ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter srcKey <%c> Invalid.", oldCompFlag);
		}
		tarKeyType = KeyUtil.getKeyType(tarKeyType);
		String[] retStr = null;
		String[] testStr;
		switch (tarCompFlag) {
		case 'L':

		case 'N':

		case 'P':

		case 'Q':

		case 'R':

		case 'U':

		case 'X':
			if ((deriveFlag >= 0) && (deriveFlag <= 5)) {
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Value of parameter deriveFlag <%d> Invalid."
				, new Object[] { deriveFlag });
				throw new TAException( ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter deriveFlag <%d> Invalid."
						,deriveFlag);
			}

			// Flag 5 needs an IV of exactly 32 characters. For flags 0-4 the IV is forwarded as
			// given, including null.
			if ((deriveFlag==5) && ((IV == null) || (IV.length() != 32))) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter IV <%s> Invalid."
						,new Object[] { IV });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter IV <%s> Invalid."
						,IV);
			}

			// A null factor is rejected rather than defaulted, unlike the dispersion factors in
			// exportKeyByTranserKey.
			if (deriveFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, 
						"Value of parameter deriveFactor <null> Invalid."
						, new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, 
						"Value of parameter deriveFactor <null> Invalid.");
			}
			
			if (keystoreFlag == 'K') {
				if (keyIndex < 1 || keyIndex > 2048) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter tarIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, new Object[] { keyIndex });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter tarIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, keyIndex);
				}
				if (keyLabel.length() > 16 || keyLabel.length() < 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							"Value of parameter tarKeyTag.length <%#X> Invalid." +
							"Out of Range ( 0-16)"
							, new Object[] { keyLabel.length() });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							"Value of parameter tarKeyTag.length <%#X> Invalid." +
							"Out of Range ( 0-16 )"
							, keyLabel.length());
				}
			}
			
			// keystoreFlag only decides whether the index and label checks run; it is not passed
			// on to hardLib here.
			testStr = hardLib.deriveSymmKey(Integer.parseInt(srcKeyType, 16), oldCompFlag, 
					Integer.parseInt(tarKeyType, 16), tarCompFlag, deriveFlag, IV, deriveFactor,
					keyIndex, keyLabel);
			retStr = testStr;
			break;

		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter tarKeyAlg <%c> Invalid.", new Object[] { tarCompFlag });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter tarKeyAlg <%c> Invalid.", tarCompFlag);
		}
		return retStr;
	}

	/**
	 * Same target flags as deriveSymmKey. Here the store flag is forwarded to hardLib, and the
	 * vector is normalised per mode.
	 */
	public String[] disGenNewKey(String srcKeyType, Object srcKeySp,
			String newSubKeyType, char newSubKeyFlag, int disAlgMode,
			String vector, int loopNum, String disInfo, char keyStoreFlag,
			int keyIndex, String keyLabel) throws TAException {
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		if (srcKeySp == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter srcKey <%c> Invalid.", new Object[] { srcKeySp });
			throw new TAException(
					ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter srcKey <%c> Invalid.", srcKeySp);
		}
		newSubKeyType = KeyUtil.getKeyType(newSubKeyType);
		String[] returnValue = null;
		String[] retStr = null;
		switch (newSubKeyFlag) {
		case 'L':

		case 'N':

		case 'P':

		case 'Q':

		case 'R':

		case 'U':

		case 'X':
			if ((disAlgMode < 0) && (disAlgMode > 16)) {
				Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
						"Value of parameter disAlgModel <%d> Invalid.",
						new Object[] {
							Integer.valueOf(disAlgMode)
							});
				throw new TAException(
						ErrorCodes.FRMERR_ALGORITHM_INVALID,
						"Value of parameter disAlgModel <%d> Invalid.",
						new Object[] {
							Integer.valueOf(disAlgMode)
							});
			}
			// Mode 5 needs a 32-character vector. Every other mode sends an empty vector, whatever
			// the caller supplied.
			if(disAlgMode==5)
			{
				if(vector.length() == 32)
				{}
				else
				{
					Logger.appendError("Value of parameter IV <%s> Invalid."
							,new Object[]
							{
									vector
							}
							);
					throw new TAException("Value of parameter IV <%s> Invalid."
							, vector
						);
				}
			}
			else
			{
				vector = "";
			}
			// Mode 4 needs at least 2 rounds with no upper limit and reports
			// FRMERR_PARAMETER_LENGTH. Other modes need 1-255 and report FRMERR_ALGORITHM_INVALID.
			if (disAlgMode == 4) {
				if (loopNum < 2)
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter disperSeries <%d> Invalid."
							, new Object[] { loopNum });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter disperSeries <%d> Invalid."
							, loopNum);
				}
			} else if ((loopNum < 1) || (loopNum > 255)) {
				Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, 
						"Value of parameter disperSeries <%d> Invalid."
						, new Object[] { loopNum });
				throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, 
						"Value of parameter disperSeries <%d> Invalid."
						, loopNum);
			}
			
			if (keyStoreFlag == 'K') {
				if(keyIndex < 1 || keyIndex > 2048)
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, new Object[] { keyIndex });
					throw new TAException( ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, keyIndex);
				}
				if(keyLabel.length()>16 || keyLabel.length() < 0)
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyLabel.length <%#X> Invalid." +
							"Out of Range ( 0-16)"
							, new Object[] { keyLabel.length() });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyLabel.length <%#X> Invalid." +
							"Out of Range ( 0-16 )"
							, keyLabel.length());
				}
			}
			
			retStr = hardLib.KJ_disGenNewKey(Integer.parseInt(srcKeyType, 16),srcKeySp, Integer.parseInt(newSubKeyType, 16),
					newSubKeyFlag, disAlgMode, vector, loopNum, disInfo, keyStoreFlag, 
					keyIndex, keyLabel);
			returnValue = retStr;
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter subKeyFlag <%c> Invalid.",
					new Object[] { Character.valueOf(newSubKeyFlag) });
			throw new TAException(
					ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter subKeyFlag <%c> Invalid.",
					new Object[] { Character.valueOf(newSubKeyFlag) });
		}
		return returnValue;
	}

	/**
	 * Checks run in this order: input key, its factor, output key, its factor, MAC type and key,
	 * keyHead, comandHead, IV. The first failure is the one reported.
	 */
	public String[] exportKeyByTranserKey(int encAlgModel, int calMacAlgModel,
			int returnMacType, int inputKeyType, Object inputKeyComp,
			String inputKeydisp, String outputKALType, Object outKeyComp,
			String outKeyPar, int macKeyType, Object macKey,
			String macKeyPar, String keyHead, String comandHead,
			String timeStamp, String IV) throws TAException {
			if (inputKeyComp == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						"Value of parameter proKey <%d> Invalid." 
								, new Object[] { inputKeyComp });
				throw new TAException( ErrorCodes.FRMERR_PARAMETER_NULL, 
						"Value of parameter proKey <%d> Invalid." 
						, inputKeyComp);
			}
			// A null factor becomes "", and 0 % 16 == 0, so omitting it passes the length check
			// below.
			if (inputKeydisp == null) {
				inputKeydisp = "";
			}
			// Factor lengths must be a multiple of 16 characters, so 32 passes and 20 is rejected.
			if (inputKeydisp.length()%16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter proDisperFactor <%d> Invalid." 
						, new Object[] { inputKeydisp } );
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter proDisperFactor <%d> Invalid." 
						, inputKeydisp );
			}
			// Only the output key type is mapped and hex-parsed. inputKeyType goes to hardLib as
			// the raw int.
			outputKALType = KeyUtil.getKeyType(outputKALType);
			if (outKeyComp == null) {
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, 
					 "Value of parameter exportKey <%d> Invalid." 
					 	 , new Object[] { outKeyComp } );
		 throw new TAException( ErrorCodes.FRMERR_PARAMETER_NULL, 
				 "Value of parameter exportKey <%d> Invalid." 
				 	,outKeyComp );
	 }
	 if ( outKeyPar  == null )
	 {
		 outKeyPar = "";
	 }
	 if ( outKeyPar.length()  % 16 != 0)
	 {
		 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
				 "Value of parameter exporKeyDisperFactor <%d> Invalid." 
				 	, new Object[] { outKeyPar } );
		 throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
				 "Value of parameter exporKeyDisperFactor <%d> Invalid." 
				 	, outKeyPar );
	 }
	 
	 // Only 0, 265 and 2457 are accepted.
	 if ((macKeyType != 0) && (macKeyType != 265) && (macKeyType != 2457)) {
		 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
				 "Value of parameter macKeyType <%d> Invalid." 
				 	, new Object[] { macKeyType });
		 throw new TAException( ErrorCodes.FRMERR_PARAMETER, 
				 "Value of parameter macKeyType <%d> Invalid."
				 ,macKeyType);
	}
	// Type 2457 skips both MAC checks, so macKey and macKeyPar reach hardLib exactly as given,
	// nulls included.
	if (macKeyType != 2457) {
		if (macKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter macKey <%d> Invalid." 
						, new Object[] { macKey });
			throw new TAException( ErrorCodes.FRMERR_PARAMETER_NULL, 
					"Value of parameter macKey <%d> Invalid." 
					,macKey );
		}
		if (macKeyPar == null) {
			macKeyPar = "";
		}
		if (macKeyPar.length() % 16 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter macKeyDisperFactor <%d> Invalid." 
						, new Object[] { macKeyPar });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter macKeyDisperFactor <%d> Invalid." 
						, macKeyPar);
		}
	}
    // keyHead and comandHead are both required; a null in either one ends in the matching else
    // branch.
    if (keyHead != null) 
    {
      if ( keyHead.length() < 0 && keyHead.length() > 32 )
      {
    	  Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
    			  "Value of parameter keyHead <%d> Invalid." 
    			  	, new Object[] { keyHead } );
    	  throw new TAException(ErrorCodes.FRMERR_PARAMETER,
    			  "Value of parameter keyHead <%d> Invalid." 
    			  	, keyHead );
      }
      if (comandHead != null) 
      {
    	  if ( comandHead.length() < 0 && comandHead.length() > 32 )
          {
        	  Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
        			  "Value of parameter commandHead <%d> Invalid." 
        			  	, new Object[] { comandHead } );
        	  throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
        			  "Value of parameter commandHead <%d> Invalid." 
        			  	, comandHead );
          }
        // A missing timestamp is sent as an empty string.
        if (timeStamp == null) {
          timeStamp = "";
        }
        // The IV must be non-null with a length that is a multiple of 8. An empty IV passes, since
        // 0 % 8 == 0.
        if ((IV != null) && (IV.length() % 8 == 0)) {
        	
        	String[] retStr = null;
        	String[] testStr;
        	testStr = hardLib.KH_exportKeyByTranserKey(
        			encAlgModel, calMacAlgModel, returnMacType, inputKeyType, inputKeyComp, inputKeydisp, 
        			Integer.parseInt(outputKALType, 16), outKeyComp, outKeyPar, macKeyType, macKey, macKeyPar,
        			keyHead, comandHead,timeStamp,IV);
			
			retStr = testStr;
			return retStr;
        }
        else
        { 
        Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid." ,new Object[] { IV });
        throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid." ,IV);
        }
      }
      else 
      {
    	  Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
    			  "Value of parameter commandHead <%d> Invalid." 
    			  	, new Object[] { comandHead });
      throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
    		  "Value of parameter commandHead <%d> Invalid." 
    		  	, comandHead);
      }
}
    else 
    {
     Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
    		 "Value of parameter keyHead <%d> Invalid." 
    		 	, new Object[] { keyHead } );
     throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
    		 "Value of parameter keyHead <%d> Invalid." 
    		 	, keyHead );
    }
}
}
