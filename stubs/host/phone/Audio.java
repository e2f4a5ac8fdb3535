/*
 * Written shorts go into a fixed ring of 8000 samples, and each write reports all of them as
 * taken. played() copies the newest min(count, 8000) oldest-first, then empties the ring, so after
 * 10000 writes it returns samples 2000 to 9999.
 */
package phone;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the phone's sound: its media player, earpiece and audio focus. The media player
 * plays whatever sound the app gives it (Robolectric's needs to be told the clip: its default one,
 * a second long). Robolectric's AudioTrack drops 16-bit samples written as shorts; here the
 * earpiece plays them and keeps the last second of them (played()). focus(change) is another app
 * taking or giving back the audio focus: the system tells the app that last asked for it.
 */
@Implements(AudioTrack.class)
public class Audio extends ShadowAudioTrack {

	private static final short[] last = new short[8000];
	private static int count;

	/** Called by Phone as the phone starts. */
	static void start() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (last) {
			for (int i = 0; i < size; i++) {
				last[count++ % last.length] = data[offset + i];
			}
		}
		return size;
	}

	/** What the earpiece played since the last call, oldest first (at most a second of it). */
	public static short[] played() {
		synchronized (last) {
			int n = Math.min(count, last.length);
			short[] out = new short[n];
			for (int i = 0; i < n; i++) {
				out[i] = last[(count - n + i) % last.length];
			}
			count = 0;
			Arrays.fill(last, (short) 0);
			return out;
		}
	}

	/** Another app takes (a loss) or gives back (a gain) the audio focus. */
	public static void focus(int change) {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest request = ((ShadowAudioManager) Shadow.extract(audio))
				.getLastAudioFocusRequest();
		request.listener.onAudioFocusChange(change);
	}
}
