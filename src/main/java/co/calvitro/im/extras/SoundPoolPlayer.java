package co.calvitro.im.extras;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import co.calvitro.im.database.PrefManager;

/**
 * Plays the short in-app sounds of the chat screen: one for a new message, one for a sent
 * message. The app ships no sound files, so both are ToneGenerator beeps on the notification
 * stream. Nothing plays while super silent mode is on (read from PrefManager at start; the
 * caller saves changes there) or between onPause and onResume. The service's callbacks play from
 * other threads, hence the synchronized access to the generator.
 */
public class SoundPoolPlayer {

	private static final int VOLUME = 80;
	private static final int NEW_MESSAGE_MS = 150;
	private static final int MESSAGE_SENT_MS = 80;

	private ToneGenerator toneGenerator;
	private boolean superSilent;

	public SoundPoolPlayer(Context context) {
		superSilent = PrefManager.getInstance(context).isSilent();
		createToneGenerator();
	}

	private synchronized void createToneGenerator() {
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME);
		} catch (RuntimeException e) {
			// the audio system refused a generator; stay quiet
			toneGenerator = null;
		}
	}

	public void playNewMessage() {
		play(ToneGenerator.TONE_PROP_ACK, NEW_MESSAGE_MS);
	}

	public void playMessageSent() {
		play(ToneGenerator.TONE_PROP_BEEP, MESSAGE_SENT_MS);
	}

	private synchronized void play(int tone, int durationMs) {
		if (superSilent || toneGenerator == null)
			return;
		toneGenerator.startTone(tone, durationMs);
	}

	public boolean isSuperSilent() {
		return superSilent;
	}

	public void enableSuperSilence() {
		superSilent = true;
	}

	public void disableSuperSilence() {
		superSilent = false;
	}

	public void onPause() {
		release();
	}

	public void onResume() {
		if (toneGenerator == null)
			createToneGenerator();
	}

	public synchronized void release() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
