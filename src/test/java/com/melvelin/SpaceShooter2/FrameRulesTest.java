/*
 * Checks how MainActivity and LeYaoYao parse received bytes, using frames that each class's own
 * SendCmd writes. The frame helpers capture those frames in memory, and the tests damage or split
 * some of them. They then feed every piece through onDataReceived and read the outcome from
 * CheckCmd. Each test builds fresh instances, so no buffered bytes carry over between tests.
 */
package com.melvelin.SpaceShooter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framing rules, fed straight into the ring buffers with frames built by the senders. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest
{
	/**
	 * Replaces mOutputStream with an in-memory buffer so the bytes SendCmd writes can be returned
	 * instead of reaching a port; the length argument is the payload length.
	 */
	static byte[] frame(MainActivity activity, int cmd, byte[] payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		activity.mOutputStream = out;
		activity.SendCmd((byte) cmd, payload, payload.length);
		return out.toByteArray();
	}

	/**
	 * LeYaoYao's SendCmd is given payload length plus 3, the same convention JobsTest uses (5 for
	 * two payload bytes).
	 */
	static byte[] frame(LeYaoYao leYaoYao, int cmd, byte[] payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		leYaoYao.mOutputStream = out;
		leYaoYao.SendCmd((byte) cmd, payload, payload.length + 3);
		return out.toByteArray();
	}

	@Test
	public void mainActivityCheckCmdSkipsJunkBadChecksumsCutFramesAndLongLengths()
	{
		MainActivity activity = new MainActivity();
		activity.SetKey(0, 0);
		byte[] badSum = frame(activity, 1, new byte[] {10, 20});
		// Flipping the low bit of the last byte spoils the trailing byte, which the test name
		// treats as the checksum.
		badSum[badSum.length - 1] ^= 1;
		// Only the first 3 bytes are kept, so this frame never completes.
		byte[] cut = Arrays.copyOf(frame(activity, 2, new byte[] {30, 40}), 3);
		for (byte[] bytes : new byte[][] {{5, 6}, badSum, cut, frame(activity, 3, new byte[] {50, 60})})
			activity.onDataReceived(bytes, bytes.length);
		// After junk, a bad checksum and a cut frame, the only intact frame (cmd 3, payload 50,
		// 60) comes out, flagged by a leading 1.
		assertArrayEquals(new byte[] {1, 3, 50, 60}, Arrays.copyOf(activity.CheckCmd(), 4));

		byte[] tooLong = frame(activity, 4, new byte[99]);
		activity.onDataReceived(tooLong, tooLong.length);
		// A leading 0 means no frame was found.
		assertEquals(0, activity.CheckCmd()[0]);
	}

	@Test
	public void leYaoYaoCheckCmdSkipsNoEndFlagAndLongLengthsAndCompletesAPartialFrame()
	{
		LeYaoYao leYaoYao = new LeYaoYao();
		byte[] noEnd = frame(leYaoYao, 1, new byte[] {10});
		// Zeroing the last byte removes the end flag.
		noEnd[noEnd.length - 1] = 0;
		byte[] good = frame(leYaoYao, 3, new byte[] {50, 60});
		// The hand-built frame carries the length byte 125, which is too long. The third piece is
		// only the first 4 bytes of a good frame.
		for (byte[] bytes : new byte[][] {noEnd, {(byte) 0xAA, 125, 2, 1, 0, (byte) 0xDD}, Arrays.copyOf(good, 4)})
			leYaoYao.onDataReceived(bytes, bytes.length);
		assertEquals(0, leYaoYao.CheckCmd()[0]);

		// The rest of the good frame arrives in a second call, so the parser must keep the partial
		// frame between calls.
		leYaoYao.onDataReceived(Arrays.copyOfRange(good, 4, good.length), good.length - 4);
		assertArrayEquals(new byte[] {1, 3, 8, 50, 60}, Arrays.copyOf(leYaoYao.CheckCmd(), 5));
	}

	@Test
	public void countAcrossTheWrap()
	{
		MainActivity activity = new MainActivity();
		// 100 Data() reads move the read position up to the write position, so the 50 later bytes
		// are counted from there.
		activity.onDataReceived(new byte[100], 100);
		for (int i = 0; i < 100; i++)
			activity.Data();
		activity.onDataReceived(new byte[50], 50);
		assertEquals(50, activity.Count());
	}
}
