/*
 * Stands in for the monitor application that operators watch, which can't be had here. It accepts
 * the service's monitor channel (channels/MonitorChannel) where INITCONFIG's MONITORIP and
 * MONITORPORT point, reads its frames (a 2-byte big-endian length, then the record) and prints each
 * record as it comes. It sends nothing back.
 */
package monitor;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Run as: java -cp target/classes monitor.MonitorStandIn [port], the port 7200 unless given.
 */
public class MonitorStandIn
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7200;
		ServerSocket ss = new ServerSocket(port);
		System.out.println("Monitor stand-in listening on port " + port);
		serve(ss, System.out::println);
	}

	/**
	 * Accepts connections until ss is closed, reads each on its own thread and hands every record
	 * to out.
	 */
	public static void serve(ServerSocket ss, Consumer<String> out) throws IOException
	{
		while (true)
		{
			Socket s = ss.accept();
			Thread t = new Thread(() -> read(s, out));
			t.setDaemon(true);
			t.start();
		}
	}

	private static void read(Socket s, Consumer<String> out)
	{
		try (DataInputStream in = new DataInputStream(s.getInputStream()))
		{
			while (true)
			{
				byte[] record = new byte[in.readUnsignedShort()];
				in.readFully(record);
				out.accept(new String(record, StandardCharsets.US_ASCII));
			}
		}
		catch (IOException e)
		{
			// The service closed the channel; it connects again by itself.
		}
	}
}
