/*
 * Drives a serial device that uses a framed protocol. A background thread copies every byte read
 * from the port into a 128-byte ring buffer, and the caller polls CheckCmd to pull bytes back out
 * and assemble frames. SendCmd builds outgoing frames in OutCmdBuf with the same layout CheckCmd
 * parses: 0xAA, a length byte, 0x02, the command, the payload, an XOR checksum and 0xDD.
 * OpenSerialPort must run first, since it sets the streams that SendCmd and the reader thread use.
 * The reader thread advances GetIn and the polling side advances GetRead.
 */
package com.melvelin.SpaceShooter2;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LeYaoYao
{
	public void OpenSerialPort(int portno, int baudrate)
	{
		try
		{
			// The number is appended to /dev/ttyS, so 2 opens /dev/ttyS2. On SecurityException or
			// IOException the error is only printed, and mSerialPort keeps the value it had
			// before.
			mSerialPort = new SerialPort(new File("/dev/ttyS" + portno), baudrate, 0);
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Without a port, no streams or reader thread are created, so SendCmd can only work after
		// an open that succeeded.
		if (mSerialPort == null)
			return;

		mOutputStream = mSerialPort.getOutputStream();
		mInputStream = mSerialPort.getInputStream();
		mReadThread = new ReadThread();
		mReadThread.start();
	}

	/**
	 * Works like the numeric overload but takes the device name under /dev directly, so "ttyUSB0"
	 * opens /dev/ttyUSB0.
	 */
	public void OpenSerialPort(String portno, int baudrate)
	{
		try
		{
			mSerialPort = new SerialPort(new File("/dev/" + portno), baudrate, 0);
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		if (mSerialPort == null)
			return;

		mOutputStream = mSerialPort.getOutputStream();
		mInputStream = mSerialPort.getInputStream();
		mReadThread = new ReadThread();
		mReadThread.start();
	}

	public void CloseSerialPort()
	{
		if (mSerialPort != null)
		{
			mSerialPort.close();
			mSerialPort = null;
		}
	}

	/**
	 * len covers the length byte, 0x02, the command and len - 3 payload bytes taken from buf. With
	 * len = 5, buf[0..1] goes to indices 4-5, the XOR of indices 1-5 lands at 6 and 0xDD at 7, and
	 * 8 bytes (len + 3) are written. buf must hold at least len - 3 bytes.
	 */
	public void SendCmd(byte cmd, byte[] buf, int len)
	{
		Log.v("LeYaoYao-SendCmd", cmd + "-" + len);
		byte xorSum;
		int i;
		byte j;

		OutCmdBuf[0] = (byte) 0xAA;
		OutCmdBuf[1] = (byte) len;
		OutCmdBuf[2] = 0x02;
		OutCmdBuf[3] = cmd;
		for (j = 0; j < len - 3; j++)
		{
			OutCmdBuf[4 + j] = buf[j];
		}

		xorSum = 0;
		for (j = 0; j < len; j++)
		{
			xorSum ^= OutCmdBuf[1 + j];
		}
		OutCmdBuf[len + 1] = xorSum;
		OutCmdBuf[len + 2] = (byte) 0xDD;

		try
		{
			mOutputStream.write(OutCmdBuf, 0, len + 3);

			String Outs = "";
			for (i = 0; i < len + 3; i++)
			{
				Outs += Integer.toHexString(OutCmdBuf[i] & 0xFF) + "-";
			}
			Log.v("LeYaoYao-SendCmd", Outs);
		} catch (IOException e)
		{
			e.printStackTrace();
			Log.v("LeYaoYao-SendCmd", e.toString());
		}
	}

	/**
	 * Parser state kept between calls. LYY_CmdStatue is the step: 0 waits for 0xAA, 1 reads the
	 * length, 2 and 3 read the header bytes, and 4 reads up to the end. CmdIn is the next write
	 * index and CmdLen the full frame size, so a frame split across polls resumes where it
	 * stopped.
	 */
	int LYY_CmdStatue;
	byte CmdBuf[] = new byte[1024];
	int CmdIn,CmdLen;
	/**
	 * Consumes buffered bytes until one frame completes or the ring is empty. The 100-byte result
	 * has [0] = 1 when a frame was found and 0 otherwise, [1] the command, [2] the total frame
	 * length, and the payload from index 3.
	 */
	public byte[] CheckCmd()
	{
		String Outs = "";
		byte LYY_start_flag = (byte) 0xAA, LYY_end_flag = (byte) 0xDD;
		byte[] retBuf = new byte[100];
	    retBuf[0] = 0;
		while ( GetIn != GetRead )
		{
			byte c = Data();

			// frame: start flag, length, 2 header bytes, payload, checksum, end flag
			switch(LYY_CmdStatue)
			{
				case 0:
					if( LYY_start_flag == c )
					{
						Log.v("LeYaoYao-start", c + "");
						CmdBuf[0] = c;
						CmdIn = 1;
						LYY_CmdStatue = 1;
					}
					break;
				case 1:
					CmdBuf[1] = c;
					CmdIn = 2;
					// Total frame size is the length byte plus the start flag, checksum and end
					// flag, so a length of 5 gives 8 with a 2-byte payload. The byte cast wraps,
					// so large length bytes can come out zero or negative. Those, and any payload
					// over 97 bytes (the room after retBuf's three header slots), send the parser
					// back to waiting for 0xAA.
					CmdLen = (byte) (c + 3);
					if( CmdLen <= 0 || CmdLen - 6 > retBuf.length - 3 )
					{
						LYY_CmdStatue = 0;
						break;
					}
					LYY_CmdStatue = 2;
					break;
				case 2:
					CmdBuf[2] = c;
					CmdIn = 3;
					LYY_CmdStatue = 3;
					break;
				case 3:
					CmdBuf[3] = c;
					CmdIn = 4;
					LYY_CmdStatue = 4;
					break;
				case 4:
					CmdBuf[CmdIn] = c;
					CmdIn++;
					if( CmdIn >= CmdLen )
					{
						LYY_CmdStatue = 0;
						// The end flag sits at CmdLen - 1. On a mismatch the state is already 0,
						// so the frame is discarded and scanning goes on with the next byte.
						if( LYY_end_flag == CmdBuf[CmdLen-1] )
						{
							int i;
							byte sum = 0;
							for( i = 0; i < CmdLen - 3; i++ )
							{
								sum ^= CmdBuf[1+i];
							}
							LYY_CmdStatue = 0;
						    retBuf[0] = 1;
						    retBuf[1] = CmdBuf[3];
						    retBuf[2] = (byte) CmdLen;
							Outs += Integer.toHexString(CmdBuf[3]);
							// Payload length is CmdLen minus six framing bytes: start, length, the
							// 0x02 slot, command, checksum and end.
							for( i = 0; i < CmdLen - 6; i++ )
							{
							    retBuf[3+i] = CmdBuf[4+i];
								Outs += Integer.toHexString(CmdBuf[4+i])+"-";
							}
							Log.v("LeYaoYao-Cmd",Outs);
						    return retBuf;
						}
					}
					break;
			}
		}
		return retBuf;
	}

	// 接收循环开始
	public ReadThread mReadThread;

	/**
	 * Blocks on read and hands each chunk to onDataReceived. It stops on interruption, on an
	 * IOException or when the input stream is null.
	 */
	private class ReadThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			while (!isInterrupted())
			{
				int size;
				try
				{
					if (mInputStream == null)
						return;
					size = mInputStream.read(buffer);
					if (size > 0)
					{
						onDataReceived(buffer, size);
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					return;
				}
			}
		}
	}

	// 接收循环结束
	public SerialPort mSerialPort;
	public OutputStream mOutputStream;
	public byte OutCmdBuf[] = new byte[1024];
	public InputStream mInputStream;
	byte buffer[] = new byte[4096];

	//// GetBuf 自动接收的数据
	public static final int BUFFER_LEN = 128;
	byte GetBuf[] = new byte[BUFFER_LEN];
	/**
	 * GetIn is where the next received byte goes and GetRead is the next byte to hand out. Equal
	 * values mean the ring is empty.
	 */
	volatile int GetIn,GetRead;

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
	 * Number of unread bytes, counting across the wrap. For example, GetIn 3 and GetRead 120 give
	 * 128 - 120 + 3 = 11.
	 */
	public int Count()
	{

		if (GetIn >= GetRead)
			return (GetIn - GetRead);

		return (BUFFER_LEN - GetRead + GetIn);
	}
	public byte getVERIFY_CODE() {
		return VERIFY_CODE;
	}
	public void setVERIFY_CODE(byte vERIFY_CODE) {
		VERIFY_CODE = vERIFY_CODE;
	}
	public byte VERIFY_CODE = 0x1e;
}
