/*
 * Holds a set of on/off flags as static booleans with one is/set accessor pair per flag, so every
 * caller in the same class loader reads and writes one shared copy. Each flag starts false and
 * keeps whatever value was last passed to its setter. The class has no reset, so code that needs a
 * clean state must set each flag back to false itself. Nothing links one flag to another: a setter
 * changes only its own field.
 */
package com.brivitra.line.util;

/**
 * All members are static, so an instance made with the default constructor carries no state of its
 * own and sees the same flags as everyone else.
 */
public class ResponseFieldStatus {
	
	/**
	 * Blank lines split the fields into five groups, but the accessors below follow neither that
	 * grouping nor that order.
	 */
	private static boolean F2 = false;
	private static boolean F4 = false;
	private static boolean F11 = false;
	private static boolean F12 = false;
	private static boolean F13 = false;
	private static boolean F14 = false;
	private static boolean F35 = false;
	private static boolean F37 = false;
	private static boolean F38 = false;
	private static boolean F42 = false;
	private static boolean F45 = false;
	private static boolean F48 = false;
	private static boolean F47 = false;
	private static boolean F52 = false;
	private static boolean F54 = false;
	private static boolean F55 = false;
	private static boolean F63 = false;
	
	/**
	 * F62 and F60 are declared in this group, though their accessors sit among those of the first
	 * group.
	 */
	private static boolean F3 = false;
	private static boolean F61 = false;
	private static boolean F62 = false;
	private static boolean F60 = false;
	
	/**
	 * F39 and F41 belong to this group, yet their accessors come near the top of the class, before
	 * F2's.
	 */
	private static boolean F22 = false;
	private static boolean F23 = false;
	private static boolean F25 = false;
	private static boolean F39 = false;
	private static boolean F24 = false;
	private static boolean F41 = false;
	
	/**
	 * F49 has a group to itself, and its accessor pair is the first one listed.
	 */
	private static boolean F49 = false;
	
	/**
	 * Each getter returns the current shared value with no side effect; before any setter call it
	 * is false.
	 */
	public static boolean isF49() {
		return F49;
	}

	/**
	 * Each setter overwrites the shared value outright, so when several callers write the same
	 * flag, the last call wins.
	 */
	public static void setF49(boolean f49) {
		F49 = f49;
	}

	public static boolean isF41() {
		return F41;
	}

	public static void setF41(boolean f41) {
		F41 = f41;
	}

	public static boolean isF39() {
		return F39;
	}

	public static void setF39(boolean f39) {
		F39 = f39;
	}

	public static boolean isF2() {
		return F2;
	}

	public static void setF2(boolean f2) {
		F2 = f2;
	}

	public static boolean isF4() {
		return F4;
	}

	public static void setF4(boolean f4) {
		F4 = f4;
	}

	public static boolean isF11() {
		return F11;
	}

	public static void setF11(boolean f11) {
		F11 = f11;
	}

	public static boolean isF12() {
		return F12;
	}

	public static void setF12(boolean f12) {
		F12 = f12;
	}

	public static boolean isF13() {
		return F13;
	}

	public static void setF13(boolean f13) {
		F13 = f13;
	}

	public static boolean isF14() {
		return F14;
	}

	public static void setF14(boolean f14) {
		F14 = f14;
	}

	public static boolean isF35() {
		return F35;
	}

	public static void setF35(boolean f35) {
		F35 = f35;
	}

	public static boolean isF37() {
		return F37;
	}

	public static void setF37(boolean f37) {
		F37 = f37;
	}

	public static boolean isF38() {
		return F38;
	}

	public static void setF38(boolean f38) {
		F38 = f38;
	}

	public static boolean isF42() {
		return F42;
	}

	public static void setF42(boolean f42) {
		F42 = f42;
	}

	public static boolean isF45() {
		return F45;
	}

	public static void setF45(boolean f45) {
		F45 = f45;
	}

	public static boolean isF48() {
		return F48;
	}

	public static void setF48(boolean f48) {
		F48 = f48;
	}

	public static boolean isF47() {
		return F47;
	}

	public static void setF47(boolean f47) {
		F47 = f47;
	}

	public static boolean isF52() {
		return F52;
	}

	public static void setF52(boolean f52) {
		F52 = f52;
	}

	public static boolean isF54() {
		return F54;
	}

	public static void setF54(boolean f54) {
		F54 = f54;
	}

	public static boolean isF55() {
		return F55;
	}

	public static void setF55(boolean f55) {
		F55 = f55;
	}

	public static boolean isF62() {
		return F62;
	}

	public static void setF62(boolean f62) {
		F62 = f62;
	}

	public static boolean isF63() {
		return F63;
	}

	public static void setF63(boolean f63) {
		F63 = f63;
	}

	public static boolean isF3() {
		return F3;
	}

	public static void setF3(boolean f3) {
		F3 = f3;
	}

	public static boolean isF61() {
		return F61;
	}

	public static void setF61(boolean f61) {
		F61 = f61;
	}

	public static boolean isF60() {
		return F60;
	}

	public static void setF60(boolean f60) {
		F60 = f60;
	}

	public static boolean isF22() {
		return F22;
	}

	public static void setF22(boolean f22) {
		F22 = f22;
	}

	public static boolean isF23() {
		return F23;
	}

	public static void setF23(boolean f23) {
		F23 = f23;
	}

	public static boolean isF25() {
		return F25;
	}

	public static void setF25(boolean f25) {
		F25 = f25;
	}

	public static boolean isF24() {
		return F24;
	}

	/**
	 * This is the last accessor pair; all 28 fields each have exactly one getter and one setter.
	 */
	public static void setF24(boolean f24) {
		F24 = f24;
	}
	
}
