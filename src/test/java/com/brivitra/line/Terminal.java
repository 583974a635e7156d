package com.brivitra.line;

import com.brivitra.line.security.EncodeFunction;
import com.brivitra.line.util.TxnUtil;
import com.brivitra.line.xml.XmlReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.security.Util;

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
		return send(port, tpdu, m, 30000);
	}

	public static ISOMsg send(int port, String tpdu, ISOMsg m, int timeout) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(timeout);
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

	/** Field 57's header: the AID, 3DES, the key type, SHA-1 X9.19 MAC, the mode, double keys, offline PIN, delimiter 'F'. */
	public static String tleHeader(String aid, int keyType, int enMode, String kdlTid, String keyId, long counter, String ksn, byte[] kvc) throws Exception {
		return aid + "01" + "1" + keyType + "4" + enMode + "2" + "2" + "F" + kdlTid + keyId + ISOUtil.zeropad(Long.toHexString(counter).toUpperCase(), 6) + ksn + "000000000" + ISOUtil.hexString(kvc);
	}

	/** The per-transaction key: the counter, key id and AID encrypted under the TMK. */
	public static byte[] sessionKey(byte[] tmk, String header) throws Exception {
		byte[] k = des3(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", tmk, ISOUtil.hex2byte(header.substring(33, 39) + header.substring(21, 33) + header.substring(0, 4) + "0000000000"));
		Util.adjustDESParity(k);
		return k;
	}

	/** Field 57's data: the ICV and the fields (AID 0021: base-250, joined by the delimiter; AID 0002: numbered), encrypted. */
	public static String field57(String header, byte[] key, String[][] fields) throws Exception {
		StringBuilder hex = new StringBuilder("0002".equals(header.substring(0, 4)) ? "A1B2C3" : "A1B2C3D4E5F6");
		for (String[] f : fields) {
			if ("0002".equals(header.substring(0, 4)))
				hex.append(TxnUtil.getAID0002output(f[1], Integer.parseInt(f[0])));
			else
				hex.append(EncodeFunction.get250Encode(f[0] + f[1], true)).append('F');
		}
		if (hex.length() % 2 == 1)
			hex.append("0002".equals(header.substring(0, 4)) ? "0" : "F");
		byte[] enc = des3(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", key, EncodeFunction.getfield578block(hex.toString()));
		return header + new String(Base64.encode(enc));
	}

	/** Decrypts a reply's field 57 under the key and puts its fields back into the reply. */
	public static void openField57(ISOMsg r, byte[] key) throws Exception {
		String f57 = r.getString(57);
		String hex = ISOUtil.hexString(des3(Cipher.DECRYPT_MODE, "DESede/CBC/NoPadding", key, Base64.decode(f57.substring(74))));
		hex = hex.substring(0, hex.length() - 2 * Character.digit(hex.charAt(hex.length() - 1), 16));
		if ("0002".equals(f57.substring(0, 4))) {
			for (hex = hex.substring(6); hex.length() >= 7;) {
				int len = Integer.parseInt(hex.substring(4, 7));
				String v = hex.substring(7, 7 + len);
				r.set(Integer.parseInt(hex.substring(0, 3)), hex.charAt(3) == '1' ? EncodeFunction.get250Decode(v) : v);
				hex = hex.substring(7 + len);
			}
		} else {
			for (String f : hex.substring(12).split("F")) {
				if (!f.isEmpty()) {
					String v = EncodeFunction.get250Decode(f);
					r.set(Integer.parseInt(v.substring(0, 2)), v.substring(2));
				}
			}
		}
	}
}
