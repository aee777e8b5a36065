/*
 * Records microphone audio to a file through Android's MediaRecorder, choosing the container and
 * encoder from the file extension. The constructor sets the audio source, setOutputFile picks the
 * path and format, startRecord prepares and starts, and stopRecord or onError release the recorder
 * and set it to null, so reset() is needed before the next recording. Start and stop times, plus
 * _lastError, decide what getOutputFile and getSeconds return. When a volume listener is set, a
 * Handler polls the amplitude every 500 ms while recording.
 */
package cn.fensadex.utility;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.jscript.R;

import java.io.File;
import java.util.UUID;

/**
 * 基于Android系统MediaRecord的录音编码器
 * Android 4.1版本以上采用aac编码，Android4.1之前采用amr编码
 */
public class AndroidCodec implements IAudioCodec, MediaRecorder.OnErrorListener, Runnable {
	/**
	 * Null after a failed configure, after stopRecord, or after onError; most entry points return
	 * early on null.
	 */
	private MediaRecorder _mediaRecorder;
	private String _outputFile;
	/**
	 * Wall-clock milliseconds; zero means the moment has not happened yet, and both must be
	 * non-zero for getSeconds to report anything.
	 */
	private long   _startTime = 0, _stopTime = 0;
	/**
	 * Null means no error; any non-null value makes getOutputFile return null.
	 */
	private String _lastError;
	private boolean _isRecording;
	/**
	 * new Handler() binds to the calling thread's Looper, so startRecord with a listener must run
	 * on a thread that has one.
	 */
	private Handler _handler = null;
	private VolumeListener _volumeListener;

	public AndroidCodec(){
		_mediaRecorder = new MediaRecorder();
		configure();
	}

	/**
	 * The audio source has to be set before the output format, which setOutputFile sets later; on
	 * failure the recorder is dropped and a toast is shown.
	 */
	private void configure(){
		try {
			_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			_mediaRecorder.setOnErrorListener(this);
			_lastError = null;
		} catch (Exception e) {
			_lastError = e.getMessage();
			_mediaRecorder = null;
			CommonTool.showToast(R.string.err_open_audio);
		}
	}

	@Override
	public void reset() {
		if(_mediaRecorder == null){
			_mediaRecorder = new MediaRecorder();
		}else{
			// MediaRecorder.reset() returns the recorder to its initial state, which clears the
			// audio source, so configure() must run again.
			_mediaRecorder.reset();
		}
		_outputFile = null;
		_stopTime = 0;
		configure();
	}

