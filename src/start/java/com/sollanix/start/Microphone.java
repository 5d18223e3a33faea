package com.sollanix.start;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's microphone for the Device: what a MediaRecorder records from start to stop lands in
 * its output file as AMR-NB (12.2 kbit/s, 20 ms a frame) of silence, as a phone in a quiet cab
 * would write it. Robolectric's own recorder writes nothing.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
	private long started;

	@Override
	@Implementation
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		if (getOutputPath() == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write("#!AMR\n".getBytes("US-ASCII"));
			for (long ms = SystemClock.uptimeMillis() - started; ms > 0; ms -= 20) {
				byte[] frame = new byte[32];
				frame[0] = 0x3C; // mode 7 (12.2 kbit/s), quality bit set
				out.write(frame);
			}
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
