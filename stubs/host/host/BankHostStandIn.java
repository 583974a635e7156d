/*
 * Stands in for the bank's host, which can't be had here. It listens where the seeded channel
 * (EPIC_TLE_CHANNEL) points and reads requests in that channel's framing: a length header (format
 * 1 binary, 2 ASCII digits, 3 BCD; size 1, 2 or 3 giving 2, 4 or 8 bytes, or 4, 8 or 16 digits),
 * then a 5-byte TPDU when TPDU_STATUS is 1, then the ISO message in the packager file's layout.
 * It answers each request from the request itself: the response MTI, fields 3, 4, 11, 12, 13,
 * 24, 41 and 42 when present, 39 "00", an RRN (37) and an approval code (38) it generates, and
 * the TPDU with source and destination swapped. Many requests on one connection, or one per
 * connection.
 */
package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.GenericValidatingPackager;

/**
 * Run as: java -cp "target/classes:target/lib/*" host.BankHostStandIn [port headerFormat
 * headerSize tpdu isoFile], 7300 1 1 1 config/iso/host.xml unless given (tpdu 1 = present).
 */
public class BankHostStandIn
{
	private static final int[] REPLY_FIELDS = { 3, 4, 11, 12, 13, 24, 41, 42 };

	/** Source of the RRN and the approval code, different on every reply. */
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1000000000000L);

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7300;
		int headerFormat = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		int headerSize = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		boolean tpdu = args.length > 3 ? "1".equals(args[3]) : true;
		String isoFile = args.length > 4 ? args[4] : "config/iso/host.xml";
		start(port, headerFormat, headerSize, tpdu, isoFile);
		System.out.println("Bank host stand-in listening on port " + port);
	}

	/**
	 * Listens on port and answers on its own threads until the returned socket is closed.
	 */
	public static ServerSocket start(int port, int headerFormat, int headerSize, boolean tpdu, String isoFile) throws Exception
	{
		if (System.getProperty("sax.parser") == null)
			System.setProperty("sax.parser", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		GenericValidatingPackager packager = new GenericValidatingPackager(isoFile);
		ServerSocket ss = new ServerSocket(port);
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = ss.accept();
					Thread t = new Thread(() -> serve(s, packager, headerFormat, headerSize, tpdu));
					t.setDaemon(true);
					t.start();
				}
			}
			catch (IOException e)
			{
				// ss was closed: stop accepting.
			}
		}, "bank-host-accept").start();
		return ss;
	}

	private static void serve(Socket s, GenericValidatingPackager packager, int headerFormat, int headerSize, boolean tpdu)
	{
		try (s; DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream()))
		{
			while (true)
			{
				byte[] frame = new byte[readLength(in, headerFormat, headerSize)];
				in.readFully(frame);
				int skip = tpdu ? 5 : 0;
				ISOMsg req = new ISOMsg();
				req.setPackager(packager);
				req.unpack(Arrays.copyOfRange(frame, skip, frame.length));
				System.out.println("request " + req.getMTI() + (tpdu ? " TPDU=" + ISOUtil.hexString(frame, 0, 5) : "") + " 11=" + req.getString(11)
						+ " 24=" + req.getString(24) + " 41=" + req.getString(41));

				ISOMsg res = new ISOMsg();
				res.setPackager(packager);
				String mti = req.getMTI();
				res.setMTI(mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3));
				for (int f : REPLY_FIELDS)
					if (req.hasField(f))
						res.set(f, req.getString(f));
				long n = SEQ.incrementAndGet();
				res.set(37, ISOUtil.zeropad(Long.toString(n % 1000000000000L), 12));
				res.set(38, ISOUtil.zeropad(Long.toString(n % 1000000), 6));
				res.set(39, "00");
				byte[] body = res.pack();
				if (tpdu)
					body = ISOUtil.concat(new byte[] { frame[0], frame[3], frame[4], frame[1], frame[2] }, body);
				out.write(ISOUtil.concat(lengthHeader(body.length, headerFormat, headerSize), body));
				out.flush();
				System.out.println("reply " + res.getMTI() + " 11=" + res.getString(11) + " 41=" + res.getString(41) + " RRN=" + res.getString(37));
			}
		}
		catch (EOFException e)
		{
			// The peer closed the connection.
		}
		catch (Exception e)
		{
			System.out.println("connection ended: " + e);
		}
	}

	/** Digits of the length header: size 1, 2, 3 give 4, 8, 16. */
	private static int digits(int headerSize)
	{
		return 4 << (headerSize - 1);
	}

	/** Reads the header as the service's channel handlers do: 1 binary, 3 BCD, 2 ASCII digits. */
	private static int readLength(DataInputStream in, int headerFormat, int headerSize) throws IOException
	{
		byte[] hd = new byte[headerFormat == 2 ? digits(headerSize) : digits(headerSize) / 2];
		in.readFully(hd);
		if (headerFormat == 1)
			return Integer.parseInt(ISOUtil.hexString(hd), 16);
		if (headerFormat == 3)
			return Integer.parseInt(ISOUtil.hexString(hd));
		return Integer.parseInt(new String(hd));
	}

	/** Writes the header as the service's MessageSender does. */
	private static byte[] lengthHeader(int len, int headerFormat, int headerSize) throws ISOException
	{
		if (headerFormat == 1)
			return ISOUtil.hex2byte(ISOUtil.zeropad(Integer.toHexString(len), digits(headerSize)));
		if (headerFormat == 3)
			return ISOUtil.hex2byte(ISOUtil.zeropad(Integer.toString(len), digits(headerSize)));
		return ISOUtil.zeropad(Integer.toString(len), digits(headerSize)).getBytes();
	}
}
