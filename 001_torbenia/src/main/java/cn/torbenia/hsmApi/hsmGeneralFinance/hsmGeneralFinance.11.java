package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import java.util.List;

/**
 * Validates parameters and forwards key-protection and PIN-block operations to the hardware library.
 */
public class hsmGeneralFinance {
    private HardLib hardLib = null;

    /**
     * Validates the parameters and passes the KMC session key request to the device.
     *
     * @throws TAException
     */
    public String[] proEncKMCSessionKey(final int encAlgModel, String proKeyType, final Object proKey,
                                        final String prodisperFactor, final int proKeysessionType, final String proKeysessionFactor,
                                        final Object keyderivationKey, final String keydata, final String cardCounter) throws TAException {
        // The normalized type is parsed as hexadecimal only at the device call. A non-hex result
        // therefore throws NumberFormatException after all other checks have passed.
        proKeyType = KeyUtil.getKeyType(proKeyType);
        String proKeyStr = null;
        if (proKey instanceof Integer) {
            if (((Integer) proKey).intValue() > 2048 || ((Integer) proKey).intValue() < 1) {
                // Every check logs the error and then throws with the same code and message, so
                // the log keeps an entry matching each TAException the caller receives.
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
            }
            // An index from 1 to 2048 becomes a slot name with four zero-padded digits: 7 gives
            // "K0007" and 2048 gives "K2048". A String proKey is sent as given, with no format
            // check.
            proKeyStr = String.format("K%04d", (Integer) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
        }
        // Integer division lets through any length up to 127 characters: 127 / 32 is 3 and passes,
        // while 128 / 32 is 4 and fails. An empty factor passes, and null throws
        // NullPointerException from length().
        if (prodisperFactor.length() / 32 > 3) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
        }
        // Session types 0 through 5 are accepted.
        if (proKeysessionType < 0 || proKeysessionType > 5) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
        }
        // The required factor length depends on the session type. Type 1 needs 16 characters,
        // types 2 and 5 need 32, and types 0, 3 and 4 leave the factor unchecked, so it may be
        // null for them.
        if (proKeysessionType == 1 && proKeysessionFactor.length() != 16) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
        }
        if ((proKeysessionType == 2 || proKeysessionType == 5)
                && proKeysessionFactor.length() != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
        }
        String keyderivationKeyStr = null;
        if (keyderivationKey instanceof Integer) {
            if (((Integer) keyderivationKey).intValue() > 2048 || ((Integer) keyderivationKey).intValue() < 1) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter keyderivationKey Invalid, between '1' and '2048'");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter keyderivationKey Invalid, between '1' and '2048'");
            }
            keyderivationKeyStr = String.format("K%04d", (Integer) keyderivationKey);
        } else if (keyderivationKey instanceof String) {
            keyderivationKeyStr = (String) keyderivationKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
        }
        // keydata must be exactly 12 characters and cardCounter exactly 4. A null value fails here
        // with NullPointerException rather than TAException.
        if (keydata.length() != 12) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keydata <%d> Invalid.", keydata.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keydata <%d> Invalid.", keydata.length());
        }
        if (cardCounter.length() != 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // The array comes back from the device as is, and no check is made on its size or
        // contents.
        final String[] result = hardLib.G8_proEncKMCSessionKey(
                encAlgModel, Integer.parseInt(proKeyType, 16), proKeyStr, prodisperFactor,
                proKeysessionType, proKeysessionFactor, keyderivationKeyStr,
                keydata, cardCounter);
        return result;
    }

    /**
     * Validates the parameters and passes the RSA key protection request to the device.
     *
     * @throws TAException
     */
    public List<byte[]> proRSAKey(final int encAlgModel, final Object proKey, final String keyData,
                                  final String cardCounter, final char keyStoreFlag, final int tarIndex,
                                  final String privateKey) throws TAException {
        // A null proKey skips every check and ends in the error after this block. Only an Integer
        // proKey is range-checked. Any other non-null object, String or not, goes to the device
        // unchanged and is not formatted as "K%04d".
        if (proKey != null) {
            if (proKey instanceof Integer) {
                if (((Integer) proKey).intValue() > 2048 || ((Integer) proKey).intValue() < 1) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter proKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter proKey Invalid, between '1' and '2048'");
                }
            }
            if (keyData.length() != 12) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.",
                        keyData.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.",
                        keyData.length());
            }
            if (cardCounter.length() != 4) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            }
            // With flag 'K' any tarIndex is accepted, including values above 99. Every other flag
            // caps tarIndex at 99, and negative values are not rejected here.
            if (keyStoreFlag != 75 && tarIndex > 99) { // 75 is 'K'
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter tarIndex <%d> Invalid.", tarIndex);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter tarIndex <%d> Invalid.", tarIndex);
            }
            // Indexes 99 and 9999 require privateKey. For every other index privateKey may be
            // null.
            if ((tarIndex == 99 || tarIndex == 9999) && privateKey == null) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter privateKey <%d> Invalid.", privateKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter privateKey <%d> Invalid.", privateKey);
            }
            return hardLib.GF_proRSAKey(
                    encAlgModel, proKey, keyData, cardCounter, keyStoreFlag, tarIndex, privateKey);
        }
        // This is reached only when proKey is null.
        Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
        throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
    }


    /**
     * Validates the parameters and passes the SM2 key protection request to the device.
     *
     * @throws TAException
     */
    public List<byte[]> proSM2Key(final int encAlgModel, final Object proKey, final String keyData,
                                  final String cardCounter, final int tarKeyAlg, final int tarIndex,
                                  final String SM2PublicKey, final String SM2privateKey) throws TAException {
        String proKeyStr = null;
        // Here an Integer key is converted to its "K%04d" name, and any type other than Integer or
        // String is rejected before the other checks.
        if (proKey instanceof Integer) {
            if (((Integer) proKey).intValue() > 2048 || ((Integer) proKey).intValue() < 1) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyStr = String.format("K%04d", (Integer) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
        }
        if (keyData.length() != 12) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keyData <%d> Invalid.", keyData.length());
        }
        if (cardCounter.length() != 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // Only algorithm values 7 and 256 are accepted.
        if (tarKeyAlg != 7 && tarKeyAlg != 256) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
        }
        // Valid indexes are 1 to 64, plus 9999. Only 9999 triggers the key-material checks below.
        if ((tarIndex < 1 || tarIndex > 64) && tarIndex != 9999) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarIndex <%d> Invalid.", tarIndex);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarIndex <%d> Invalid.", tarIndex);
        }
        // With index 9999 the public key must be non-null and the private key non-empty. A null
        // private key throws NullPointerException from length(). For other indexes both keys may
        // be null.
        if (tarIndex == 9999) {
            if (SM2PublicKey == null) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2PublicKey <%d> Invalid.", SM2PublicKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2PublicKey <%d> Invalid.", SM2PublicKey);
            }
            if (SM2privateKey.length() == 0) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2privateKey <%d> Invalid.", SM2privateKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2privateKey <%d> Invalid.", SM2privateKey);
            }
        }
        return hardLib.G0_proSM2Key(
                encAlgModel, proKeyStr, keyData, cardCounter, tarKeyAlg, tarIndex, SM2PublicKey, SM2privateKey);
    }


    /**
     * Validates the parameters and has the device translate a PIN block from the
     * source format to the target format.
     *
     * @throws TAException
     */
    public String tKEncPINChangeKMC(String srcKeyType, final Object srcKey, final Object srcKMCKey, final String keyData,
                                    final String cardCounter, final String srcPINBLOCKCipher, final int srcPINBLOCKFormat,
                                    final String srcPINBLOCKId, final int tarPINBLOCKFormat, final String tarPINBLOCKId) throws TAException {
        // The type is normalized before any null check, so this runs even when the call is later
        // rejected. It is parsed as hexadecimal at the device call, so "10" is sent as 16 and a
        // non-hex value throws NumberFormatException.
        srcKeyType = KeyUtil.getKeyType(srcKeyType);
        // Because of the nesting, a null srcKey is reported before srcKMCKey is looked at, and
        // both must be non-null to reach the device call. Integer keys are only range-checked and
        // passed on unconverted.
        if (srcKey != null) {
            if (srcKey instanceof Integer) {
                if (((Integer) srcKey).intValue() > 2048 || ((Integer) srcKey).intValue() < 1) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                }
            }
            if (srcKMCKey != null) {
                if (srcKMCKey instanceof Integer) {
                    if (((Integer) srcKMCKey).intValue() > 2048 || ((Integer) srcKMCKey).intValue() < 1) {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                    }
                }
                // A wrong keyData length is reported here with FRMERR_PARAMETER, while the
                // cardCounter check below uses FRMERR_PARAMETER_LENGTH.
                if (keyData.length() != 12) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Length of parameter keyData <%d> Invalid.", keyData.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Length of parameter keyData <%d> Invalid.", keyData.length());
                }
                if (cardCounter.length() != 4) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
                }
                // Integer division means only ciphertexts shorter than 32 characters pass. A
                // length of 31 gives 0 and is accepted, while 32 gives 1 and is rejected.
                if (srcPINBLOCKCipher.length() / 32 != 0) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
                }
                // Only values above 99 are rejected, so negative formats reach the device.
                if (srcPINBLOCKFormat > 99) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
                }
                // Format 4 allows an identifier of up to 18 characters, including an empty one.
                // Every other format needs exactly 12, and the target identifier follows the same
                // rule.
                if (srcPINBLOCKFormat == 4) {
                    if (srcPINBLOCKId.length() > 18) {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                    }
                } else if (srcPINBLOCKId.length() != 12) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                }
                if (tarPINBLOCKFormat > 99) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
                }
                if (tarPINBLOCKFormat == 4) {
                    if (tarPINBLOCKId.length() > 18) {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                    }
                } else if (tarPINBLOCKId.length() != 12) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                }
                return hardLib.GD_TKEncPINChangeKMC(
                        Integer.parseInt(srcKeyType, 16), srcKey, srcKMCKey, keyData, cardCounter, srcPINBLOCKCipher,
                        srcPINBLOCKFormat, srcPINBLOCKId, tarPINBLOCKFormat, tarPINBLOCKId);
            }
            // This is reached only when srcKMCKey is null. An object of another type does not end
            // here.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
        }
        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                "Type of parameter srcKey Invalid, 'int' or 'String'.");
        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                "Type of parameter srcKey Invalid, 'int' or 'String'.");
    }
}
