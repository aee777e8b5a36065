/*
 * Plugin that opens a press-and-hold recording dialog and reports the recorded file through an
 * IAsyncResult callback. The codec comes from the "audioCodec" plugin if one is registered, or
 * else from AndroidCodec. On dismissal the dialog reports code 0 with the file's relative path if
 * OK accepted the take. Otherwise it reports -1 "canceled" and deletes the recorded file. The
 * "stopRecord" command stops recording and reports success at once, without the dialog.
 */
package cn.fensadex.utility;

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

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPluggable;
import cn.fensadex.common.PluginManager;
import cn.fensadex.jscript.R;

import java.io.File;
import java.io.FileInputStream;

/**
 * 弹出录音对话框，完成录音功能
 * @see cn.fensadex.common.IPluggable
 */
public class AudioRecorder implements IPluggable {
	private IAudioCodec _audioCodec;
	private IAsyncResult _asyncListener;
	private File _recordFile;

	public void setResultListener(IAsyncResult listener) {
		_asyncListener = listener;
	}

	/**
	 * 开始录音，若之前已经开始，则不再重复开启
	 * @param fileName 录音保存的文件名，若为null，则内部自动产生
	 */
	public void startRecord(String fileName){
		// The codec is chosen once and reused; a call made while it is already recording is
		// ignored.
		if(_audioCodec == null) {
			Object codec = PluginManager.shared().getPlugin("audioCodec");
			if (codec instanceof IAudioCodec) {
				_audioCodec = (IAudioCodec) codec;
			} else {
				_audioCodec = new AndroidCodec();
			}
		}else if(_audioCodec.isRecording()){
			return;
		}

		_audioCodec.setOutputFile(fileName);
		_audioCodec.startRecord();
	}

	public void stopRecord(){
		if(_audioCodec != null){
			_audioCodec.stopRecord();
		}
		// The path resolves only when the codec stopped cleanly; otherwise _recordFile keeps its
		// earlier value.
		String result = getResult();
		if(result != null) _recordFile = new File(Constant.BASE_FOLDER, result);
	}

	public String getResult(){
		return _audioCodec == null ? null : _audioCodec.getOutputFile();
	}

	public int getSeconds(){
		return _audioCodec == null ? 0 : _audioCodec.getSeconds();
	}

	public void setResult(boolean result){
		CommonTool.log(Log.INFO, "setResult: "+result);
		if(result) {
			if(_asyncListener != null){
				// getResult() may still be null here if the codec reported no file.
				_asyncListener.onResult(0, getResult());
			}
		}else{
			if(_asyncListener != null){
				_asyncListener.onResult(-1, "canceled");
			}
			// _recordFile is set once a recording has stopped.
			if(_recordFile != null){
				_recordFile.delete();
			}
		}
	}

	@Override
	public void execute(final String[] params, IAsyncResult callback) {
		// params[0] names the command; any other command is ignored.
		if(params[0].equals("startRecord")) {
			setResultListener(callback);
			final Activity activity = CommonTool.appContext();
			// Dialogs must be created on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new RecorderDialog(activity).show();
				}
			});
		}else if(params[0].equals("stopRecord")){
			stopRecord();
			setResult(true);
		}
	}

	private class RecorderDialog extends Dialog implements
			View.OnClickListener, DialogInterface.OnDismissListener,
			MediaPlayer.OnCompletionListener, IAudioCodec.VolumeListener
	{
		private boolean _isPlaying = false;
		/**
		 * Set only by the OK button when the file holds more than 1024 bytes; it decides the
		 * result reported on dismiss.
		 */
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
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_record);
			_imageWave = (ImageView) findViewById(R.id.volume);

			_recordBtn = findViewById(R.id.record);
			_recordBtn.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Press starts recording; release or cancel stops it and swaps the record
					// button for play and OK. Returning false leaves the event unconsumed.
					int action = event.getActionMasked();
					if(action == MotionEvent.ACTION_DOWN){
						startRecord(null);
					}else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
						stopRecord();
						_imagePlay.setVisibility(View.VISIBLE);
						_okBtn.setVisibility(View.VISIBLE);
						_recordBtn.setVisibility(View.INVISIBLE);
					}

					return false;
				}
			});

			_imagePlay = (ImageView) findViewById(R.id.play);
			_imagePlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(_isPlaying){
						_imagePlay.setImageResource(R.drawable.ic_media_play);
						stopPlay();
					}else{
						_imagePlay.setImageResource(R.drawable.ic_media_stop);
						startPlay();
					}
				}
			});

			// Back or an outside touch dismisses with _saveResult still false, so the take is
			// reported as canceled and deleted.
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
			this.setOnDismissListener(this);

			_okBtn = (Button) findViewById(R.id.ok);
			_okBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();

			if(id == R.id.ok){
				// Example: an 800-byte file fails the size check, so the take is discarded on
				// dismiss; any I/O exception also leaves it unsaved.
				if(_recordFile != null && _recordFile.isFile()){
					try {
						FileInputStream fis = new FileInputStream(_recordFile);
						int avail = fis.available();
						fis.close();
						if(avail > 1024){
							_saveResult = true;
						}
					} catch (Exception e) {
					}
				}
			}

			// Every click dismisses; the result is delivered from onDismiss.
			this.dismiss();
		}

		private void stopPlay(){
			_isPlaying = false;
			if (mediaPlayer != null) {
				try {
					mediaPlayer.setOnCompletionListener(null);
					// reset() instead of release() keeps the player for reuse by startPlay.
					mediaPlayer.reset();
				} catch (Exception e) {
				}
			}
		}

		private void startPlay() {
			try {
				_isPlaying = true;
				if(mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}else{
					// An existing player must be reset before a new data source can be set.
					mediaPlayer.reset();
				}

				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setDataSource(_recordFile.getAbsolutePath());
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// Runs on every dismissal path, so the callback always gets exactly one result per
			// dialog.
			setResult(_saveResult);
			if(_isPlaying){
				stopPlay();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// The icon change is posted to the view so it runs on the UI thread.
			_imagePlay.post(new Runnable() {
				@Override
				public void run() {
					_imagePlay.setImageResource(R.drawable.ic_media_play);
				}
			});
			stopPlay();
		}

		@Override
		public void onVolume(int volume) {
			// Thresholds assume the 0..999 scale AndroidCodec produces: 350 gives wave_3, and 80
			// or less stays at wave_1.
			int res = R.drawable.wave_1;
			if(volume > 800){
				res = R.drawable.wave_5;
			}else if(volume > 500){
				res = R.drawable.wave_4;
			}else if(volume > 200){
				res = R.drawable.wave_3;
			}else if(volume > 80){
				res = R.drawable.wave_2;
			}

			final int src = res;
			_imageWave.post(new Runnable() {
				@Override
				public void run() {
					_imageWave.setImageResource(src);
				}
			});
		}
	};
}
