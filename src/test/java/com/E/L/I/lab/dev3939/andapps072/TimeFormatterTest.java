/*
 * Pins TimeFormatter.format on milliseconds: negatives give 0:00, part seconds drop (5999 gives
 * 0:05), and an hour or more adds an hours field.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
	@Test
	public void formatsZeroSecondsMinutesAndHours()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:05", TimeFormatter.format(5999));
		assertEquals("3:07", TimeFormatter.format(187000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
