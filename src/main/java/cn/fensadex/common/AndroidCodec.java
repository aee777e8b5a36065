/*
 * Records microphone audio to a file through MediaRecorder and reports the result as a relative
 * path and a rounded-up duration in seconds. The constructor and reset set the microphone source,
 * setOutputFile then picks container and encoder from the file extension, and startRecord prepares
 * and starts the recorder. When a volume listener is set, startRecord also polls the amplitude
 * every 500 ms through run. stopRecord or the onError callback stamp the stop time and release the
 * recorder, so a new recording needs reset first; getOutputFile yields a path only once a stop
 * time exists and no error was kept.
 */
package cn.fensadex.common;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.UUID;

/**
 * 安卓本地语音录制操作者（AAC/AMR格式）
 */
public class AndroidCodec implements Runnable, IAudioCodec, MediaRecorder.OnErrorListener {
	/**
	 * Set only after prepare and start both succeed; stopRecord does nothing while it is false.
	 */
	private boolean _isRecording;
	private long _startTime = 0, _stopTime = 0;
	private String _outputFile;
	private String _lastError;
	private Handler _handler = null;	//定时器
	private MediaRecorder _mediaRecorder = new MediaRecorder();
	private VolumeListener _volumeListener;

	public AndroidCodec() {
		configure();
	}
	
	/**
	 * On failure the recorder is dropped to null, which turns setOutputFile, setMaxSeconds and
	 * startRecord into no-ops until reset builds a new one.
	 */
	private void configure() {
		try {
			_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			_mediaRecorder.setOnErrorListener(this);
			_lastError = null;
		}
		catch(Exception ex) {
			_lastError = ex.getMessage();
			_mediaRecorder = null;
			CommonTool.showToast(R.string.err_open_audio);
		}
	}
	
	//重置编码器
	public void reset() {
		// After stopRecord or onError the recorder was released and nulled, so a fresh one is
		// built; otherwise the existing one is returned to idle. Clearing _stopTime makes
		// getOutputFile and getSeconds return null and 0 until the next stop.
		if(_mediaRecorder == null) {
			_mediaRecorder = new MediaRecorder();
		}
		else {
			_mediaRecorder.reset();
		}
		_outputFile = null;
		_stopTime = 0;
		configure();
	}

