/*
 * Prepares hex data for transport. One method pads the bytes to whole 8-byte blocks and puts the
 * pad count in the last byte. A matching pair of methods escapes and unescapes bytes 00 to 05, so
 * that each such byte appears in the hex text as a 00 marker followed by a second pair.
 */
package com.brivitra.line.security;

import org.bouncycastle.util.encoders.Hex;
import org.jpos.iso.ISOUtil;

//encode class
public class EncodeFunction {
	
	/**
	 * At least one byte is always added. For example, 5 bytes become 8 with 3 in the last byte,
	 * and 8 bytes become 16 with 8 in the last byte; the filler bytes between stay zero.
	 */
	public static byte[] getfield578block(String hex) throws Exception{

		byte []bytevalue=ISOUtil.hex2byte(hex); 
		
		 int nlen=bytevalue.length;
		 int module=nlen%8;
		 int div=bytevalue.length/8;
		 
		 int len=(div+1)*8;
		 byte[] arr=new byte[len];
		 
		 for(int i=0;i<bytevalue.length;i++){
			 arr[i]=bytevalue[i];
		 }
		 
		 // last byte of the block holds the pad length
		 int padValue=8-module;
		 
		 arr[len-1]=(byte)padValue;

		 return  Hex.decode(ISOUtil.hexString(arr));
	}
	
	
	
	/**
	 * Reverses get250Encode: each 00 pair is replaced by the following pair minus 30, read as
	 * decimal, so "003141" becomes "0141". The hex is then decoded to a string in the default
	 * charset.
	 */
	public static String get250Decode(String hexOf57) throws Exception{

		StringBuffer buffer = new StringBuffer();
		
		for(int i=0;i<hexOf57.length();i++){
			
			// takes two hex chars and advances i by one
			String tweVal=hexOf57.substring(i++,i+1);
			
			// Here i already points at the second character of the 00 pair, so the value pair is
			// read from i+1 and i is then moved past it.
			if("00".equals(tweVal)){
				int j=i;
				String lenText = hexOf57.substring(j+1,j+ 3);
				
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(lenText)-30),2);
				
				buffer.append(padded);
				i=i+2;
			}else
				buffer.append(tweVal);
			
		}
		
		return new String (Hex.decode(buffer.toString()));
		
	}
	
	public static String get250Encode(String data,boolean mode) throws Exception {
		
		// bytes 00 to 05 are escaped as "00" followed by the value + 30
		String hexOf57="";
		
		// Mode true hex-encodes the string's bytes in the default charset; mode false treats data
		// as hex and re-encodes it in ISOUtil's hex form.
		if(mode)
			hexOf57=ISOUtil.hexString(data.getBytes());
		else
			hexOf57=ISOUtil.hexString(Hex.decode(data));
		
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<hexOf57.length();i++){
			
			// Each step reads one byte pair: i++ moves i to the pair's second character, and the
			// loop step moves it on to the next pair.
			String tweVal=hexOf57.substring(i++,i+1);
			
			if("00".equals(tweVal)){
				
				// The pair is parsed as decimal, so byte 00 becomes "0030" and byte 03 becomes
				// "0033".
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(tweVal)+30),2);
				buffer.append("00"+padded);
				
			}else if("01".equals(tweVal)){
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(tweVal)+30),2);
				buffer.append("00"+padded);
				
			}
			else if("02".equals(tweVal)){
				
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(tweVal)+30),2);
				buffer.append("00"+padded);
				
			}
			else if("03".equals(tweVal)){
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(tweVal)+30),2);
				buffer.append("00"+padded);
				
			}
			else if("04".equals(tweVal)){
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(tweVal)+30),2);
				buffer.append("00"+padded);
				
			}
			else if("05".equals(tweVal)){
				String padded=ISOUtil.zeropad(String.valueOf(Integer.parseInt(tweVal)+30),2);
				buffer.append("00"+padded);
			}
			else
				buffer.append(tweVal);
		}
       
		return buffer.toString();
		
	}

}
