/*
 * Plays video, using the stock VideoView path for URLs and local files and its own MediaPlayer for
 * files opened from the app's assets. Asset playback needs a surface: setURI keeps the opened
 * descriptor until surfaceCreated arrives, and surfaceDestroyed releases the player. mCurrentState
 * links start() and onPrepared, so whichever of the two runs second starts playback. The stock
 * path is used whenever mMediaPlayer is null.
 */
package cn.fensadex.jscript;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import cn.fensadex.common.CommonTool;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JsVideoView extends VideoView implements OnPreparedListener {
	/**
	 * 0 after cleanup, 1 once an asset player is preparing, and 2 once either start() or
	 * onPrepared has run.
	 */
	private int         mCurrentState   = 0;
	private MediaPlayer mMediaPlayer    = null;
	private SurfaceHolder mHolder       = null;
	private AssetFileDescriptor mDescriptor = null;
	
	public JsVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Saves the holder for setDisplay and plays any asset that setURI stored before the
		// surface existed.
		getHolder().addCallback(new SurfaceHolder.Callback(){
			public void surfaceCreated(SurfaceHolder holder) {
				mHolder = holder;
				if (mDescriptor!=null) {
					setupMediaPlayer(mDescriptor);
					// setupMediaPlayer closes the descriptor, so it is cleared to keep it from
					// being used again.
					mDescriptor = null;
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				// Releases the asset player and resets the state to 0, so setURI must be called
				// again after the surface comes back.
				cleanup();
			}
		});
	}

	public JsVideoView(Context context) {
		this(context, null, 0);
	}

	public JsVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Builds a fresh player for the given asset range and starts preparing it without blocking.
	 * The descriptor is closed once the data source is set. Any exception is printed and leaves
	 * the view without a ready player.
	 */
	private void setupMediaPlayer(AssetFileDescriptor afd) {
		try {
			if (mMediaPlayer != null) mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			// Any failure in this reflective setup is swallowed, and the player goes on without a
			// subtitle controller.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				// Attach a SubtitleController to the player through the hidden API
				try {
					Class<?> cMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
					Class<?> cSubtitleController = Class.forName("android.media.SubtitleController");
					Class<?> iSubtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
					Class<?> iSubtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");
					Constructor<?> constructor = cSubtitleController.getConstructor(new Class[]{Context.class, cMediaTimeProvider, iSubtitleControllerListener});
					Object subtitleInstance = constructor.newInstance(getContext(), null, null);
					Field f = cSubtitleController.getDeclaredField("mHandler");
					f.setAccessible(true);
					try {
						// The Handler binds to the Looper of the calling thread.
						f.set(subtitleInstance, new Handler());
					}
					catch (IllegalAccessException e) {}
					finally {
						f.setAccessible(false);
					}
					Method setsubtitleanchor = mMediaPlayer.getClass().getMethod("setSubtitleAnchor", cSubtitleController, iSubtitleControllerAnchor);
					setsubtitleanchor.invoke(mMediaPlayer, subtitleInstance, null);
				}
				catch (Exception e) {}
			}
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMediaPlayer.setDisplay(mHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Returns at once; onPrepared follows when the player is ready.
			mMediaPlayer.prepareAsync();
			afd.close();
			// Only 0 moves to 1, so a start() that already set 2 is kept.
			if (mCurrentState==0)
				mCurrentState = 1;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setURI(String uri) {
		if (uri!=null) {
			if (uri.indexOf(":/")>=0) {
				cleanup();
				setVideoURI(Uri.parse(uri));
			}
			else {
				File file = CommonTool.fileByName(uri, false);
				if (file.isFile()) {
					cleanup();
					setVideoPath(file.getAbsolutePath());
				}
				else {
					try {
						AssetFileDescriptor afd = CommonTool.appContext().getAssets().openFd(uri);
						if (mHolder!=null) {
							setupMediaPlayer(afd);
						}
						else {
							mDescriptor = afd;
						}
					}
					catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Without an asset player this defers to VideoView. Before preparation finishes it only
	 * records 2 for onPrepared to act on. Once prepared (state already 2 from onPrepared), it
	 * starts the player directly.
	 */
	public void start() {
		if (mMediaPlayer==null) {
			super.start();
			mCurrentState = 2;
		}
		else if (mCurrentState!=2) {
			mCurrentState = 2;
		}
		else {
			mMediaPlayer.start();
		}
	}
	
	/**
	 * stop() and release() are called in that order, and the field is nulled so later calls fall
	 * back to the VideoView path.
	 */
	private void cleanup() {
		mCurrentState = 0;
		if (mMediaPlayer!=null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * An asset player is torn down here; the stock playback is left alone in that case.
	 */
	public void stopPlayback() {
		if (mMediaPlayer==null) {
			super.stopPlayback();
		}
		else {
			cleanup();
		}
	}
	
	/**
	 * Sizes the surface to the video. A zero width or height, as in audio-only media, keeps the
	 * current size. The player rewinds to the start, then plays at once if start() already ran;
	 * otherwise it records 2 so the next start() plays.
	 */
	public void onPrepared(MediaPlayer mp) {
		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();
		if (videoWidth != 0 && videoHeight != 0) {
			getHolder().setFixedSize(videoWidth, videoHeight);
		}
		mMediaPlayer.seekTo(0);
		if (mCurrentState==2) {
			mp.start();
		}
		else {
			mCurrentState = 2;
		}
	}
}