	//设置输出文件名称 需要考虑格式类型
	public void setOutputFile(String fileName) {
		if(_mediaRecorder != null) {
			String ext;
			if(fileName == null || fileName.length() < 1) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					ext = ".aac";
				}
				else {
					ext = ".amr";
				}
				fileName = UUID.randomUUID().toString() + ext;
			}
			else {
				// A name that is only an extension, such as ".3gp", gets a random UUID in front
				// and keeps that extension; "memo.m4a" keeps its name with ".m4a"; "memo" stays
				// unchanged and only the encoder falls back to the API-level default.
				int pos = fileName.lastIndexOf('.');
				if(pos == 0) {
					ext = fileName;
					fileName = UUID.randomUUID().toString() + ext;
				}
				else if(pos > 0) {
					ext = fileName.substring(pos);
				}
				else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ext = ".aac";
					}
					else {
						ext = ".amr";
					}
				}
			}
	
			// The stored path is relative; the recorder writes it under Constant.BASE_FOLDER, and
			// callers rebuild the absolute file the same way.
			_outputFile = Constant.APP_DIR_PICTURES + fileName;
			CommonTool.log(Log.INFO, "AndroidCodec.setOutputFile: " + _outputFile);
			File output = new File(Constant.BASE_FOLDER, _outputFile);
			_mediaRecorder.setOutputFile(output.getAbsolutePath());
			if(ext.equals(".aac") || ext.equals(".m4a")) {
				//全部AAC文件设置可统一使用
				_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			else if(ext.equals(".3gp")) {
				_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			}
			else {
				//其它格式使用默认封装和AMR_NB编码
				_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}

			_mediaRecorder.setAudioChannels(1);
		}
	}
	
	//获取输出文件路径
	public String getOutputFile() {
		if(_lastError != null) return null;		//如果本次操作没录制完成就没有该文件
		if(_stopTime == 0) return null;
		return _outputFile;
	}
	
	//获取录制时长
	public int getSeconds() {
		if(_startTime == 0 || _stopTime == 0) return 0;
		// Partial seconds round up, so 2300 ms gives ceil(2.3) = 3.
		return (int)Math.ceil((_stopTime - _startTime) / 1000f);
	}
	
	//设置最长录制时长，如果设置本方法必须在prepare前调用才有效
	public void setMaxSeconds(int seconds) {
		if(_mediaRecorder != null) {
			_mediaRecorder.setMaxDuration(seconds * 1000);
		}
	}
	
	//开始录制
	public boolean startRecord() {
		if(_mediaRecorder != null) {
			// Without a name chosen beforehand, a generated UUID name with the platform's default
			// extension is used.
			if(_outputFile == null) setOutputFile(null);
			CommonTool.log(Log.INFO, "AndroidCodec.startRecord");
			try {
				_mediaRecorder.prepare();
				_mediaRecorder.start();
				_startTime = System.currentTimeMillis();
				if(_volumeListener != null) {
					// The Handler binds to the calling thread's looper, so run is delivered on the
					// thread that started the recording.
					_handler = new Handler();
					_handler.postDelayed(this, 500);
				}
				_isRecording = true;
			}
			catch(Exception e) {
				e.printStackTrace();
				_lastError = e.getMessage();
				CommonTool.showToast(_lastError);
				_isRecording = false;
			}
		}
		return _isRecording;
	}
	
	//停止录制
	public void stopRecord() {
		if(_isRecording) {
			_isRecording = false;
			CommonTool.log(Log.INFO, "AndroidCodec.stopRecord");
			// The stop time is stamped before stop(), so a failure there still leaves a duration,
			// but the kept error makes getOutputFile return null.
			_stopTime = System.currentTimeMillis();
			if(_handler != null) {
				_handler.removeCallbacks(this);
				_handler = null;
			}
			try {
				_mediaRecorder.stop();
				_mediaRecorder.reset();
				_mediaRecorder.release();
				_mediaRecorder = null;
			}
			catch(Exception e) {
				e.printStackTrace();
				_lastError = e.getMessage();
				_mediaRecorder.release();
				_mediaRecorder = null;
			}
		}
	}
	
	//是否正在录制
	public boolean isRecording() {
		return _isRecording;
	}
	
	//最后发生的错误，为null表示当前没错
	public String lastError() {
		return _lastError;
	}
	
	//音频格式：aac、amr
	public String getAudioType() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) return "aac";
		return "amr";
	}
	
	//设置音量监听器
	public void setVolumeListener(VolumeListener listener) {
		_volumeListener = listener;
	}

	//录音出错时回调
	public void onError(MediaRecorder mr, int what, int extra) {
		// Mirrors stopRecord: polling stops, the recorder is released, and the error code is kept
		// in _lastError so no file is reported.
		_isRecording = false;
		if(_handler != null) {
			_handler.removeCallbacks(this);
			_handler = null;
		}
		if(_mediaRecorder != null) {
			try {
				_stopTime = System.currentTimeMillis();
				CommonTool.log(Log.INFO, "AndroidRecord.stopRecord");
				_mediaRecorder.reset();
				_mediaRecorder.release();
				_mediaRecorder = null;
				_lastError = "onError: " + what;
			} catch (Exception e) {
				e.printStackTrace();
				_lastError = e.getMessage();
			}
		}
	}

	public void run() {
		if(_volumeListener != null) {
			//振幅范围 0 - 32768（2^15），换算为0 - 1000
			int amp = _mediaRecorder.getMaxAmplitude();
			// Scales to 0..1000, e.g. 16384 gives 1000*16384/32768 = 500; even 1000*32768 fits in
			// an int. The task then reschedules itself until stopRecord or onError removes it.
			_volumeListener.onVolume(1000 * amp / 32768);
			_handler.postDelayed(this, 500);
		}
	}

}
