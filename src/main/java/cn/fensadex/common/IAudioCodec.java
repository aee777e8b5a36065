/*
 * Contract for an audio recorder with a recording time limit, an output file, and volume updates
 * reported while recording.
 */
package cn.fensadex.common;

public interface IAudioCodec {

	public interface VolumeListener {
		public void onVolume(int volume);
	}
	
	public void 	setMaxSeconds(int seconds);
	public void 	setOutputFile(String file);
	public String 	getOutputFile();
	public String 	getAudioType();
	public void 	setVolumeListener(VolumeListener l);
	public int		getSeconds();

	public boolean 	startRecord();
	public void 	stopRecord();
	public boolean 	isRecording();
	public String	lastError();
	public void		reset();
	
}
