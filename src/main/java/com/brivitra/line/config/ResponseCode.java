/*
 * Defines the two-character response code strings used by the server, grouped by their leading
 * letter. The D, C, E, F and G groups use a letter plus a digit, while SUCCESS and NON_ENCR_ERROR
 * are purely numeric.
 */
package com.brivitra.line.config;

public class ResponseCode {

	/**
	 * "00" is the only success value; every other constant here stands for a rejection or error.
	 */
	public static final String SUCCESS = "00";

	/**
	 * The D group runs from D1 to D9 without gaps, the same pattern the C, E and F groups follow.
	 */
	public static final String INCORECT_KEYID ="D1";
	public static final String INCORRECT_TLE_H_LENGTH ="D2";
	public static final String NOT_FOUND_TLE_H_FROM_57 ="D3";
	public static final String TLE_DISABLED_ROUTING ="D4";
	public static final String REQ_ALGORITHEM_DISABLED="D5";
	public static final String INVALID_ENC_LEVEL_FOUND="D6";
	public static final String REQ_MAC_ALGORITHEM_DISABLED ="D7";
	public static final String INACTIVE_NII_GROUP ="D8";
	public static final String NII_GROUP_NOT_FOUND ="D9";
	
	
	
	/* TLE response code */
	
	public static final String CHANNEL_NOT_FOUND = "C1";
	public static final String INVALID_TERMINAL = "C2";
	public static final String INACTIVE_TERMINAL ="C3";
	public static final String ROUTING_NOT_ALLOWD ="C4";
	public static final String REQ_EN_LEVEL_FULL="C5";
	public static final String REQ_EN_LEVEL_MAC="C6";
	public static final String REQ_EN_LEVEL_CLEAR="C7";
	public static final String INCORECT_KVC="C8";
	public static final String INCOREECT_PIN="C9";
	

	/* System Response */
	
	public static final String MAC_FAIL="E1";
	public static final String CHANNEL_ERROR ="E2";
	public static final String REQ_NII_NOT_REG = "E3";
	public static final String INVALID_DATA_IN_REQ ="E4";
	public static final String REQ_KEY_SIZE_NOT_ENABLED = "E5";
	public static final String INVALID_CARD_HOLDER = "E6";
	public static final String INACTIVE_CARD_HOLDER = "E7";
	public static final String PIN_TRYIES_EXCEED = "E8";
	/**
	 * E9 closes the E group; key download limits share the group with the MAC and PIN retry codes.
	 */
	public static final String KEYDOWNLOAD_EXCEED = "E9";
	
	/* Switch Response Code*/
	
	public static final String NEED_ONLINE_PIN_VERY = "F1";
	public static final String NEED_OFFLINE_PIN_VER="F2";
	public static final String TLE_SER_BUSY = "F3";
	public static final String SMRT_CART_BLOCK ="F4";	
	public static final String CHANNEL_NOT_ACT="F5";
	public static final String MAC_NOT_FOUND="F6";
	public static final String REQ_KEY_TYPE_NOT_ENABLED ="F7";
	public static final String INVALID_BDK="F8";
	/**
	 * F8 and F9 cover the BDK and KSN values carried on transactions.
	 */
	public static final String INVALID_KSN="F9";
	
	/* Host Response Code */
	
	public static final String OBJECT_TIMEOUT ="G1";
	
	/**
	 * "96" is the only numeric code apart from "00", and unlike the others it has no letter
	 * prefix.
	 */
	public static final String NON_ENCR_ERROR = "96";

}
