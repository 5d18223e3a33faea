/*
 * Reboots the device by starting su and writing the reboot command to the su process's standard
 * input. It then waits for that process to end.
 */
package com.sollanix.phonetaxi;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class Reboot {
	public static void rebootSU()
	{
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		OutputStreamWriter ow = null;
		StringBuilder sb = new StringBuilder();
		StringBuilder sbError = new StringBuilder();
		String command = "/system/bin/reboot";
		try {
			proc = runtime.exec("su");
			ow = new OutputStreamWriter(proc.getOutputStream());
			ow.write(command);
			ow.flush();
			// Closing the writer ends the shell's input after the single command; the finally
			// block closes it again if an exception came first.
			ow.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (null != ow) {
				try {
					ow.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (null != proc) {
			try {
				// Blocks until the su process exits.
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			@SuppressWarnings("unused")
			int exitcode = proc.exitValue();
		}
	}
}
