/*
 * Imports one work key into the HSM from a command-line entry point and prints each string
 * returned. The configuration has to be fully assembled before getInstance reads it. A TAException
 * from setup or from the import propagates out of main.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;

public class TestimportWorkKey {

	public static void main(String[] args) throws TAException {
        String strConfig = "";
        String logpath = "./talogs/";
        String host = System.getProperty("hsm.host", "192.168.19.192");
        String timeout = "3";

        strConfig += "{[LOGGER];logsw=error;logPath=" + logpath + ";";
        strConfig += "[HOST 1];";
        strConfig += "hsmModel=SJJ1310;";
        strConfig += "host=" + host + ";";
        strConfig += "port=8018;";
        strConfig += "linkNum=3;";
        strConfig += "timeout=" + timeout + ";";
        strConfig += "}";
        
        hsmGeneralFinance api = hsmGeneralFinance.getInstance(strConfig);
		// Passes the key type, two enciphered key strings, 'R', 9 and an empty string to
		// importWorkKey.
		String[] strings = api.importWorkKey("ZAK", "RC8E2CD5E7944ACEDC8E2CD5E7944ACED", "R3A46A8123D287C00289EAFF290E4CBD7", 
				'R', 9, "");
		
		// The result is printed in array order, and the loop handles an array of any length,
		// including zero.
		for (int i = 0; i < strings.length; i++) {
			System.out.println(strings[i]);
		}
		
	}
	

}
