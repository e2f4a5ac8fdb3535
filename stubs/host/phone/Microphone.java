package phone;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands in for the phone's microphone behind MediaRecorder. Robolectric's recorder writes nothing;
 * here, when the recording stops, what the microphone heard between start and stop (a quiet room's
 * noise) is in the output file, 2 bytes for each millisecond of the phone's clock (16 kbit/s).
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	private long started;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		// A real recorder writes encoded audio in its output format; this writes raw random bytes.
		byte[] heard = new byte[(int) (SystemClock.uptimeMillis() - started) * 2];
		new SecureRandom().nextBytes(heard);
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			try {
				out.write(heard);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
