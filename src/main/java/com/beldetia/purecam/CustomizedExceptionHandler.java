/*
 * Turns an uncaught exception's stack trace into text, saves it as a timestamped file under a
 * crash-report folder when a local path was given, and then passes the same exception to the
 * handler that was the default when this object was built. The previous default is read in the
 * constructor, so the object must be constructed before it is installed as the default handler.
 */
package com.beldetia.purecam;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Handler that was the default at construction; every crash ends up there after the optional
	 * file write.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String localPath;

	/**
	 * if localPath is null, crash reports will not be written to a file
	 */
	public CustomizedExceptionHandler(String localPath) {
		this.localPath = localPath;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The trace is rendered to a string first, so the same text can be written to the file.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		if (localPath != null) {
			writeToFile(stacktrace);
		}
		// Forwarding comes after the write, so the report is on disk before the previous handler
		// gets control.
		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String stackTrace) {
		try {
			File mCrashDirectory = new File(localPath, "PureCam_Crash_Reports");
			if (!mCrashDirectory.exists()) {
				mCrashDirectory.mkdirs();
			}  // if (!mCrashDirectory.exists())

			// Create a filename for the crash report
			// YYYY_MM_DD_HH_mm_ss.STACKTRACE
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String currentDateAndTime = formatter.format(new Date());
			// The name has one-second resolution: two crashes in the same second share a name, and
			// FileWriter, opened without append, replaces the first report.
			String fileName = currentDateAndTime + ".STACKTRACE";

			File mCrashReport = new File(mCrashDirectory, fileName);

			// Write the crash report to a file
			FileWriter fileWriter = new FileWriter(mCrashReport);
			fileWriter.append(stackTrace);

			fileWriter.flush();
			fileWriter.close();
		} catch (Exception e) {
			// A failed write is only logged, so the exception still reaches the previous handler.
			Log.e("ExceptionHandler", e.getMessage());
		}
	}
}
