/*
 * The device's microphone, for Robolectric's MediaRecorder, which records nothing: while a
 * recorder runs, its output file gets the AMR header and then, as time passes, one 20 ms frame of
 * silence at 12.2 kbit/s (32 bytes) for each 20 ms, as a recorder writes what it hears. As a
 * device's recorder does, stop() throws when no frame was written yet. Named in
 * src/test/resources/robolectric.properties.
 */
package cn.torribex.host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
	private static final int FRAME = 32;
	private volatile Thread recording;
	private volatile int written;

	/** An AMR file of the given number of silent frames. */
	public static byte[] amr(int frames) {
		byte[] file = Arrays.copyOf("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 6 + frames * FRAME);
		for (int i = 0; i < frames; i++) {
			file[6 + i * FRAME] = 0x3C;
		}
		return file;
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		written = 0;
		String path = getOutputPath();
		recording = new Thread(() -> record(path), "microphone");
		recording.start();
	}

	private void record(String path) {
		long begun = System.currentTimeMillis();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(amr(0));
			for (int frames = 0; recording == Thread.currentThread(); Thread.sleep(20)) {
				int heard = (int) (System.currentTimeMillis() - begun) / 20;
				out.write(amr(heard - frames), 6, (heard - frames) * FRAME);
				out.flush();
				frames = heard;
				written = frames;
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	@Implementation
	protected void stop() {
		end();
		super.stop();
		if (written == 0) {
			throw new RuntimeException("stop failed.");
		}
	}

	@Override
	@Implementation
	protected void release() {
		end();
		super.release();
	}

	private void end() {
		Thread t = recording;
		recording = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
