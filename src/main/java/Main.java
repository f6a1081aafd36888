/*
 * Prints the version banner, sets up wiringPi with Broadcom pin numbering, starts the TCP and UDP
 * listeners on port 8084, and stops both once a line is read from standard input.
 */
import com.pi4j.wiringpi.Gpio;

import java.util.Scanner;

public class Main
{
	private static TCPServer tcp;
	private static UDPServer udp;
    
    public static void main(String[] args)
    {
    	System.out.println(ServerConstants.NAME + " [" + ServerConstants.getVersion() + "]");    	
    	System.out.println();
    	System.out.println("Initializing GPIOs ...");
    	Gpio.wiringPiSetupGpio();
    	System.out.println("Starting listeners, press [Enter] to stop");
    	tcp = new TCPServer();
    	udp = new UDPServer();
    	// Both can use 8084 because TCP and UDP ports are separate; the second argument is each
    	// socket's timeout in milliseconds.
    	tcp.Bind(8084, 1000);
    	udp.Bind(8084, 100);
    	@SuppressWarnings("resource")
		Scanner sc = new Scanner(System.in);
    	System.out.println();
    	sc.nextLine();
    	sc.close();
    	tcp.Close();
    	udp.Close();
    }
}
