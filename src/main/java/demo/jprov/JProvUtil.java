/*
 * Converts between byte arrays and colon-separated uppercase hex text, and switches Swing text
 * areas between hex and plain-text views. bytes2hex builds "XX:XX" pairs, bytes2hex8 wraps that at
 * eight bytes per line, validateHex checks the layout, and hex2bytes reverses it by dropping
 * non-hex characters before pairing digits. changeToHex and changeToAscii round-trip a text area
 * through these and swap its font.
 */
package demo.jprov;

import java.math.BigInteger;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *   Utility operations used by this demo.
 */
public class JProvUtil
{
    static final String fileVersion="FileVersion: $Source: prod/jprov/src/demo/jprov/JProvUtil.java $ $Revision: 1.1 $";
    private static final String hexDig="0123456789ABCDEF";
	/**
	 *   Convert a ByteArray to a hex string.
	 */
	public static String bytes2hex(byte byteArray[])
	{
		String s = "";
		for (int i = 0; i < byteArray.length; ++i) {
			// Maps signed bytes to 0..255, e.g. -1 becomes 255, which gives "FF"; an empty array
			// yields "".
			int unsignedByte = ((int) byteArray[i] < 0) ? (int) byteArray[i] + 256 : (int) byteArray[i];
			s += hexDig.charAt(unsignedByte / 16);
			s += hexDig.charAt(unsignedByte % 16);
			if (i < byteArray.length - 1)
				s += ":";
		}
		return s;
	}

	public static String bytes2hex8(byte[] byteArray)
	{
		String s = "";
		String shex = bytes2hex(byteArray);
		int i = 0;
		if (shex.length() > 24)
		{
			// Each 24-character slice is eight "XX:" groups, so wrapped lines end in a colon; 9
			// bytes (26 chars) give one full line plus "II".
			while (i < shex.length() - 24)
			{
				s += shex.substring(i, i + 24) + "\n";
				i += 24;
			}
			s += shex.substring(i);
		}
		else
			s = shex;
		return s;
	}
	private static boolean allowedHexCharacter(char c)
	{
		return "0123456789abcdefABCDEF".indexOf(c) >= 0;
	}
	private static byte hex2halfbyte(char c)
	{
		byte b = (byte) c;
		byte s;
		// Characters outside 0-9, A-F and a-f decode as 0.
		if (b >= '0' && b <= '9')
		{
			s = (byte) (b - '0');
		}
		else
		if (b >= 'A' && b <= 'F')
		{
			s = (byte) (b - 'A' + 10);
		}
		else
		if (b >= 'a' && b <= 'f')
		{
			s = (byte) (b - 'a' + 10);
		}
		else
			s = 0;

		return s;
	}
	public static boolean validateHex(String hex)
	{
		// skip all \n and verify that every 2 digits are followed by :
		StringBuffer hexSB = new StringBuffer(hex);
		int i = 0;
		while (i < hexSB.length())
		{
			// Newlines are skipped, so the wrapped output of bytes2hex8 (colon, then newline)
			// still validates.
			if (hexSB.charAt(i) == '\n')
			{
				++i;
				continue;
			}
			if (i + 1 >= hexSB.length())
			{
				return false;
			}
			if (!allowedHexCharacter(hexSB.charAt(i))
				|| !allowedHexCharacter(hexSB.charAt(i + 1)))
			{
				return false;
			}
			// A colon is required after every pair except the last; a trailing colon is also
			// accepted.
			if (i + 2 < hexSB.length())
			{
				if (hexSB.charAt(i + 2) != ':')
				{
					return false;
				}
			}
			i += 3;
		}
		return true;
	}
	/**
	 * Convert a hex string to a ByteArray.
	 */
	public static byte[] hex2bytes(String hex)
	{
		StringBuffer hexSB = new StringBuffer(hex);
		for (int i = 0; i < hexSB.length(); ++i)
		{
			// Removes colons, newlines and any other non-hex character; the index steps back so
			// the character shifted into place is checked too.
			if (!allowedHexCharacter(hexSB.charAt(i)))
			{
				hexSB.deleteCharAt(i);
				--i;
			}
		}
		hex = hexSB.toString();
		// An odd digit count is padded on the right, so "ABC" decodes as AB C0.
		if (1 == hex.length() % 2)
		{
			// fix this by appending zero to the hex string :
			hex += "0";
		}
		byte byteArray[] = new byte[hex.length() / 2];
		for (int i = 0; i < byteArray.length; ++i)
		{
			byteArray[i] =
				(byte) ((hex2halfbyte(hex.charAt(i * 2)) << 4)
					+ hex2halfbyte(hex.charAt(i * 2 + 1)));
		}
		return byteArray;
	}

	public static void changeToAscii(JTextArea textArea)
	{
		byte[] bytes = hex2bytes(textArea.getText());
		textArea.setFont(JProvDemo.textFont);
		// Decodes with the platform default charset, as changeToHex encodes with it.
		textArea.setText(new String(bytes));
		textArea.setCaretPosition(0);
	}
	public static void changeToHex(JTextArea textArea)
	{
		byte[] bytes = textArea.getText().getBytes();
		textArea.setFont(JProvDemo.monoPlainFont);
		textArea.setText(bytes2hex8(bytes));
		textArea.setCaretPosition(0);
	}
	public static BigInteger readBigInt(JTextField field)
	{
		// The field must hold plain hex digits (optionally signed); colons or blanks make
		// BigInteger throw NumberFormatException.
		return new BigInteger(field.getText(), 16);
	}
}
