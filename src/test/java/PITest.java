/*
 * Checks that a GPIO keeps its pin and PWM type, and that SetValue(5) after SetValue(1) leaves
 * Value at 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PITest
{
	@Test
	public void pinKeepsItsPinTypeAndAValueOfZeroOrOne()
	{
		PI.GPIO pin = new PI().new GPIO(PI.GPIOS.GPIO18, PI.GPIO_Type.PWM);
		assertEquals(PI.GPIOS.GPIO18, pin.Pin());
		assertEquals(PI.GPIO_Type.PWM, pin.Type());
		pin.SetValue(1);
		pin.SetValue(5);
		assertEquals(1, pin.Value());
	}
}
