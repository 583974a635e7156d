/*
 * Prints the text after the first '=' in a fixed HSM status line, which here is "0%", or prints a
 * fallback marker instead.
 */
package com.brivitra.line.config;

public class Test {

	
	public static void main(String[] args) {
		String rc = "HSM device 0:\tHSM in NORMAL MODE. RESPONDING. Usage Level=0%";
		
		if(rc.contains("NORMAL MODE")){
			int i = rc.indexOf("=");
			System.out.println(">>>>>>>>>>>>>>>>@ "+rc.substring(i+1));
		}else{
			System.out.println(">>>>>>>>>>>>>>>>4 ");
		}
		
		
	}
	
	
	
}
