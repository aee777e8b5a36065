/*
 * Records a voice message through a dialog and hands the result to an asynchronous callback. The
 * "startRecord" command stores the callback and shows RecorderDialog on the UI thread; holding the
 * record button starts the codec and releasing it stops it, after which the user may play the file
 * back and confirm. On dismissal setResult reports the path with code 0 when confirmed with a file
 * over 1 KB, and otherwise reports -1 "canceled" and deletes the recorded file. The codec is
 * looked up once under "audioCodec" in the plugin manager, falling back to AndroidCodec, and
 * reused for later recordings.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

/**
 * 录制语音留言插件
 */
public class AudioRecorder implements IPluggable {
	private IAudioCodec _audioCodec;
	private IAsyncResult _asyncListener;
	private File _recordFile;
	/**
	 * Set by the dialog to itself in onCreate and passed to the codec at each startRecord, so
	 * volume updates reach the open dialog.
	 */
	private IAudioCodec.VolumeListener _volumeListener;

	public AudioRecorder() {
		
	}
	
	//安装扩展
	public static void install() {
		// The key lists both commands handled by execute, separated by a space.
		PluginManager.shared().addPlugin("startRecord stopRecord", new AudioRecorder());
	}
	
	//设置异步完成监听者
	public void setResultListener(IAsyncResult listener) {
		_asyncListener = listener;
	}

	//开始录制语音留言，fileName为空时自动生成文件名
	public void startRecord(String fileName) {
		if(_audioCodec == null) {
			Object plugin = PluginManager.shared().getPlugin("audioCodec");
			if(plugin instanceof IAudioCodec) {
				_audioCodec = (IAudioCodec) plugin;
			}
			else {
				_audioCodec = new AndroidCodec();
			}
		}
		else if(_audioCodec.isRecording()) {
			// A second start while the codec is still recording is ignored and leaves the current
			// recording running.
			return;
		}
		else {
			// A reused codec is reset so it accepts a new file after its last stop.
			_audioCodec.reset();
		}
		_audioCodec.setVolumeListener(_volumeListener);
		_audioCodec.setOutputFile(fileName);
		_audioCodec.startRecord();
	}
	
	//停止录制语音留言
	public void stopRecord() {
		if(_audioCodec != null) _audioCodec.stopRecord();
		// The codec returns a path relative to Constant.BASE_FOLDER, or null when the recording
		// failed; _recordFile is only replaced when a path comes back.
		String result = getResult();
		if(result != null) _recordFile = new File(Constant.BASE_FOLDER, result);
	}
	
	//获取录制后的音频文件路径
	public String getResult() {
		if(_audioCodec == null) return null;
		return _audioCodec.getOutputFile();
	}
	
	//获取录音时长（秒）
	public int getSeconds() {
		if(_audioCodec == null) return 0;
		return _audioCodec.getSeconds();
	}
	
	//激发异步响应，保存结果或取消操作
	public void setResult(boolean ok) {
		CommonTool.log(Log.INFO, "setResult: " + ok);
		if(ok) {
			if(_asyncListener != null) {
				// Code 0 carries the codec's relative path, which can still be null if the
				// recording failed.
				_asyncListener.onResult(0, getResult());
			}
		}
		else {
			if(_asyncListener != null) _asyncListener.onResult(-1, "canceled");
			// The delete only acts when a recording has stopped and set _recordFile.
			if(_recordFile != null) _recordFile.delete();
		}
	}
	
