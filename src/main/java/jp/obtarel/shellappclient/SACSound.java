package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Music and sound effects declared in the sound element of res/xml/shellapp.xml:
 * <pre>
 * &lt;sound&gt;
 *   &lt;music src="bgm_main.ogg"/&gt;
 *   &lt;soundeffect src="se_tap.ogg"/&gt;
 * &lt;/sound&gt;
 * </pre>
 * src is a file in res/raw. The extension is dropped, the same way the callers drop it from the
 * ids they pass, so "bgm_main.ogg" is played as "bgm_main". One music track plays at a time
 * through MediaPlayerWrapper; sound effects are loaded into a SoundPool when declared. Fade
 * durations are in seconds. Meant to be called from the UI thread.
 */
public class SACSound {

	private static final String TAG = SACSound.class.getSimpleName();

	private static final String SRC = "src";

	/**
	 * At most 4 sound effects play at the same time.
	 */
	private static final int MAX_STREAMS = 4;
	private static final long FADE_INTERVAL = 50; // ms

	/**
	 * Holds the application context, so it does not keep an activity alive. The first caller's
	 * context is kept.
	 */
	private static SACSound sInstance = null;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, Integer> mMusics = new HashMap<String, Integer>();
	private final HashMap<String, Integer> mSoundEffects = new HashMap<String, Integer>();
	private final SoundPool mSoundPool;

	private MediaPlayerWrapper mMusic = null;
	private float mVolume = 1;
	private Fade mFade = null;
	// Music plays only while it is paused neither by the page nor by the activity.
	private boolean mMusicPaused = false;
	private boolean mAppPaused = false;

	private SACSound(Context context) {
		mContext = context;
		mSoundPool = new SoundPool.Builder()
				.setMaxStreams(MAX_STREAMS)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
	}

