/*
 * Accepts TCP connections, runs a JSON handshake with each, and keeps a per-connection thread that
 * echoes data until the peer leaves. Bind opens the server socket and starts the Listener thread;
 * Close only clears its run flag, so the thread exits after at most one accept timeout, closes the
 * socket and stops every tracked Client. A successful handshake registers the peer address in
 * ServerConstants, which is what lets UDPServer accept that address's pin packets, and a Client's
 * exit unregisters it and stops soft PWM on that address's pins.
 */
import com.google.gson.Gson;
import com.pi4j.wiringpi.SoftPwm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCPServer 
{
	private int port;
	private boolean isRunning = false;
	/**
	 * True while at least one handshaken peer is registered; set on accept and recomputed when a
	 * Client ends.
	 */
	private boolean haveClient = false;
	
	private static class DataEnums
	{
		public enum DataType
		{
			HANDSHAKE
		}
	}
	
	/**
	 * Handshake message; Gson maps its private fields to the JSON keys type, name, version and
	 * data, writing the enum by its name.
	 */
	private class DataPayload
	{
		private DataEnums.DataType type;
		private String name;
		private String version;
		private Object data;
		
		public DataPayload() { }
		
		public DataPayload(DataEnums.DataType type, String name, String version, Object data)
		{
			this.type = type;
			this.name = name;
			this.version = version;
			this.data = data;
		}
		
		public void Type(DataEnums.DataType type) { this.type = type; }
		public DataEnums.DataType Type() { return type; }
		
		public void Name(String name) { this.name = name; }
		public String Name() { return name; }
		
		public void Version(String version) { this.version = version; }
		public String Version() { return version; }
		
		public void Data(Object data) { this.data = data; }
		public Object Data() { return data; }
	}

	public void Bind(int port, int timeout)
	{
		this.port = port;
		try 
		{
			// If the port cannot be opened, listener stays null, and a later Close falls into its
			// catch and prints the failure.
			listener = new Listener(new ServerSocket(this.port), timeout);
			listener.Start();
			isRunning = true;
		} 
		catch (IOException e) 
		{
			System.out.println("Could not listen on port " + this.port);
		}
	}
	
	public void Close()
	{
		try
		{
			// Returns at once; the Listener thread notices the cleared flag only when its current
			// accept times out.
			listener.Stop();
			isRunning = false;
		}
		catch(Exception e)
		{
			System.out.println("Could not close listener on port " + this.port);
		}
	}
	
	public boolean isConnected() { return haveClient; }
	public boolean isRunning() { return isRunning; }
	
	private class Listener implements Runnable
	{
		private String threadName = "TCP Listener";
		private Thread t = new Thread(this, threadName);
		private ServerSocket socket;
		private int timeout;
		/**
		 * Volatile because Stop writes it from another thread while run polls it.
		 */
		private volatile boolean isRunning = false;
		private String EOF = "<EOF>";
		
		/**
		 * Keyed by peer address, so a second connection from the same address replaces the earlier
		 * entry in this map.
		 */
		private Map<InetAddress, Client> clients = new HashMap<InetAddress, Client>();
		
		public Listener(ServerSocket socket, int timeout) 
		{
			this.socket = socket;
			this.timeout = timeout;
			// Bounds each accept wait to timeout milliseconds so run can recheck isRunning.
			try { this.socket.setSoTimeout(this.timeout); } catch (Exception e) { }
		}
		
		public void Start()
		{
			if(t != null && !t.isAlive())
			{
				this.isRunning = true;
				t.start();
			}
		}
		
		public void Stop()
		{
			if(t != null && t.isAlive())
			{
				this.isRunning = false;
			}		
		}
		
		@Override
		public void run()
		{
			System.out.println(threadName + " started");
			while(isRunning)
			{
				// A timeout surfaces as an IOException and is ignored, so the loop just re-polls
				// the flag; the handshake also runs on this thread, so no other peer is accepted
				// meanwhile.
				try { AcceptConnection(socket.accept()); } catch (IOException e) { }
			}
			try { socket.close(); } catch (IOException e) { }
			
			List<Client> c = new ArrayList<Client>(clients.values());
			// Each Client is stopped by closing its socket, which unblocks its pending read.
			for(int i = 0; i < c.size(); i ++)
				c.get(i).Stop();
			
			System.out.println(threadName + " stopped");
		}
		
		private void AcceptConnection(Socket conn)
		{
			System.out.println("Accepting a connection ...");
			try
			{
				OutputStream out = conn.getOutputStream();
				InputStream in = conn.getInputStream();
				// The same timeout applies to handshake reads, so a peer that stays silent longer
				// makes HandShake fail and the connection is closed.
				conn.setSoTimeout(timeout);
				
				if(HandShake(in, out))
				{
					System.out.println("Handshake with client " + conn.getInetAddress().toString().substring(1) + " succesful!");
					// setClient also creates the pin list that UDP packets fill and that the
					// Client's cleanup reads.
					ServerConstants.setClient(conn.getInetAddress());
					haveClient = true;
					clients.put(conn.getInetAddress(), new Client(conn, timeout));
				}
				else conn.close();
			}
			catch(Exception e)
			{
				
			}
		}
		
		// Sends the server's handshake payload and expects one back, each message terminated by EOF
		private boolean HandShake(InputStream in, OutputStream out)
		{
			boolean ok = false;
			byte[] buffer = new byte[1024];
			Gson gson = new Gson();
			try
			{
				String json = gson.toJson(new DataPayload(DataEnums.DataType.HANDSHAKE, ServerConstants.NAME, ServerConstants.VERSION, new Object()));
				byte[] data = (json + EOF).getBytes();
				// Sends in chunks of at most buffer.length bytes: a 2500-byte message goes out as
				// 1024, 1024 and 452.
				for (int sent = 0; sent < data.length; sent += data.length - sent < buffer.length ? data.length - sent : buffer.length)
					out.write(data, sent, data.length - sent < buffer.length ? data.length - sent : buffer.length);

				String received = "";
				int read;
				while (((read = in.read(buffer)) != -1)) 
				{
					received += new String(buffer, 0, read);
					// Checks only the tail of the accumulated text for the terminator; if the
					// stream ends first, whatever arrived is parsed as is.
					if (received.substring(received.length() - EOF.length() > 0 ? received.length() - EOF.length() : 0).equals(EOF)) 
					{
						received = received.substring(0, received.length() - EOF.length());
						break;
					}
				}

				DataPayload load = gson.fromJson(received, DataPayload.class);
				// An empty or unparsable reply, a missing type, or any read error lands in the
				// catch and leaves ok false.
				if(load.type.equals(DataEnums.DataType.HANDSHAKE)) ok = true;
			}
			catch(Exception e)
			{
				
			}
			return ok;
		}
	}

	private class Client implements Runnable
	{
		private String threadName = "Client";
		private Thread t = new Thread(this, threadName);
		private Socket socket;
		private int timeout;
		private volatile boolean isRunning = false;
		private String EOF = "<EOF>";
		
		public Client(Socket socket, int timeout)
		{
			this.socket = socket;
			this.timeout = timeout;
			try { this.socket.setSoTimeout(this.timeout); } catch (Exception e) { }
			// The thread starts from the constructor, so creating a Client begins the session.
			Start();
		}
		
		public void Start()
		{
			if(t != null && !t.isAlive())
			{
				this.isRunning = true;
				t.start();
			}
		}
		
		public void Stop()
		{
			if(t != null && t.isAlive())
			{
				this.isRunning = false;
				// Closing the socket makes a blocked read throw, so run leaves its loop without
				// waiting for the read timeout.
				try {
					socket.close();
				} catch (IOException e) {
				}
			}		
		}
		
		@Override
		public void run()
		{
			System.out.println(threadName + " started");
			try
			{
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while(isRunning && socket.isConnected())
				{
					try
					{
						byte[] buffer = new byte[1024];
						String received = "";
						int read;
						// Accumulates reads until the text holds the terminator, the stream ends,
						// or a read returns zero bytes; text after the first terminator is
						// dropped.
						while (((read = in.read(buffer)) != -1)) 
						{
							received += new String(buffer, 0, read);
							if (received.contains(EOF))
							{
								received = received.substring(0, received.indexOf(EOF));
								break;
							}
							if(read == 0) break;
						}
				
						// End of stream or a Stop ends the session; otherwise the bytes of the
						// last chunk read are written back.
						if(read == -1 || !isRunning) break;
						
						out.write(buffer, 0, read);
						out.flush();
					}
					catch(Exception e)
					{
						// Any read error, including a timeout after timeout milliseconds of
						// silence, ends the session here.
						break;
					}
				}
			}
			catch(Exception e)
			{
				isRunning = false;
			}
			// The pin list is fetched before removeClient, which deletes it once no connection
			// from this address remains.
			List<Integer> l = ServerConstants.getPinsByClient(socket.getInetAddress());
			ServerConstants.removeClient(socket.getInetAddress());
			// Soft PWM is stopped only when this was the last connection from the address, since
			// another one may still drive the same pins.
			if(!ServerConstants.getClients().contains(socket.getInetAddress()))
				for(int i = 0; i < l.size(); i ++)
					SoftPwm.softPwmStop(l.get(i));
			// Recomputed from all registered connections, not just this one.
			haveClient = !ServerConstants.getClients().isEmpty();
			try { socket.close(); } catch (IOException e) { }
			System.out.println("\n" + threadName + " stopped");
			isRunning = false;
		}
		
	}
	
	private Listener listener;
	
	/**
	 * Reports whether a TCP connection to addr and openPort completes within timeOutMillis;
	 * try-with-resources closes the probe socket either way.
	 */
	private static boolean isReachable(InetAddress addr, int openPort, int timeOutMillis) 
	{
	    try (Socket soc = new Socket()) 
	    {
	        soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
	        return true;
	    }
	    catch (IOException ex) 
	    {
	        return false;
	    }
	}
}
