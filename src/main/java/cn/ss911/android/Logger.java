/*
 * Writes each message to logcat and, when external storage is mounted, appends it to a text file
 * under <storage>/<tag>/logs. Calls below the current level are dropped, but the ERROR methods
 * skip the check and always write. Each write first settles the current file: on first use, the
 * newest existing log_*.log by name; a fresh file if that one has vanished; and a new timestamped
 * file once the current one passes the size limit. init() should run before logging, since the tag
 * is part of the directory path.
 */
package cn.ss911.android;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Logger
{

	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	private static String TAG = Logger.class.getSimpleName();
	// 默认 info 级别
	private static int logLevel = INFO;
	// 单个日志文件默认 1m
	private static int mSize = 1024 * 1024;
	private static String mCurLogFileName = null;
	private static final String MSG_FORMAT = "[level =  %1$S][time = %2$tF/%2$tT][%1$s = %3$s]\r\n";

	private static int[] levelArr =
	{ DEBUG, INFO, WARN, ERROR };

	public static void init(final String tag, final int size)
	{
		TAG = tag;
		if (size > 0)
		{
			// Size is taken in kilobytes, so 1000 gives 1,024,000 bytes; zero or a negative value
			// keeps the 1 MB default.
			mSize = size * 1024;
		}
	}

	/**
	 * Only the four level constants are accepted; any other value leaves the current level
	 * unchanged.
	 */
	public static void setLogLevel(int level)
	{
		for (int l : levelArr)
		{
			if (level == l)
			{
				logLevel = level;
			}
		}
	}

	public static void d(String msg)
	{
		// Higher constants are more severe; with the default INFO (4), DEBUG (3) fails the check
		// and is skipped.
		if (DEBUG >= logLevel)
		{
			Log.d(TAG, msg);
			log("DEBUG", msg, null);
		}
	}

	public static void i(String msg)
	{
		if (INFO >= logLevel)
		{
			Log.i(TAG, msg);
			log("INFO", msg, null);
		}
	}

	public static void w(String msg)
	{
		if (WARN >= logLevel)
		{
			Log.w(TAG, msg);
			log("WARN", msg, null);
		}
	}

	public static void e(String msg)
	{
		Log.e(TAG, msg);
		log("ERROR", msg, null);
	}

	public static void e(String msg, Throwable e)
	{
		Log.e(TAG, msg, e);
		log("ERROR", msg, e);
	}

	public static void e(Throwable e)
	{
		Log.e(TAG, "", e);
		log("ERROR", "", e);
	}

	/**
	 * Static and synchronized, so concurrent calls agree on mCurLogFileName and never write to the
	 * files at the same time.
	 */
	private static synchronized void log(String level, String msg, Throwable ex)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String path = Environment.getExternalStorageDirectory().getPath() + "/" + TAG + "/logs";
			File curLogFile = null;
			Writer fw = null;
			PrintWriter pw = null;
			try
			{
				if (mCurLogFileName == null)
				{
					initCurLogPath(false, path);
				}

				curLogFile = new File(path, mCurLogFileName);
				if (!curLogFile.exists())
				{
					initCurLogPath(true, path);
					curLogFile = new File(path, mCurLogFileName);
				}

				// Length is checked before appending, so a file can exceed mSize by at most one
				// entry. The new name is stored in mCurLogFileName, and FileWriter creates that
				// file on first append.
				if (curLogFile.length() > mSize)
				{
					// Seconds and milliseconds, so names sort by time.
					SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					String newLogFileName = "log_" + sf.format(new Date()) + ".log";
					curLogFile = new File(path, newLogFileName);
					mCurLogFileName = curLogFile.getName();
				}
				fw = new FileWriter(curLogFile, true);
				pw = new PrintWriter(fw);
				// %1$S prints the level upper-cased and %1$s repeats it as a label; %2$tF and
				// %2$tT give the date and time from the same Date.
				pw.append(String.format(Locale.US, MSG_FORMAT, level, new Date(), msg));
				if (ex != null)
				{
					ex.printStackTrace(pw);
				}
			}
			catch (Exception e)
			{
				Log.e("LibLog", "error in log.", e);
			}
			finally
			{
				try
				{
					if (pw != null)
					{
						pw.close();
					}
					if (fw != null)
					{
						fw.close();
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "", e);
				}
			}
		}
	}

	private static class LogFileNameFilter implements FilenameFilter
	{

		@Override
		public boolean accept(File dir, String filename)
		{
			return filename.startsWith("log_") && filename.endsWith(".log");
		}

	}

	/**
	 * With isNew false, the lexically last log_*.log name is reused; it is the newest because the
	 * timestamp has fixed-width digits. If none exist, or isNew is true, a new file is created
	 * along with any missing directories.
	 */
	private static void initCurLogPath(boolean isNew, String path) throws IOException
	{
		if (!isNew)
		{
			File p = new File(path);
			String[] files = p.list(new LogFileNameFilter());

			if (files == null || files.length == 0)
				isNew = true;
			else
			{
				List<String> fileArr = Arrays.asList(files);
				Collections.sort(fileArr);
				mCurLogFileName = fileArr.get(fileArr.size() - 1);
			}
		}

		if (isNew)
		{
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String logFileName = "log_" + sf.format(new Date()) + ".log";
			File curLog = new File(path, logFileName);
			if (curLog.getParentFile() != null && !curLog.getParentFile().exists())
			{
				curLog.getParentFile().mkdirs();
			}

			curLog.createNewFile();
			mCurLogFileName = curLog.getName();
		}
	}

}