	//执行对外公开的操作，参数1：命令
	public void execute(String[] params, IAsyncResult callback) {
		// params[0] must be present; any other command name does nothing.
		if(params[0].equals("startRecord")) {
			setResultListener(callback);
			final Activity activity = CommonTool.appContext();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new RecorderDialog(activity).show();					
				}
			});
		}
		else if(params[0].equals("stopRecord")) {
			stopRecord();
			// The callback gets the path at once, apart from whatever the dialog later reports
			// through the listener stored at startRecord.
			callback.onResult(0, getResult());
		}
	}
	
	//语音播放和文件录制界面
	private class RecorderDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, IAudioCodec.VolumeListener {
		/**
		 * An inner class sharing the plugin's codec, _recordFile and listeners; _saveResult
		 * decides at dismissal which outcome setResult reports.
		 */
		private boolean _isPlaying = false;
		private boolean _saveResult = false;
		private ImageView _imageWave = null;
		private ImageView _imagePlay = null;
		private View _recordBtn = null;
		private Button _okBtn = null;
		protected MediaPlayer mediaPlayer;

		public RecorderDialog(Context context) {
			super(context);
		}
		public RecorderDialog(Context context, int theme) {
            super(context, theme);
        }
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_record);
			_imageWave = (ImageView) findViewById(R.id.volume);
			// Must be set before the first touch so startRecord hands this dialog to the codec.
			_volumeListener = this;
			_recordBtn = findViewById(R.id.record);
			_recordBtn.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getActionMasked();
					// The press starts with a generated file name; release or cancel stops
					// recording and swaps the record button for play and OK, so each dialog
					// records once.
					if(action == MotionEvent.ACTION_DOWN) startRecord(null);
					else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						stopRecord();
						_imagePlay.setVisibility(View.VISIBLE);
						_okBtn.setVisibility(View.VISIBLE);
						_recordBtn.setVisibility(View.INVISIBLE);
					}
					// Returning false leaves the touch unconsumed by this listener.
					return false;
				}
			});
			_imagePlay = (ImageView) findViewById(R.id.play);
			_imagePlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(_isPlaying) {
						_imagePlay.setImageResource(R.drawable.ic_media_play);
						stopPlay();
					}
					else {
						_imagePlay.setImageResource(R.drawable.ic_media_stop);
						startPlay();
					}
				}
			});
			
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setOnDismissListener(this);
			_okBtn = (Button) findViewById(R.id.ok);
			_okBtn.setOnClickListener(this);
		}
		
		//点击确定按钮时，录音文件超过1KB才保存结果
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.ok) {
				if(_recordFile != null && _recordFile.isFile()) {
					try {
						FileInputStream fis = new FileInputStream(_recordFile);
						// available() on a fresh stream is taken as the file size; 1024 bytes or
						// less, or any read error, leaves _saveResult false so dismissal reports a
						// cancel.
						int bytes = fis.available();
						fis.close();
						if(bytes > 1024) _saveResult = true;
					}
					catch (Exception ex) { }
				}
			}
			// Any click dismisses, and onDismiss then reports the outcome.
			dismiss();
		}
		
		private void stopPlay() {
			_isPlaying = false;
			if (mediaPlayer != null) {
				try {
					// The completion listener is cleared before reset so the player no longer
					// calls back into this dialog.
					mediaPlayer.setOnCompletionListener(null);
					mediaPlayer.reset();
				}
				catch (Exception ex) { }
			}
		}
		
		private void startPlay() {
			try {
				_isPlaying = true;
				// One player is reused across plays; reset returns it to idle so a new data source
				// can be set.
				if (mediaPlayer != null) mediaPlayer.reset();
				else mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setDataSource(_recordFile.getAbsolutePath());
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onDismiss(DialogInterface dialog) {
			// Runs for OK, back and outside touches alike, since the dialog is cancelable and
			// closes on outside touch.
			setResult(_saveResult);
			if(_isPlaying) this.stopPlay();
			if(mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
		}

		public void onCompletion(MediaPlayer mp) {
			// The icon change is posted to the view's thread, then the player is reset for the
			// next play.
			_imagePlay.post(new Runnable() {
                public void run() {
                	_imagePlay.setImageResource(R.drawable.ic_media_play);
                }    
            });
			stopPlay();
		}

		//volume 0-1000之间
		public void onVolume(int volume) {
			int resid;
			// Thresholds map 0..1000 onto five images, e.g. 650 falls in (500, 800] and shows
			// wave_4, while 80 or less shows wave_1.
			if (volume > 800) {
				resid = R.drawable.wave_5;
			}
			else if (volume > 500) {
				resid = R.drawable.wave_4;
			}
			else if (volume > 200) {
				resid = R.drawable.wave_3;
			}
			else if (volume > 80) {
				resid = R.drawable.wave_2;
			}
			else {
				resid = R.drawable.wave_1;
			}
			final int resource = resid;
			// Posting keeps the image change on the view's UI thread whichever thread delivers the
			// volume.
			_imageWave.post(new Runnable() {
                public void run() {
                	_imageWave.setImageResource(resource);
                }    
            });
		}
	}
	
}
