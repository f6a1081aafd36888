/*
 * Drives the server end to end over loopback while System.out is captured, so printed log lines
 * can be asserted. TCPServer and UDPServer are bound to free ports and reached with real sockets.
 * Each TCP message ends in the <EOF> marker. A client reads the server's hello and answers with a
 * HANDSHAKE object, which puts its address in ServerConstants' client list. UDP pin packets count
 * only from such an address, and effects that show up later are polled for with await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest
{
	/**
	 * Ends every TCP message in both directions; read keeps collecting bytes until the text ends
	 * with it.
	 */
	private static final String EOF = "<EOF>";
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureOutput()
	{
		stdout = System.out;
		// Autoflush puts each println in the buffer at once, so polled checks can see it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput()
	{
		System.setOut(stdout);
	}

	@Test
	public void mainPrintsItsNameStartsBothListenersAndStopsThemOnEnter() throws Exception
	{
		InputStream stdin = System.in;
		// The single newline stands for pressing Enter, which the test expects to make main stop
		// both listeners.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		try { Main.main(new String[0]); } finally { System.setIn(stdin); }
		assertTrue(out().contains(ServerConstants.NAME + " [" + ServerConstants.getVersion() + "]"));
		await(() -> out().contains("TCP Listener stopped") && out().contains("UDP Listener stopped"));
		assertTrue(out().contains("TCP Listener started") && out().contains("UDP Listener started"));
	}

	@Test
	public void tcpClientHandshakesIsEchoedAndDroppedWhenItCloses() throws Exception
	{
		int port = freePort();
		TCPServer tcp = new TCPServer();
		tcp.Bind(port, 1000);
		assertTrue(tcp.isRunning());
		try (Socket client = new Socket(LOCAL, port))
		{
			String hello = handshake(client);
			// The hello carries the marker, so the marker is cut off before the JSON is parsed.
			JsonObject handshake = JsonParser.parseString(hello.substring(0, hello.length() - EOF.length())).getAsJsonObject();
			assertEquals("HANDSHAKE", handshake.get("type").getAsString());
			assertEquals(ServerConstants.NAME, handshake.get("name").getAsString());
			assertEquals(ServerConstants.VERSION, handshake.get("version").getAsString());
			await(() -> ServerConstants.getClients().contains(LOCAL) && tcp.isConnected());
			send(client, "ping" + EOF);
			assertEquals("ping" + EOF, read(client));
			send(client, EOF);
			assertEquals(EOF, read(client));
		}
		await(() -> !ServerConstants.getClients().contains(LOCAL) && !tcp.isConnected());
		assertNull(ServerConstants.getPinsByClient(LOCAL));
		close(tcp);
	}

	@Test
	public void tcpRegistersNoOtherReplyAndDropsASilentClient() throws Exception
	{
		int port = freePort();
		TCPServer tcp = new TCPServer();
		tcp.Bind(port, 1000);
		try (Socket mute = new Socket(LOCAL, port); Socket other = new Socket(LOCAL, port); Socket silent = new Socket(LOCAL, port))
		{
			// other reads the hello but answers PING instead of a handshake, and mute never
			// speaks, so only silent should be counted.
			read(other);
			send(other, "{\"type\":\"PING\"}" + EOF);
			handshake(silent);
			await(tcp::isConnected);
			assertEquals(1, Collections.frequency(ServerConstants.getClients(), LOCAL));
			// silent says nothing after its handshake, and the test expects the server to drop it
			// and print Client stopped.
			await(() -> !tcp.isConnected() && out().contains("Client stopped"));
			assertFalse(ServerConstants.getClients().contains(LOCAL));
		}
		close(tcp);
	}

	@Test
	public void udpSetsSoftPwmForPacketsFromAHandshakenAddressOnly() throws Exception
	{
		int tcpPort = freePort();
		int udpPort;
		try (DatagramSocket s = new DatagramSocket()) { udpPort = s.getLocalPort(); }
		TCPServer tcp = new TCPServer();
		tcp.Bind(tcpPort, 1000);
		UDPServer udp = new UDPServer();
		udp.Bind(udpPort, 100);
		assertTrue(udp.isRunning());
		try (Socket client = new Socket(LOCAL, tcpPort);
			DatagramSocket local = new DatagramSocket(0, LOCAL);
			DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2")))
		{
			handshake(client);
			await(() -> ServerConstants.getClients().contains(LOCAL));
			// Pairs are split by ";" as pin:value; physical pins 12 and 33 are expected as GPIO 18
			// and 13, with 0.5 and 0,25 both read as fractions, giving 50% and 25%.
			packet(local, udpPort, "12:0.5;33:0,25");
			await(() -> out().contains("18 - 50%, 13 - 25%"));
			assertEquals(Arrays.asList(18, 13), ServerConstants.getPinsByClient(LOCAL));
			assertTrue(out().contains("GPIO 18: soft PWM started, range 100"));
			assertTrue(udp.isConnected());

			send(client, "ping" + EOF);
			read(client);
			// A packet from the unregistered address should leave the UDP server unconnected, so
			// "17 - 100%" must never appear.
			packet(other, udpPort, "11:1");
			await(() -> !udp.isConnected());
			// Malformed text is ignored, and the valid packet after it, physical 7 reported as
			// GPIO 4, still gets through.
			packet(local, udpPort, "abc");
			packet(local, udpPort, "7:1");
			await(() -> out().contains("4 - 100%"));
			assertFalse(out().contains("17 - 100%"));
			assertEquals(Arrays.asList(18, 13, 4), ServerConstants.getPinsByClient(LOCAL));
		}
		// Closing the TCP client ends its registration, and the test expects soft PWM to stop on
		// every pin it set.
		await(() -> out().contains("GPIO 4: soft PWM stopped"));
		assertTrue(out().contains("GPIO 18: soft PWM stopped") && out().contains("GPIO 13: soft PWM stopped"));
		udp.Close();
		assertFalse(udp.isRunning());
		close(tcp);
	}

	private String out()
	{
		return out.toString();
	}

	private void close(TCPServer tcp) throws InterruptedException
	{
		tcp.Close();
		assertFalse(tcp.isRunning());
		await(() -> out().contains("TCP Listener stopped"));
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 100 polls 50 ms apart, about five seconds, before the final assertion decides.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i ++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	private static String handshake(Socket client) throws IOException
	{
		String hello = read(client);
		send(client, "{\"type\":\"HANDSHAKE\"}" + EOF);
		return hello;
	}

	private static void send(Socket client, String message) throws IOException
	{
		client.getOutputStream().write(message.getBytes());
	}

	private static String read(Socket client) throws IOException
	{
		// A three-second timeout makes a missing reply fail the test with an exception instead of
		// hanging it.
		client.setSoTimeout(3000);
		byte[] buffer = new byte[2048];
		String received = "";
		while(!received.endsWith(EOF))
		{
			int read = client.getInputStream().read(buffer);
			if(read == -1) break;
			received += new String(buffer, 0, read);
		}
		return received;
	}

	private static void packet(DatagramSocket from, int port, String data) throws IOException
	{
		from.send(new DatagramPacket(data.getBytes(), data.length(), LOCAL, port));
	}
}
