/*
 * Receives UDP packets that set soft PWM duty on GPIO pins, serving only peers that completed the
 * TCP handshake. Bind opens the datagram socket and starts the Listener thread, whose loop handles
 * one packet per pass; Close clears the run flag, and the loop exits after the current receive
 * returns or times out.
 */
import com.pi4j.wiringpi.Gpio;
import com.pi4j.wiringpi.SoftPwm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPServer 
{
	private int port;
	private boolean isRunning = false;
	private boolean haveClient = false;
	
	public void Bind(int port, int timeout)
	{
		this.port = port;
		try 
		{
			listener = new Listener(new DatagramSocket(this.port), timeout);
			listener.Start();
			isRunning = true;
		} 
		catch (IOException e) 
		{
			System.out.println("Could not listen on port " + this.port + " (UDP)");
		}
	}
	
	public void Close()
	{
		try
		{
			listener.Stop();
			isRunning = false;
		}
		catch(Exception e)
		{
			System.out.println("Could not close listener on port " + this.port + " (UDP)");
		}
	}
	
	public boolean isConnected() { return haveClient; }
	public boolean isRunning() { return isRunning; }
	
	private class Listener implements Runnable
	{
		private String threadName = "UDP Listener";
		private Thread t = new Thread(this, threadName);
		private DatagramSocket socket;
		private volatile boolean isRunning = false;
		
		public Listener(DatagramSocket socket, int timeout) 
		{
			this.socket = socket;
			// The receive timeout makes each pass return regularly, so a cleared flag is noticed
			// quickly.
			try { this.socket.setSoTimeout(timeout); } catch (Exception e) { }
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
				// Timeouts and parse errors are swallowed so the loop keeps polling.
				try { HandleConnection(socket); } catch (Exception e) { }
			}
			socket.close();
			System.out.println(threadName + " stopped");
		}
		
		// Packets hold "physicalPin:fraction" pairs separated by ';'
		private void HandleConnection(DatagramSocket conn)
		{
		    byte[] receiveData = new byte[1024];
		    try
		    {
		        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		        conn.receive(receivePacket);
		        
		        String sentence = new String( receivePacket.getData(), 0, receivePacket.getLength() );

		        InetAddress IPAddress = receivePacket.getAddress();
		        
		        // Packets from addresses not registered by a TCP handshake are dropped; haveClient
		        // reflects only the latest sender.
		        haveClient = ServerConstants.getClients().contains(IPAddress);
		        if(!haveClient) return;
		        
		        // For "12:0,5;" the split yields one pair, since a trailing ';' adds no empty
		        // entry: physical pin 12 maps to GPIO 18 and 0.5 becomes duty 50.
		        String[] pins = sentence.split(";");
		        sentence = "";
		        for(int i=0; i<pins.length; i++)
		        {
		        	String[] pinInfo = pins[i].split(":");
		        	// Converts the header position into the Broadcom number used after
		        	// wiringPiSetupGpio.
		        	int Pin = Gpio.physPinToGpio( Integer.parseInt(pinInfo[0]) );
		        	int Pwm = (int)Math.round( Double.parseDouble(pinInfo[1].replace(",", ".")) * 100 );
		        	
		        	// A pin gets a soft PWM thread with range 0 to 100 only the first time this
		        	// address uses it, and is recorded so the TCP Client can stop it later.
		        	if(!ServerConstants.getPinsByClient(IPAddress).contains(Pin))
		        	{
		        		SoftPwm.softPwmCreate(Pin, 0, 100);
		        		ServerConstants.setPin(IPAddress, Pin);
		        	}
		        	
		        	// A malformed pair throws and aborts the rest of the packet, but pairs before
		        	// it were already written.
		        	SoftPwm.softPwmWrite(Pin, Pwm);
		        	
		        	sentence += Pin + " - " + Pwm + "%, "; 	
		        }
		        
		        // The carriage return and trailing spaces overwrite the previous status line; the
		        // substring removes the final ", ".
		        System.out.print("\r" + sentence.substring(0, sentence.length()-2) + "                    ");
		    }
		    catch(Exception e)
		    {
		    	
		    }
		}
	}
	
	private Listener listener;
}
