package com.melvelin.SpaceShooter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each job as Unity uses it, over named pipes that loop every frame back like a cable. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
	static final String TO_SCRIPT = "ScriptPoint.LogErrorFromAndroid: ";

	@Rule
	public TemporaryFolder dev = new TemporaryFolder();

	/**
	 * Set before every test so that /dev/ttySn resolves inside this test's own folder.
	 */
	@Before
	public void pointSerialPortsAtTheFolder()
	{
		System.setProperty("serialport.dev", dev.getRoot().getPath());
	}

	void pipe(String name) throws Exception
	{
		assertEquals(0, new ProcessBuilder("mkfifo", new File(dev.getRoot(), name).getPath()).start().waitFor());
	}

	/**
	 * Starts the app through the package's launch intent, so the cast also checks that the
	 * launcher is MainActivity. setup() carries the activity through create, start and resume.
	 */
	static MainActivity launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	static List<String> logs(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/**
	 * Data comes back asynchronously, so this retries up to 500 times at 10 ms intervals, about 5
	 * seconds, before failing.
	 */
	static byte[] poll(Supplier<byte[]> check, Predicate<byte[]> done) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			byte[] got = check.get();
			if (done.test(got))
				return got;
			Thread.sleep(10);
		}
		fail("nothing came back over the pipe");
		return null;
	}

	@Test
	public void launcherStartsMainActivityWhichKeepsTheContext() throws Exception
	{
		// Cleared first so the assertion shows that launching is what sets it.
		MainActivity.context = null;
		MainActivity activity = launch();
		assertEquals("com.melvelin.SpaceShooter2", activity.getPackageName());
		assertSame(RuntimeEnvironment.getApplication(), MainActivity.context);
	}

	@Test
	public void openSerialPortReportsToUnity() throws Exception
	{
		pipe("ttyS2");
		launch().OpenSerialPort(2, 115200);
		assertTrue(logs("Unity").containsAll(List.of(TO_SCRIPT + " zzz open ok ", TO_SCRIPT + " SetKey ok 1152 3648")));
	}

	@Test
	public void openSerialPortWithNoDeviceReportsAndReturnsEvenWithAnotherPortOpen() throws Exception
	{
		pipe("ttyS2");
		MainActivity activity = launch();
		activity.OpenSerialPort(2, 115200);
		// Port 9 has no pipe, so this open fails while ttyS2 is still open.
		activity.OpenSerialPort(9, 115200);
		List<String> unity = logs("Unity");
		assertEquals(TO_SCRIPT + " zzz mSerialPort == null ", unity.get(unity.size() - 1));
	}

	@Test
	public void framesComeBackOverTheCabinetPortBeforeAndAfterSetVerifyCode() throws Exception
	{
		pipe("ttyS2");
		MainActivity activity = launch();
		activity.OpenSerialPort(2, 115200);
		activity.SendCmd((byte) 5, new byte[] {1, 2, 3}, 3);
		assertArrayEquals(new byte[] {1, 5, 1, 2, 3}, Arrays.copyOf(poll(activity::CheckCmd, got -> got[0] == 1), 5));

		// Frames must still round-trip after this call, since the same activity both sends and
		// checks them.
		activity.setVERIFY_CODE(0);
		assertTrue(logs("Unity").contains(TO_SCRIPT + " setVERIFY_CODE ok 155"));
		activity.SendCmd((byte) 6, new byte[] {4}, 1);
		assertArrayEquals(new byte[] {1, 6, 4}, Arrays.copyOf(poll(activity::CheckCmd, got -> got[0] == 1), 3));
	}

	@Test
	public void getMinN() throws Exception
	{
		assertEquals(-3, launch().GetMinN(4, -3));
	}

	@Test
	public void leYaoYaoFramesComeBackThroughMainActivity() throws Exception
	{
		pipe("ttyS3");
		MainActivity activity = launch();
		// The open on port 9 fails and the open on port 3 succeeds, showing that a failed open
		// does not block a later one.
		activity.OpenLeYaoYaoPort(9, 9600);
		activity.OpenLeYaoYaoPort(3, 9600);
		activity.SendLeYaoYaoCmd((byte) 7, new byte[] {8, 9}, 5);
		assertArrayEquals(new byte[] {1, 7, 8, 8, 9},
				Arrays.copyOf(poll(activity::CheckLeYaoYaoCmd, got -> got[0] == 1), 5));
	}

	@Test
	public void leYaoYaoOpensAPortByNameAndClosesIt() throws Exception
	{
		pipe("ttyS5");
		LeYaoYao leYaoYao = new LeYaoYao();
		leYaoYao.OpenSerialPort("ttyS5", 9600);
		leYaoYao.SendCmd((byte) 1, new byte[0], 3);
		assertEquals(1, poll(leYaoYao::CheckCmd, got -> got[0] == 1)[1]);

		leYaoYao.CloseSerialPort();
		// Once the port is closed, the send fails, and the IOException is logged under
		// "LeYaoYao-SendCmd".
		leYaoYao.SendCmd((byte) 1, new byte[0], 3);
		List<String> sent = logs("LeYaoYao-SendCmd");
		assertTrue(sent.get(sent.size() - 1).contains("IOException"));
		// Opening a missing device has no assertion; the call only has to return without throwing.
		leYaoYao.OpenSerialPort("ttyS9", 9600);
	}

	@Test
	public void serialPortBaseSendsAndDrainsRawBytesThenCloses() throws Exception
	{
		pipe("ttyS4");
		SerialPortBase port = SerialPortBase.getInstance();
		port.OpenSerialPort(4, 9600);
		// With nothing sent yet, CheckCmd returns an empty array and logs its start and end lines.
		assertEquals(0, port.CheckCmd().length);
		assertTrue(logs("Unity").containsAll(List.of(TO_SCRIPT + " zzz SerialPortBase CheckCmd start ",
				TO_SCRIPT + " zzz SerialPortBase CheckCmd end ")));

		byte[] raw = {(byte) 0xAA, 0, 0x55};
		port.SendCmd(raw, 3);
		// SerialPortBase adds no framing: the three raw bytes come back unchanged.
		assertArrayEquals(raw, poll(port::CheckCmd, got -> got.length > 0));

		port.CloseSerialPort();
		port.SendCmd(raw, 3);
		List<String> sent = logs("SendCmd");
		assertTrue(sent.get(sent.size() - 1).contains("IOException"));
		port.OpenSerialPort(9, 9600);
	}
}
