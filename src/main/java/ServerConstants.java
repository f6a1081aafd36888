/*
 * Holds the server's name and version strings plus process-wide synchronized registries of
 * connected peer addresses and the GPIO pins each address has used. The TCP side adds and removes
 * addresses; the UDP side reads them to filter packets and records pins.
 */
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServerConstants
{
	public static final String NAME = "LizNet Core Server";
	public static final String VERSION = "0.0.3";
	public static final String VERSION_TYPE = "alpha";
	public static final int BUILD = 32;
	
	private static List<InetAddress> Clients = Collections.synchronizedList(new ArrayList<InetAddress>());
	private static Map<InetAddress, List<Integer>> PinsByClient = Collections.synchronizedMap(new HashMap<InetAddress, List<Integer>>());
	
	public static String getVersion() 
	{
		// For the constants here this yields "Version 0.0.3 alpha, build 32".
		String ret = "Version " + VERSION;
		if(VERSION_TYPE != "") ret += " " + VERSION_TYPE;
		if(BUILD != -1) ret += ", build " + BUILD;
		return ret;
	}
	
	public static List<InetAddress> getClients()
	{
		return Clients;
	}
	
	public static void setClient(InetAddress e)
	{
		// An address is added once per connection, so it can appear several times; its pin list is
		// created only on the first add.
		Clients.add(e);
		PinsByClient.putIfAbsent(e, Collections.synchronizedList(new ArrayList<Integer>()));
	}
	
	public static void removeClient(InetAddress e)
	{
		Clients.remove(e);
		// The pin list is dropped only when no entry for the address remains.
		if(!Clients.contains(e)) PinsByClient.remove(e);
	}
	
	public static void setPin(InetAddress e, int p)
	{
		// Throws NullPointerException unless setClient was called for e first, since get returns
		// null for an unknown key.
		PinsByClient.get(e).add(p);
	}
	
	public static List<Integer> getPinsByClient(InetAddress e)
	{
		return PinsByClient.get(e);
	}
}
