/*
 * Shows short-circuit evaluation: because s is null, s.equals is never reached, and the else
 * branch prints the row of ones.
 */
package cn.torbenia.hsmApi.deno;

public class Test111 {
            public static void main(String[] args) {
                String s= null;
                if (s != null && !s.equals("")) {
                    System.out.println("222222222222222222");
                }else{
                    System.out.println("111111111111111111");
                }
            }
}
