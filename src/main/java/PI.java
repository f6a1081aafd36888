/**
 * Describes Raspberry Pi header pins: 40 constants naming power, ground, ID and GPIO pins, a pin
 * type of IO or PWM, and an inner GPIO holder that pairs a pin with its type and a value.
 */
public final class PI 
{
	public enum GPIOS
	{
		PWR_3V3_0, PWR_5V_0, GPIO2, PWR_5V_1, GPIO3, GND_0, GPIO4, GPIO14, GND_1, GPIO15, GPIO17, GPIO18, GPIO27,
		GND_2, GPIO22, GPIO23, PWR_3V3_1, GPIO24, GPIO10, GND_3, GPIO9, GPIO25, GPIO11, GPIO8, GND_4, GPIO7, ID_SD,
		ID_SC, GPIO5, GND_5, GPIO6, GPIO12, GPIO13, GND_6, GPIO19, GPIO16, GPIO26, GPIO20, GND_7, GPIO21
	}
	
	public enum GPIO_Type
	{
		IO, PWM
	}
	
	public class GPIO
	{
		private GPIOS pin;
		private GPIO_Type type;
		private long value;
		
		public GPIO(GPIOS p, GPIO_Type t)
		{
			pin = p;
			type = t;
		}
		
		public void SetValue(long v)
		{
			// Only 0 and 1 are stored; any other value leaves the previous value unchanged.
			if(v >= 0 && v <= 1)
			{
				value = v;
			}
		}
		
		public GPIOS Pin()
		{
			return pin;
		}
		
		public long Value()
		{
			return value;
		}
		
		public GPIO_Type Type()
		{
			return type;
		}
	}
}
