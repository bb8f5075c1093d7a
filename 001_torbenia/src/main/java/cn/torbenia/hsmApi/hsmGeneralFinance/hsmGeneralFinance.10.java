package cn.torbenia.hsmApi.hsmGeneralFinance;

import static cn.torbenia.common.ErrorCodes.FRMERR_PARAMETER;
import static cn.torbenia.common.ErrorCodes.FRMERR_PARAMETER_LENGTH;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import java.util.List;

/**
 * Entry points that check arguments and pass them unchanged to hardLib. Each check logs through
 * Logger.appendError and then throws TAException with the same code and message. The checks run in
 * order, so the first failing one sets the error code. A null String argument fails with
 * NullPointerException rather than TAException, except testMAC.
 */
public class hsmGeneralFinance {
	
	private HardLib hardLib = null;

	public String[] encExportKey(int encAlgModel, Object proKey, String keyData, String cardCounter, int keyHeadLength,
			int disperSeries, String disperFactor, List<List<Object>> UDK) throws TAException {
		
		String[] result;

		// Only null is rejected. An Integer must lie in 1..2048, and any other non-null type, such
		// as a String, passes unchecked.
		if (null != proKey) {
			if (proKey instanceof Integer) {
				if ((Integer) proKey > 2048 || (Integer) proKey < 1) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter proKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter proKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		{
			// keyData must be exactly 12 characters and cardCounter exactly 4. The same two rules
			// apply in every method here.
			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}

			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			// Only the upper bound is checked here. The lower limit comes from the UDK loop,
			// because every entry's element 2 must have a half-length equal to this value.
			if (keyHeadLength > 32) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
			}

			if(disperSeries > 8||disperSeries < 1){
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter disperSeries <%d> Invalid.", disperSeries);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter disperSeries <%d> Invalid.",disperSeries);
			}

			// Any multiple of 32 characters passes, including 0, so an empty disperFactor is
			// accepted. disperSeries is not compared with this length.
			if (disperFactor.length() % 32 != 0) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",
						disperFactor.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",
						disperFactor.length());
			}
			// UDK must hold between 1 and 8 entries. An empty list fails here before any entry is
			// touched.
			if (UDK.size() > 8 || UDK.size() < 1) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter UDK <%d> Invalid.",
						UDK.size());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter UDK <%d> Invalid.",
						UDK.size());
			}
			// This loop rewrites the caller's UDK lists in place. Element 0 is replaced with the
			// KeyUtil.getKeyType result, and hardLib receives the rewritten lists. Each inner list
			// needs at least three elements, with Strings at indexes 0 and 2.
			for(int i =0;i < UDK.size();++i){
				List<Object> list = UDK.get(i);
				String exportkeyType = KeyUtil.getKeyType((String)list.get(0));
				list.set(0, exportkeyType);
				Object exportKeyType = list.get(1);
				// Same rule as proKey: null fails, an Integer must be 1..2048, and other types
				// pass as they are.
				if (null != exportKeyType) {
					if (exportKeyType instanceof Integer) {
						if ((Integer) exportKeyType > 2048 || (Integer) exportKeyType < 1) {
							Logger.appendError(FRMERR_PARAMETER,
									"Value of parameter exportKeyType Invalid, between '1' and '2048'");
							throw new TAException(FRMERR_PARAMETER,
									"Value of parameter exportKeyType Invalid, between '1' and '2048'");
						}
					}
				} else {
					Logger.appendError(FRMERR_PARAMETER, "Type of parameter exportKey Invalid, 'int' or 'String'.");
					throw new TAException(FRMERR_PARAMETER, "Type of parameter exportKey Invalid, 'int' or 'String'.");
				}
				String exportkeyHeadLength = (String) list.get(2);
				// Integer division halves the length, so with keyHeadLength 16 a 32- or
				// 33-character entry passes. Since UDK is never empty here, a negative
				// keyHeadLength can never match and always fails at this point.
				if(exportkeyHeadLength.length()/2 != keyHeadLength){
					Logger.appendError(FRMERR_PARAMETER, "Length of parameter exportkeyHeadLength <%d> Invalid.",
							exportkeyHeadLength);
					throw new TAException(FRMERR_PARAMETER, "Length of parameter exportkeyHeadLength <%d> Invalid.",
							exportkeyHeadLength);
				}
			}
		}

		// The result array is returned as hardLib gives it, with no check on its size or content.
		result = hardLib.G2_encExportKey(encAlgModel, proKey, keyData, cardCounter, keyHeadLength, disperSeries,disperFactor,UDK);
		return result;
	}

	/**
	 * Applies the same srcKey, keyData, cardCounter, confData and paddingFlag rules as encData,
	 * then calls G3_encConfidentialData.
	 */
	public String encConfidentialData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > 2048 || (int) srcKey < 1) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{

			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}

			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			// The limit applies to the character count, so at most 984 characters are accepted.
			if (confData.length() > 984) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
			}

			// Only the upper bound is checked, so a negative paddingFlag reaches hardLib.
			if (paddingFlag > 5) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
			}

		}

		result = hardLib.G3_encConfidentialData(encAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag);
		return result;
	}

	/**
	 * Same checks as encConfidentialData, then calls G4_encData.
	 */
	public String encData(int encAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag) throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > 2048 || (int) srcKey < 1) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{

			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}

			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			if (confData.length() > 984) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
			}

			if (paddingFlag > 5) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
			}

		}

		result = hardLib.G4_encData(encAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag);
		return result;
	}

	/**
	 * Length failures in this method and in testDataMAC report FRMERR_PARAMETER, where the other
	 * methods use FRMERR_PARAMETER_LENGTH.
	 */
	public String encDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV) throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > 2048 || (int) srcKey < 1) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{
	
			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}
	
			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			if (confData.length() > 984) {
				
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
				throw new TAException(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
			}
	
			if (paddingFlag > 5) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid", paddingFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			}
			// Only values above 1 are rejected, so a negative ICVFlag passes.
			if (ICVFlag > 1) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter ICVFlag Invalid", ICVFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter ICVFlag Invalid", ICVFlag);
			}
	
			// ICV is required whatever the value of ICVFlag. It must be 16 or 17 characters,
			// because integer division gives 8 for both.
			if (ICV.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
				throw new TAException(FRMERR_PARAMETER, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
			}
		}

		result = hardLib.G5_encDataMAC(macAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag,ICVFlag,ICV);
		return result;
	}

	/**
	 * Same checks as encDataMAC, apart from the halved confData limit and the testMAC null check.
	 * Returns the array from G6_testDataMAC unchanged.
	 */
	public String[] testDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV,String testMAC) throws TAException {
		String[] result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > 2048 || (int) srcKey < 1) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{
	
			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}
	
			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			// Here the limit applies to half the character count, so up to 1969 characters pass
			// (1969 / 2 = 984), unlike the character-count limit in the other methods.
			int len = confData.length()/2;
			if (len > 984) {
				
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
				throw new TAException(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
			}
	
			if (paddingFlag > 5) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid",paddingFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			}
			if (ICVFlag > 1) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter ICVFlag  <%d> Invalid", ICVFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter  <%d> ICVFlag Invalid", ICVFlag);
			}
	
			if (ICV.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter ICV <%d> Invalid.",ICV);
				throw new TAException(FRMERR_PARAMETER, "Length of parameter ICV <%d> Invalid.",ICV);
			}
			// Only null is rejected. The content and length of testMAC are passed through
			// unchecked.
			if (testMAC == null) {
	
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter testMAC  <%d> Invalid", testMAC);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter testMAC  <%d> Invalid", testMAC);
			}
		}

		result = hardLib.G6_testDataMAC(macAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag,ICVFlag,ICV,testMAC);
		return result;
	}

	/**
	 * Checks srcKey and the lengths of keyData and the three challenge and cipher values. keyData
	 * is not paired with a cardCounter here.
	 */
	public String externalAuthentication(Object srcKey, String keyData, String hostChallenge, String cardChallenge, String cardCipher)
			throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > 2048 || (int) srcKey < 1) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{
	
			if (keyData.length() != 12) {

				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.",  keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.", keyData.length());
			}
	
			// hostChallenge, cardChallenge and cardCipher must each be 16 or 17 characters,
			// because integer division of the length must give 8.
			if (hostChallenge.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
			}
	
			if (cardChallenge.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
			}
			if (cardCipher.length()/2 != 8) {

				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
			}
		}

		result = hardLib.G7_externalAuthentication(srcKey, keyData, hostChallenge, cardChallenge, cardCipher);
		return result;
	}

}
