/*
 * Provides one shared serial link that passes raw bytes without framing. A reader thread copies
 * incoming data into a 1024-byte ring, CheckCmd drains whatever has arrived, and SendCmd writes a
 * caller-built buffer unchanged. getInstance creates the single object on first use, under a lock
 * on the class. OpenSerialPort must succeed before SendCmd, because it sets the output stream.
 */
package com.melvelin.SpaceShooter2;

import android.util.Log;

import android_serialport_api.SerialPort;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortBase
{
	private static SerialPortBase instance = null; 
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static SerialPortBase getInstance()
	{
		if (instance == null)
		{
			synchronized (SerialPortBase.class)
			{
				if (instance == null)
				{
					instance = new SerialPortBase();
				}
			}
		}
		return instance;
	}
	
	public void OpenSerialPort(int portno, int baudrate)
	{
		try
		{
			mSerialPort = new SerialPort(new File("/dev/ttyS" + portno), baudrate, 0);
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
	 * Writes the first len bytes of buf and logs them as signed decimal values separated by
	 * dashes.
	 */
	public void SendCmd(byte[] buf, int len)
	{
		try
		{
			String Outs = "";
			mOutputStream.write(buf, 0, len);
			
			for (int i = 0; i < len; i++)
			{
				Outs += buf[i] + "-";
			}
			
			Log.v("SendCmd", Outs);
		} catch (IOException e)
		{
			e.printStackTrace();
			Log.v("SendCmd", e.toString());
		}
	}

	/**
	 * Takes at most 1024 bytes per call and returns an array sized to exactly what was read, which
	 * is empty when nothing has arrived. The two Unity messages mark the start and end of each
	 * call.
	 */
	public byte[] CheckCmd()
	{
		UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid", " zzz SerialPortBase CheckCmd start ");
		int Index = 0;
		byte[] buf = new byte[BUFFER_LEN];
		while ( GetIn != GetRead )
		{
			buf[Index++] = Data();
			if (Index >= buf.length)
				break;
		}

		byte[] retBuf = new byte[Index];
		for(int i = 0; i < Index; i++)
			retBuf[i] = buf[i];
		UnityPlayer.UnitySendMessage("ScriptPoint", "LogErrorFromAndroid", " zzz SerialPortBase CheckCmd end ");
		return retBuf;
	}

	// 接收循环开始
	public ReadThread mReadThread;

	/**
	 * Copies each chunk read from the port into the ring. It stops on interruption, on an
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
	public InputStream mInputStream;
	byte buffer[] = new byte[4096];

	//// GetBuf 自动接收的数据
	public static final int BUFFER_LEN = 1024;
	byte GetBuf[] = new byte[BUFFER_LEN];
	/**
	 * GetIn is written by the reader thread and GetRead by Data. Equal values mean nothing is
	 * waiting.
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
	 * Unread bytes counted across the wrap. For example, GetIn 10 and GetRead 1000 give 1024 -
	 * 1000 + 10 = 34.
	 */
	public int Count()
	{

		if (GetIn >= GetRead)
			return (GetIn - GetRead);

		return (BUFFER_LEN - GetRead + GetIn);
	}
}
