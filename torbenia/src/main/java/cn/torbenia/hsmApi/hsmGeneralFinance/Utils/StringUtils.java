/*
 * XORs two hex strings digit by digit into an uppercase hex string as long as hex1; hex2 must be
 * at least that long.
 */
package cn.torbenia.hsmApi.hsmGeneralFinance.Utils;

public class StringUtils {
	//十六进制字符串异或
    public static String hexStrXOR(String hex1, String hex2)
    {
        String digit1="",digit2="",result="";
        int value1=0,value2=0,xored=0;
        for(int i=0;i<hex1.length();i++)
        {
            digit1=hex1.substring(i,i+1);
            digit2=hex2.substring(i,i+1);
            value1=Integer.parseInt(digit1,16);
            value2=Integer.parseInt(digit2,16);
            // For example, A and 5 give 10^5=15, which is written as F.
            xored=value1^value2;
            result+=Integer.toHexString(xored).toUpperCase();
        }
        return result;
    }
}
