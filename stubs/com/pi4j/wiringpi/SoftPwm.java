// Stand-in for the Raspberry Pi's GPIO and its native wiringPi library, which Pi4J's SoftPwm binds:
// for machines without the device (tests and the run-here command), never in the jar built for the Pi.
package com.pi4j.wiringpi;

public class SoftPwm
{
	public static int softPwmCreate(int pin, int value, int range)
	{
		// wiringPi prints nothing; tests read this output.
		System.out.println("GPIO " + pin + ": soft PWM started, range " + range);
		return 0;
	}

	/**
	 * Ignores both arguments; wiringPi sets the pin's duty.
	 */
	public static void softPwmWrite(int pin, int value)
	{
	}

	public static void softPwmStop(int pin)
	{
		System.out.println("GPIO " + pin + ": soft PWM stopped");
	}
}