	public static SACSound getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SACSound(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Stops the music, frees the players and drops the instance with its declarations.
	 */
	public static void release() {
		if (sInstance != null) {
			sInstance.releaseMusic();
			// After this, getInstance builds a new pool, and music and sound effects must be
			// declared again.
			sInstance.mSoundPool.release();
			sInstance = null;
		}
	}

	public void addMusic(Map<String, String> attrs) {
		String name = Utils.stripExtensionFromFileName(attrs.get(SRC));
		int res = findRawResource(name);
		if (res == 0) {
			Log.w(TAG, "music not found: " + name);
			return;
		}
		// Declaring the same name twice keeps the last one.
		mMusics.put(name, res);
	}

	public void addSoundeffect(Map<String, String> attrs) {
		String name = Utils.stripExtensionFromFileName(attrs.get(SRC));
		int res = findRawResource(name);
		if (res == 0) {
			Log.w(TAG, "sound effect not found: " + name);
			return;
		}
		// SoundPool loads in the background; playSE before the load ends may be silent.
		mSoundEffects.put(name, mSoundPool.load(mContext, res, 1));
	}

	public void playSE(String name) {
		Integer soundId = mSoundEffects.get(name);
		if (soundId == null) {
			Log.w(TAG, "unknown sound effect: " + name);
			return;
		}
		// Plays at full volume on both channels, priority 1, once, at normal rate.
		mSoundPool.play(soundId, 1, 1, 1, 0, 1);
	}

	/**
	 * Replaces the current music with the named one, fading it in over duration seconds. loop is
	 * MediaPlayerWrapper's count: -1 repeats forever, 0 plays once, n plays n + 1 times.
	 */
	public void playMusic(String name, float duration, int loop) {
		Integer res = mMusics.get(name);
		if (res == null) {
			Log.w(TAG, "unknown music: " + name);
			return;
		}
		// The old track is freed, and its fade cancelled, before the new one is prepared.
		releaseMusic();

		MediaPlayerWrapper player = new MediaPlayerWrapper();
		try {
			player.setLoopTimes(loop);
			player.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + res));
			player.prepare();
		} catch (IOException e) {
			// The old music is already gone, so after a failure nothing plays.
			e.printStackTrace();
			player.release();
			return;
		}
		player.setOnCompletionListener(new MediaPlayerWrapper.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayerWrapper mediaPlayer) {
				// The listener of a replaced player does nothing; only the current track frees
				// itself.
				if (mediaPlayer == mMusic) {
					releaseMusic();
				}
			}
		});
		mMusic = player;
		// A new track clears the page's pause but not the activity's.
		mMusicPaused = false;
		// The fade's first step runs at once and sets volume 0 before start, so the track does not
		// start loud.
		startFade(0, 1, duration, false);
		updateMusic();
	}

	/**
	 * Fades the music out over duration seconds and then frees it; 0 stops it at once.
	 */
	public void stopMusic(float duration) {
		if (mMusic == null) {
			return;
		}
		// The fade starts from the current level, so stopping during a fade-in does not jump up
		// first.
		startFade(mVolume, 0, duration, true);
	}

	public void pauseMusic() {
		mMusicPaused = true;
		updateMusic();
	}

	public void resumeMusic() {
		mMusicPaused = false;
		updateMusic();
	}

	public void onPause() {
		mAppPaused = true;
		updateMusic();
		// Pauses every sound effect that is playing; autoResume restarts them.
		mSoundPool.autoPause();
	}

	/**
	 * May be called more than once per resume (onResume and onWindowFocusChanged).
	 */
	public void onResume() {
		// Calling this again is harmless: updateMusic starts the music only if it is not playing.
		mAppPaused = false;
		updateMusic();
		mSoundPool.autoResume();
	}

	private int findRawResource(String name) {
		if (TextUtils.isEmpty(name)) {
			return 0;
		}
		return mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
	}

	private void updateMusic() {
		if (mMusic == null) {
			return;
		}
		// Music pauses if either the page or the activity has paused it.
		if (mMusicPaused || mAppPaused) {
			if (mMusic.isPlaying()) {
				mMusic.pause();
			}
		} else if (!mMusic.isPlaying()) {
			mMusic.start();
		}
	}

	private void setMusicVolume(float volume) {
		mVolume = volume;
		if (mMusic != null) {
			mMusic.setVolume(volume, volume);
		}
	}

	private void releaseMusic() {
		cancelFade();
		if (mMusic != null) {
			mMusic.release();
			mMusic = null;
		}
	}

	private void startFade(float from, float to, float seconds, boolean stopAtEnd) {
		cancelFade();
		mFade = new Fade(from, to, seconds, stopAtEnd);
		// Runs the first step at once; later steps are posted to the main thread.
		mFade.run();
	}

	private void cancelFade() {
		if (mFade != null) {
			mHandler.removeCallbacks(mFade);
			mFade = null;
		}
	}

	/**
	 * Moves the music volume from one level to another in steps of FADE_INTERVAL; a length of 0
	 * (or a negative or NaN duration) sets the end level in its first step.
	 */
	private class Fade implements Runnable {
		private final float mFrom;
		private final float mTo;
		private final long mStart = SystemClock.uptimeMillis();
		private final long mLength;
		private final boolean mStopAtEnd;

		Fade(float from, float to, float seconds, boolean stopAtEnd) {
			mFrom = from;
			mTo = to;
			// 1.5 s becomes 1500 ms. Anything under 1 ms, or NaN, becomes 0.
			mLength = (long) (seconds * 1000);
			mStopAtEnd = stopAtEnd;
		}

		@Override
		public void run() {
			long elapsed = SystemClock.uptimeMillis() - mStart;
			if (elapsed < mLength) {
				// Linear fade, e.g. from 0 to 1 over 1000 ms gives 0.25 after 250 ms. A new step
				// follows every 50 ms.
				setMusicVolume(mFrom + (mTo - mFrom) * elapsed / mLength);
				mHandler.postDelayed(this, FADE_INTERVAL);
			} else {
				// Cleared first because the fade has ended and nothing is left to cancel.
				mFade = null;
				setMusicVolume(mTo);
				if (mStopAtEnd) {
					releaseMusic();
				}
			}
		}
	}
}