	/**
	 * 设置音频输出文件的保存类型
	 * 安卓4.1以上版本设置为aac，4.1之前的版本设置为amr
	 * @param fileName 保存到Pictures目录下的文件名，可只给出扩展名；为null时自动生成
	 * @see #AndroidCodec
	 */
	@Override
	public void setOutputFile(String fileName) {
		if(_mediaRecorder == null){
			return;
		}

		String ext = null;

		// 自动生成文件名
		if(fileName == null || fileName.length() < 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ext = ".aac";
			} else {
				ext = ".amr";
			}
			fileName = UUID.randomUUID().toString() + ext;
		}else{
			int pos = fileName.lastIndexOf('.');
			if(pos == 0){
				ext = fileName;
				fileName = UUID.randomUUID().toString() + ext;
			}else if(pos > 0) {
				ext = fileName.substring(pos);
			}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				ext = ".aac";
			}else{
				ext = ".amr";
			}
		}

		// Relative to Constant.BASE_FOLDER; this relative form is what getOutputFile returns.
		_outputFile = "Pictures/"+fileName;
		CommonTool.log(Log.INFO, "AndroidCodec.setOutputFile: "+_outputFile);
		File recordFile = new File(Constant.BASE_FOLDER, _outputFile);

		_mediaRecorder.setOutputFile(recordFile.getAbsolutePath());

		// The output format must be set before the encoder. Any extension other than .aac, .m4a or
		// .3gp, including .amr, falls through to AMR narrowband.
		if(ext.equals(".aac") || ext.equals(".m4a")){
			_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}else if(ext.equals(".3gp")) {
			_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		}else {
			_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}

		_mediaRecorder.setAudioChannels(1);
	}

	@Override
	public String getOutputFile() {
		// Non-null only after a stop with no error recorded.
		return _lastError == null && _stopTime != 0 ? _outputFile : null;
	}

	@Override
	public int getSeconds() {
		// Rounds up: start 1000, stop 3200 gives 2200 ms, 2.2 s, so 3.
		return _startTime != 0 && _stopTime != 0 ? (int)Math.ceil((_stopTime-_startTime)/1000.0f) : 0;
	}

	@Override
	public void setMaxSeconds(int seconds) {
		if(_mediaRecorder != null){
			_mediaRecorder.setMaxDuration(seconds * 1000);
		}
	}

	/**
	 * 开始录音
	 * @return true代表成功开始录音，false则出错
	 */
	@Override
	public boolean startRecord() {
		if(_mediaRecorder != null){
			// No path chosen yet, so an auto-named file in the platform's default format is used.
			if(_outputFile == null){
				setOutputFile(null);
			}

			CommonTool.log(Log.INFO, "AndroidCodec.startRecord");
			try {
				_mediaRecorder.prepare();
				_mediaRecorder.start();
				_startTime = System.currentTimeMillis();
				if(_volumeListener != null){
					_handler = new Handler();
					// The first volume sample comes 500 ms after start; run() then reposts itself.
					_handler.postDelayed(this, 500);
				}
				_isRecording = true;
			}catch (Exception e){
				// The recorder stays non-null here, but the error is kept and shown to the user.
				e.printStackTrace();
				_isRecording = false;
				_lastError = e.getMessage();
				CommonTool.showToast(_lastError);
			}

			return _isRecording;
		}

		return false;
	}

	/**
	 * 停止录音
	 */
	@Override
	public void stopRecord() {
		// Makes a second stop, or a stop after onError, a no-op.
		if(!_isRecording)return;
		_isRecording = false;

		CommonTool.log(Log.INFO, "AndroidCodec.stopRecord");
		// Taken before stopping so the duration is known even if stop() throws.
		_stopTime = System.currentTimeMillis();

		if(_handler != null){
			_handler.removeCallbacks(this);
			_handler = null;
		}

		try{
			// The recorder is released and nulled on both paths, so it can't be restarted without
			// reset().
			_mediaRecorder.stop();
			_mediaRecorder.reset();
			_mediaRecorder.release();
			_mediaRecorder = null;
		}catch (Exception e){
			e.printStackTrace();
			// Recording the error makes getOutputFile return null for this take.
			_lastError = e.getMessage();
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}

	/**
	 * 判断是否正在录音
	 * @return true为正在录音，否则为false
	 */
	@Override
	public boolean isRecording() {
		return _isRecording;
	}

	/**
	 * 返回上次录音出现的错误
	 * @return 如果为null，则表示没有出现错误
	 */
	@Override
	public String lastError() {
		return _lastError;
	}

	/**
	 * 返回音频格式，Android 4.1以上返回"aac"，否则返回"amr"
	 * @return 音频格式aac 或者 amr
	 */
	@Override
	public String getAudioType() {
		// Depends only on the API level, not on the extension actually used.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "aac" : "amr";
	}

	@Override
	public void setVolumeListener(VolumeListener listener) {
		_volumeListener = listener;
	}

	/**
	 * 录音时出现错误的回调方法，停止录音
	 * @param mr
	 * @param what
	 * @param extra
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Stops volume polling and releases the recorder; the "onError: " message makes
		// getOutputFile return null.
		_isRecording = false;
		if(_handler != null){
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
				_lastError = "onError: "+what;
			} catch(Exception e) {
				e.printStackTrace();
				_lastError = e.getMessage();
			}
		}
	}

	/**
	 * 每隔500毫秒，返回一次音频的振幅值
	 */
	@Override
	public void run() {
		if(_volumeListener != null) {
			// getMaxAmplitude peaks at 32767, so the value is scaled to 0..999 with integer math,
			// e.g. 16384 * 1000 / 32768 = 500.
			_volumeListener.onVolume(_mediaRecorder.getMaxAmplitude() * 1000 / 32768);
			_handler.postDelayed(this, 500);
		}
	}
}
