/*
 * Tests the demo's hex helpers and text-area switching. bytes2hex8 writes uppercase hex pairs
 * joined by colons, with a line break after every eighth byte; hex2bytes reads that form back, and
 * validateHex accepts it. changeToHex and changeToAscii convert a text area's contents in both
 * directions and swap its font.
 */
package au.com.syvatix.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import demo.jprov.JProvDemo;
import demo.jprov.JProvUtil;

/**
 * The JProv demo's helper: hex with colons, eight bytes a line, and back.
 */
public class JProvUtilTest
{
	@Test
	public void hexEightBytesALineValidatesAndParsesBack()
	{
		byte[] bytes = { 0, 1, 2, 3, 4, 5, 6, 0x7F, (byte) 0xFF };
		String hex = JProvUtil.bytes2hex8(bytes);
		// Nine bytes: eight pairs on the first line, with the colon kept before the break, and the
		// ninth alone.
		assertEquals("00:01:02:03:04:05:06:7F:\nFF", hex);
		assertTrue(JProvUtil.validateHex(hex));
		assertFalse(JProvUtil.validateHex("00:1G"));
		// Hex digits without colons fail validation, just as a non-hex character does.
		assertFalse(JProvUtil.validateHex("0011"));
		assertArrayEquals(bytes, JProvUtil.hex2bytes(hex));
		// The field's text is read as hex: 010001 is 65537.
		assertEquals(BigInteger.valueOf(65537), JProvUtil.readBigInt(new JTextField("010001")));
	}

	@Test
	public void textAreaSwitchesBetweenHexAndTextFonts()
	{
		JTextArea area = new JTextArea("Hello");
		JProvUtil.changeToHex(area);
		// Five characters become five colon-joined pairs on a single line.
		assertEquals("48:65:6C:6C:6F", area.getText());
		// assertSame requires the shared JProvDemo font object itself, not an equal font.
		assertSame(JProvDemo.monoPlainFont, area.getFont());
		JProvUtil.changeToAscii(area);
		assertEquals("Hello", area.getText());
		assertSame(JProvDemo.textFont, area.getFont());
	}
}
