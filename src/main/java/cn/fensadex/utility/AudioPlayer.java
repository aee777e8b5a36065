/*
 * Plays raw PCM packets as they arrive, through a streaming AudioTrack at 8 kHz, mono, 16-bit.
 * initialize() must succeed before start(), stop() or onDataPacket(), since they all use the track
 * it builds. start() and stop() toggle playback, and each packet is written straight to the track.
 */
package cn.fensadex.utility;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放接收到的PCM语音数据包
 */
public class AudioPlayer implements IDataPacket {
    private boolean _playing = false;
    private AudioTrack _audioTrack = null;

    public boolean isPlaying(){
        return _playing;
    }

    public boolean start(){
        // The flag keeps repeated start or stop calls from reaching the track twice.
        if(!_playing){
            _playing = true;
            _audioTrack.play();
        }

        return true;
    }

    public void stop(){
        if(_playing){
            _playing = false;
            _audioTrack.stop();
        }
    }

    public boolean initialize(){
        int minBufSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        boolean ret = false;

        // getMinBufferSize reports unsupported parameters through these error codes instead of a
        // size.
        if(minBufSize == AudioTrack.ERROR || minBufSize == AudioTrack.ERROR_BAD_VALUE){
            ret = false;
        }else{
            try {
                // A buffer of twice the minimum gives some slack against jitter between incoming
                // packets.
                _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        2 * minBufSize, AudioTrack.MODE_STREAM);
                ret = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public void onDataPacket(byte[] data, int len) {
        // Empty or null packets are skipped; only the first len bytes are written.
        if(data != null && len >= 1){
            _audioTrack.write(data, 0, len);
        }
    }
}
