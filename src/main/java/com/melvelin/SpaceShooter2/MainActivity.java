/*
 * Hosts the Unity player and offers public serial-port methods. OpenSerialPort opens the port,
 * sets the masking key, then starts a thread that copies incoming bytes into a 128-byte ring.
 * CheckCmd polls that ring and rebuilds frames that start with a high-bit byte, unmasking the body
 * with the key and checking a seven-bit additive checksum seeded with VERIFY_CODE. SendCmd builds
 * the matching outgoing frame. Status and errors go to the Unity object ScriptPoint through its
 * LogErrorFromAndroid method, and a second protocol is reached through a LeYaoYao instance.
 */
package com.melvelin.SpaceShooter2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the application context in a static field so it can be reached without an activity
		// reference.
		context = getApplicationContext();
	}

	// java接收循环开始

	Handler handler = new Handler()
	{
		// Does one blocking read on the thread the handler runs on and pushes any bytes into the
		// ring. Every exception, including a failed read, is swallowed.
		public void handleMessage(Message msg)
		{
			try
			{
				int size = 0;
				if (mInputStream == null)
					return;
				size = mInputStream.read(buffer);
				if (size > 0)
				{
					onDataReceived(buffer, size);
				}
			} catch (Exception e)
			{
			}
		}
	};

	private class ReadThread extends Thread
	{
		@Override
		public void run()
		{
			while (!isInterrupted())
			{

				int size = 0;
				try
				{
					// Until OpenSerialPort assigns the input stream, the loop keeps checking
					// instead of exiting. Any exception from read ends the thread.
					if (mInputStream == null)
						continue;
					size = mInputStream.read(buffer);

					if (size > 0)
					{
						onDataReceived(buffer, size);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
			}
		}
	}

	// java接收循环结束

	// 串口部分开始
	public SerialPort mSerialPort;
	public OutputStream mOutputStream;
	public InputStream mInputStream;
	byte buffer[] = new byte[8192];
	byte adbuffer[] = new byte[8192];

	// java接收循环开始，可以自动接收
	public ReadThread mReadThread;
	
	public void OpenSerialPort(int portno, int baudrate)
	{
		// Cleared first so that a failed open shows up as null below, rather than leaving an
		// earlier port in place.
		mSerialPort = null;
		try
		{
			mSerialPort = new SerialPort(new File("/dev/ttyS" + portno), baudrate, 0);
			// 2为ttyS2
		} catch (SecurityException e)
		{
			e.printStackTrace();
			Log.e("zzz", " OpenSerialPortAn SecurityException error occurred: " + e.getMessage());
			UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid",
					" zzz SecurityException An error occurred: " + e.getMessage());
		} catch (IOException e)
		{
			e.printStackTrace();
			Log.e("zzz", " OpenSerialPort An error occurred: " + e.getMessage());
			UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid",
					" zzz An error IOException occurred: " + e.getMessage());
		}

		if (mSerialPort == null)
		{
			UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid", " zzz mSerialPort == null ");
			return;
		}

		UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid", " zzz open ok ");

		// The key is set before the reader thread starts, because CheckCmd unmasks incoming bytes
		// with it and SendCmd masks outgoing ones.
		SetKey(0, 0);

		mOutputStream = mSerialPort.getOutputStream();
		mInputStream = mSerialPort.getInputStream();
		mReadThread = new ReadThread();
		mReadThread.start();
	}

	public byte VERIFY_CODE = 87;
	public byte[] OutCmdBuf = new byte[8192];

	/**
	 * Byte 0 is the command with the high bit set, byte 1 is the seven-bit length, then come len
	 * payload bytes and a checksum, len + 3 bytes in all. Each byte is added to the sum before it
	 * is masked, so the sum covers the plain data.
	 */
	public void SendCmd(byte cmd, byte[] buf, int len)
	{
		byte xorSum;
		int i, max;

		OutCmdBuf[0] = (byte) (0x80 | cmd);
		OutCmdBuf[1] = (byte) (len & 0x7F);
		for (i = 0; i < len; i++)
			OutCmdBuf[2 + i] = buf[i];

		// additive checksum over header and payload; payload is XOR-masked with the key
		max = len + 2;
		xorSum = VERIFY_CODE;
		for (i = 0; i < max; i++)
		{
			xorSum += OutCmdBuf[i];
			if (i >= 2)
				OutCmdBuf[i] ^= key[(i - 2) % 8];
		}
		// After the loop i equals len + 2, so the checksum takes the next key byte in sequence,
		// key[len % 8]. For len 2, the payload is masked with key[0] and key[1] and the checksum
		// with key[2]. CheckCmd unmasks every byte from index 2 on, including the checksum, the
		// same way.
		xorSum ^= key[(i - 2) % 8];
		OutCmdBuf[max] = (byte) (xorSum & 0x7F);

		try
		{
			mOutputStream.write(OutCmdBuf, 0, len + 3);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	byte[] key = new byte[8];

	public void SetKey(int k1, int k2)
	{
		// the arguments are ignored; fixed key values are always used
		k1 = 1152;
		k2 = 3648;
		// Each key byte keeps only its low seven bits, so masking a seven-bit byte never sets the
		// high bit that CheckCmd treats as a frame start.
		key[0] = (byte) ((k1 >> 8) & 0x7F);
		key[1] = (byte) ((k1 >> 0) & 0x7F);
		key[2] = (byte) ((k2 >> 8) & 0x7F);
		key[3] = (byte) ((k2 >> 0) & 0x7F);

		// The second four key bytes repeat the first four in the order 2, 0, 3, 1.
		key[4] = key[2];
		key[5] = key[0];
		key[6] = key[3];
		key[7] = key[1];

		UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid", " SetKey ok "+k1+" "+k2);
	}

	public void setVERIFY_CODE(int first)
	{
		// The argument is replaced, so every call sets VERIFY_CODE to 0x9B cast to a byte.
		first = 0x9B;
		VERIFY_CODE = (byte) first;
		UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid", " setVERIFY_CODE ok "+ first);
	}

	public int GetMinN(int i, int j)
	{
		return Math.min(i, j);
	}

	/**
	 * CmdIn persists between CheckCmd calls. A value of 0 means no frame is in progress, 1 means
	 * the command is stored and the length comes next, and higher values are the next write index.
	 */
	byte[] CmdBuf = new byte[8192];
	int CmdIn, CmdLen;

	/**
	 * Returns a 100-byte array: [0] is 1 once a frame passes its checksum and 0 otherwise, [1] is
	 * the command without its high bit, and the payload starts at [2]. Bytes that arrive without
	 * the high bit while no frame is in progress are ignored.
	 */
	public byte[] CheckCmd()
	{
		String Outs = "";
		byte[] retBuf = new byte[100];
		retBuf[0] = 0;
		while (GetIn != GetRead)
		{
			byte c = Data();

			// a byte with the high bit set starts a new frame
			if ((c & 0x80) > 0)
			{
				// Clearing the flag bit leaves the bare command, and any partial frame is
				// abandoned.
				c &= 0x7F;
				CmdBuf[0] = c;
				CmdIn = 1;
				continue;
			}

			if (1 == CmdIn)
			{
				CmdBuf[1] = c;
				CmdIn = 2;
				// CmdLen counts the command, length, payload and checksum, so a length of 2 gives
				// 5. Payloads over 98 bytes, the room after retBuf's two header slots, are
				// dropped.
				CmdLen = c + 3;
				if (CmdLen - 3 > retBuf.length - 2)
				{
					CmdIn = 0;
				}
				continue;
			}

			if (CmdIn >= 2)
			{
				CmdBuf[CmdIn] = (byte) (c ^ key[(CmdIn - 2) % 8]);
				CmdIn++;
				if (CmdIn >= CmdLen)
				{
					CmdIn = 0;
					int i;
					byte XorSum;

					// The sender summed byte 0 with its high bit and this side sums it without.
					// Adding 0x80 changes only the eighth bit, so both sums agree once they are
					// cut to seven bits. The loop stops with i at the checksum index.
					XorSum = VERIFY_CODE;
					for (i = 0; i < CmdLen - 1; i++)
					{
						XorSum += CmdBuf[i];
					}

					XorSum &= 0x7F;
					if (XorSum == CmdBuf[i])
					{
						retBuf[0] = 1;
						retBuf[1] = CmdBuf[0];
						Outs += CmdBuf[0];
						for (i = 0; i < CmdLen - 3; i++)
						{
							retBuf[2 + i] = CmdBuf[2 + i];
							Outs += CmdBuf[3 + i] + "-";
						}
						return retBuf;
					}
				}
			}
		}

		return retBuf;
	}

	// 接收循环开始

	//// GetBuf 自动接收的数据
	public static final int BUFFER_LEN = 128;
	byte[] GetBuf = new byte[BUFFER_LEN];
	volatile int GetIn, GetRead;

	public void onDataReceived(final byte[] buffer, final int size)
	{
		{
			int i;
			for (i = 0; i < size; i++)
			{
				GetBuf[GetIn] = buffer[i];
				GetIn++;
				if (GetIn >= BUFFER_LEN)
				{
					GetIn = 0;
				}
			}
		}
	}

	public byte Data()
	{
		byte c;

		c = GetBuf[GetRead];
		GetRead++;
		if (GetRead >= BUFFER_LEN)
			GetRead = 0;

		return c;
	}

	/**
	 * Unread bytes counted across the wrap. For example, GetIn 5 and GetRead 100 give 128 - 100 +
	 * 5 = 33.
	 */
	public int Count()
	{

		if (GetIn >= GetRead)
			return (GetIn - GetRead);

		return (BUFFER_LEN - GetRead + GetIn);
	}

	// 乐遥遥部分
	public void OpenLeYaoYaoPort(int portno, int baudrate)
	{
		// Every call replaces any earlier LeYaoYao. SendLeYaoYaoCmd and CheckLeYaoYaoCmd need this
		// to have run first.
		leYaoYao = new LeYaoYao();
		leYaoYao.OpenSerialPort(portno, baudrate);
	}

	public void SendLeYaoYaoCmd(byte cmd, byte[] buf, int len)
	{
		leYaoYao.SendCmd(cmd, buf, len);
	}

	public byte[] CheckLeYaoYaoCmd()
	{
		return leYaoYao.CheckCmd();
	}

	private LeYaoYao leYaoYao;

	public static Context context;
}
