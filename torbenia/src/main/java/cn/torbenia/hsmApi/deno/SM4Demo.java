/*
 * Builds a configuration string, gets an hsmGeneralFinance instance from it, encrypts a fixed
 * ASCII string with generalDataEnc and then decrypts that ciphertext with generalDataDec, printing
 * both results. The decrypt call takes bytes1 as its input, so encryption must complete first.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

public class SM4Demo {
    public static void main(String[] args) throws TAException {

    	String strConfig = "";
    	String logpath = "./talogs/";
    	String host = System.getProperty("hsm.host", "192.168.19.21");
    	String timeout = "1800";
    	
    	strConfig += "{[LOGGER];logsw=error;logPath=" + logpath + ";";
		strConfig += "[HOST 1];";
		strConfig += "hsmModel=SJJ1310;";
		strConfig += "host=" + host + ";";
		strConfig += "port=8018;";
		// The unary minus binds to 3 before concatenation, producing "linkNum=-3;".
		strConfig += "linkNum="+-3+";";
		// This config sets connTimeout rather than timeout, at 1800.
		strConfig += "connTimeout=" + timeout + ";";
		strConfig += "}";
      
		hsmGeneralFinance api = hsmGeneralFinance.getInstance(strConfig);

        // The input "000000190001010000" is 18 characters, giving 18 bytes from getBytes().
        byte []bytes1 = api.generalDataEnc(1, "00A", "RAD2F4FC1E7898465AD2F4FC1E7898465", "", 0,
				"", 1, "000000190001010000".getBytes(), "00000000000000000000000000000000");
        System.out.println("加密结果======"+Forms.byteToHexString(bytes1));

        // Every argument of the encrypt call is repeated here except the data.
        byte[] bytes2 = api.generalDataDec(1,"00A","RAD2F4FC1E7898465AD2F4FC1E7898465", "", 0,
        		 "", 1, bytes1, "00000000000000000000000000000000");
        // Decodes with the platform charset.
        System.out.println("解密结果======"+new String(bytes2));

    }
}
