// Stand-in for the JNI serial port library, which has no build for the JVM: it opens the device
// file for reading and writing with java.io and applies neither baud rate nor flags. The system
// property serialport.dev names a folder that stands for /dev (unset: /dev itself).
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort
{
	private final RandomAccessFile mFile;
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
	{
		String dev = System.getProperty("serialport.dev");
		if (dev != null)
			device = new File(dev, device.getPath().replaceFirst("^/dev/", ""));
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("cannot read and write " + device);
		mFile = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(mFile.getFD());
		mFileOutputStream = new FileOutputStream(mFile.getFD());
	}

	public InputStream getInputStream()
	{
		return mFileInputStream;
	}

	public OutputStream getOutputStream()
	{
		return mFileOutputStream;
	}

	public void close()
	{
		try
		{
			mFile.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
