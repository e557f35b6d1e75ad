/*
 * Plays one URI a set number of extra times without gaps by keeping a second MediaPlayer prepared
 * on the same source and chained to the current one with setNextMediaPlayer. setDataSource records
 * the source, then setLoopTimes builds or releases that spare player. The shared completion
 * callback swaps the spare in, prepares another while loops remain and counts loopTimes down. When
 * no spare remains, the wrapper's own listener gets the completion. Callers still call prepare and
 * start, as with a plain MediaPlayer.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayerWrapper {
  public interface OnCompletionListener {
    void onCompletion(MediaPlayerWrapper mediaPlayer);
  }
  
  private Context context;
  private MediaPlayer current;
  private MediaPlayer next;
  private OnCompletionListener onCompletionListener;
  private Uri uri;
  /**
   * -1 repeats forever; a positive n plays the source n+1 times, and 0 plays it once.
   */
  private int loopTimes = 0;
  private float leftVolume = 1;
  private float rightVolume = 1;
  /**
   * With loopTimes 2, the first end swaps in the spare, builds another and drops the count to 1;
   * the second swaps again and builds none; the third finds no spare and dispatches completion.
   */
  private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      if (next != null) {
        current.release();
        
        current = next;
        
        if (loopTimes == -1 ||
            loopTimes > 1) {
          // setup next player
          setupNextPlayer();
        } else {
          next = null;
        }
      } else {
        dispatchCompletion();
      }
      
      // The count drops after every completion, including the last; -1 never changes.
      if (loopTimes > 0) {
        --loopTimes;
      }
    }
  };
  
  public MediaPlayerWrapper() {
    current = new MediaPlayer();
    current.setOnCompletionListener(onCompletion);
  }
  
  public boolean isPlaying() {
    return current.isPlaying();
  }
  
  public int getLoopTimes() {
    return loopTimes;
  }
  
  public void setLoopTimes(int loopTimes) {
    this.loopTimes = loopTimes;
    
    // Before a source is set only the count is stored; setDataSource applies it afterwards.
    if (context == null ||
        uri == null) {
      return;
    }
    
    boolean shouldLoop = loopTimes == -1 || loopTimes > 0;
    
    if (shouldLoop &&
        next == null) {
      setupNextPlayer();
    } else if (!shouldLoop &&
               next != null) {
      releaseNextPlayer();
    }
  }
  
  public void setVolume(float leftVolume, float rightVolume) {
    this.leftVolume = leftVolume;
    this.rightVolume = rightVolume;

    current.setVolume(leftVolume, rightVolume);
    
    if (next != null) {
      next.setVolume(leftVolume, rightVolume);
    }
  }
  
  public void setDataSource(Context context, Uri uri)
      throws IOException {
    releaseNextPlayer();
    
    // Cleared first, so a failing setDataSource leaves no source for spare players.
    this.uri = null;
    this.context = null;
    try {
      current.setDataSource(context, uri);
      
      this.context = context;
      this.uri = uri;
      
      setLoopTimes(loopTimes);
    } catch (IOException e) {
      throw e;
    }
  }
  
  public void setOnCompletionListener(OnCompletionListener listener) {
    onCompletionListener = listener;
  }
  
  public void dispatchCompletion() {
    OnCompletionListener listener = onCompletionListener;
    if (listener != null) {
      listener.onCompletion(this);
    }
  }
  
  private void setupNextPlayer() {
    try {
      next = new MediaPlayer();
      next.setDataSource(context, uri);
      next.setVolume(leftVolume, rightVolume);
      next.setOnCompletionListener(onCompletion);
      next.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Chaining waits until the spare is prepared; by then current is whichever player is
          // playing.
          current.setNextMediaPlayer(next);
          
          next.setOnPreparedListener(null);
        }
      });
      
      next.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      
      // If the next player cannot load, it is released; playback ends after the current pass and
      // completion is dispatched.
      next.release();
      next = null;
    }
  }
  
  public void releaseNextPlayer() {
    if (next != null) {
      // Unchained first, so the current player does not switch to a released one at its end.
      if (current != null) {
        current.setNextMediaPlayer(null);
      }
      next.release();
      next = null;
    }
  }
  
  public void prepare() throws IOException {
    current.prepare();
  }
  
  public void start() {
    current.start();
  }
  
  public void pause() {
    current.pause();
  }
  
  public void stop() {
    current.stop();
  }
  
  public void release() {
    // current is set to null first, so releaseNextPlayer skips unchaining and just releases the
    // spare.
    current.release();
    current = null;
    
    releaseNextPlayer();
  }
}
