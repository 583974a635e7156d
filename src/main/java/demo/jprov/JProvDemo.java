package demo.jprov;

import java.awt.Font;

/**
 * The JProv demo: only the fonts its helpers use are here.
 */
public class JProvDemo
{
	/**
	 * font for text shown as text
	 */
	public static Font textFont = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * fixed-width font for text shown as hex
	 */
	public static Font monoPlainFont = new Font("Monospaced", Font.PLAIN, 12);
}
