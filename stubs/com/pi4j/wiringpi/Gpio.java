// Stand-in for the Raspberry Pi's GPIO and its native wiringPi library, which Pi4J's Gpio binds:
// for machines without the device (tests and the run-here command), never in the jar built for the Pi.
package com.pi4j.wiringpi;

public class Gpio
{
	// BCM GPIO of each physical pin of the 40-pin header (index = pin), -1 for power and ground
	private static final int[] PHYS_TO_GPIO = { -1, -1, -1, 2, -1, 3, -1, 4, 14, -1, 15, 17, 18, 27, -1, 22, 23, -1, 24, 10, -1,
		9, 25, 11, 8, -1, 7, 0, 1, 5, -1, 6, 12, 13, -1, 19, 16, 26, 20, -1, 21 };

	public static int wiringPiSetupGpio()
	{
		// Returns 0 without any setup, where wiringPi's call initialises the GPIO hardware.
		return 0;
	}

	public static int physPinToGpio(int physPin)
	{
		return physPin >= 0 && physPin < PHYS_TO_GPIO.length ? PHYS_TO_GPIO[physPin] : -1;
	}
}
