package com.melvelin.SpaceShooter2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part, run by the README's start command: Android launches MainActivity, then the
 * calls a Unity script makes. The ports are the loopback pipes that the command makes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		MainActivity activity = JobsTest.launch();
		System.out.println("launched " + activity.getClass().getName() + ", context " + MainActivity.context);

		// no device on port 9: the error is reported and the run goes on
		activity.OpenSerialPort(9, 115200);

		activity.OpenSerialPort(2, 115200);
		activity.setVERIFY_CODE(0);
		for (byte[] payload : new byte[][] {{1, 2, 3}, {0x7F, 0}})
		{
			activity.SendCmd((byte) (0x10 + payload.length), payload, payload.length);
			byte[] got = JobsTest.poll(activity::CheckCmd, ret -> ret[0] == 1);
			System.out.println("cabinet frame: cmd " + got[1] + ", payload "
					+ Arrays.toString(Arrays.copyOfRange(got, 2, 2 + payload.length)) + ", Count " + activity.Count());
		}

		activity.OpenLeYaoYaoPort(3, 115200);
		activity.SendLeYaoYaoCmd((byte) 0x33, new byte[] {4, 5}, 5);
		byte[] got = JobsTest.poll(activity::CheckLeYaoYaoCmd, ret -> ret[0] == 1);
		System.out.println("LeYaoYao frame: cmd " + got[1] + ", frame length " + got[2] + ", payload "
				+ Arrays.toString(Arrays.copyOfRange(got, 3, got[2] - 3)));

		SerialPortBase port = SerialPortBase.getInstance();
		port.OpenSerialPort(4, 9600);
		port.SendCmd(new byte[] {(byte) 0xAA, 0x01, 0x55}, 3);
		System.out.println("raw bytes: " + Arrays.toString(JobsTest.poll(port::CheckCmd, ret -> ret.length > 0)));
		port.CloseSerialPort();

		System.out.println("GetMinN(7, 3) = " + activity.GetMinN(7, 3));
	}
}
