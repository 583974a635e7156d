package com.brivitra.line;

import com.brivitra.line.security.EncodeFunction;
import com.brivitra.line.xml.XmlReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * A card-payment terminal as the tests play it: ISO-8583 behind a 2-byte length and a TPDU, the
 * TLE headers, MACs and key handling of the terminal side.
 */
public class Terminal {

	public static final String FWK = "7AA65752A31E05ED00976AD141B7FA5F";
	public static final String TPDU = "6000010000";

	public static ISOMsg msg(String mti, String pc, String tid) throws Exception {
		ISOMsg m = new ISOMsg(mti);
		m.setPackager(XmlReader.loadingPakages("terminal.xml", 2));
		m.set(3, pc);
		m.set(11, "000123");
		m.set(41, tid);
		m.set(42, "000000000000001");
		return m;
	}

	/** Sends on the listener port and gives the reply. */
	public static ISOMsg send(int port, String tpdu, ISOMsg m) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			byte[] body = ISOUtil.concat(ISOUtil.hex2byte(tpdu), m.pack());
			new DataOutputStream(s.getOutputStream()).write(ISOUtil.concat(new byte[] { (byte) (body.length >> 8), (byte) body.length }, body));
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] r = new byte[in.readUnsignedShort()];
			in.readFully(r);
			ISOMsg reply = new ISOMsg();
			reply.setPackager(m.getPackager());
			reply.unpack(Arrays.copyOfRange(r, 5, r.length));
			return reply;
		}
	}

	public static byte[] des3(int mode, String transformation, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		SecretKeySpec k = new SecretKeySpec(key.length == 16 ? ISOUtil.concat(key, 0, 16, key, 0, 8) : key, "DESede");
		if (transformation.contains("CBC"))
			c.init(mode, k, new IvParameterSpec(new byte[8]));
		else
			c.init(mode, k);
		return c.doFinal(data);
	}

	/** The TLE MAC: SHA-1 of the packed message's hex, padded, 3DES-CBC; the last block. */
	public static byte[] mac(ISOMsg m, byte[] key) throws Exception {
		ISOMsg c = (ISOMsg) m.clone();
		c.unset(64);
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(ISOUtil.hexString(c.pack()).getBytes());
		byte[] mac = des3(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", key, ISOUtil.concat(sha, ISOUtil.hex2byte("80000000")));
		return Arrays.copyOfRange(mac, 16, 24);
	}

	public static byte[] kvc(byte[] key) throws Exception {
		return Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", key, new byte[8]), 3);
	}

	/** Field 62 of a key download: 3DES, the key type, SHA-1 X9.19 MAC, double keys, the PIN mode and delimiter '~'. */
	public static String keyDownloadHeader(int keyType, int pinMode, long counter, String serial) throws Exception {
		return "0021" + "01" + "1" + keyType + "4" + "2" + pinMode + "~" + ISOUtil.zeropad(counter, 6) + ISOUtil.zeropad(serial.length(), 2) + ISOUtil.padright(serial, 20, '0');
	}

	/** The parts behind the header of a key download reply: key id, TMK, its check value, MEK, its check value. */
	public static String[] keyDownloadParts(String f62) throws Exception {
		String[] p = f62.substring(41).split("~");
		for (int i = 0; i < p.length; i++)
			p[i] = EncodeFunction.get250Decode(p[i]);
		return p;
	}
}
