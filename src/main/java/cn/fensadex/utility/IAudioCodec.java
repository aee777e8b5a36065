/*
 * Describes a recording service: callers set an output file and a maximum length, start and stop
 * recording, query its state, length, file type and last error, and may register a VolumeListener
 * that is handed volume levels.
 */
package cn.fensadex.utility;

//语音CODEC的服务的接口
public interface IAudioCodec
{
    //得到音种的扩展名
    String getAudioType();
    
    //是否正在录音
    boolean isRecording();
    
    //获取录音的时长
    int getSeconds();
    
    //最大允许的录音时长
    void setMaxSeconds(int seconds);
    
    //设置将录音保存到哪个文件上
    void setOutputFile(String name);
    
    //返回刚刚保存的录音文件名
    String getOutputFile();
    
    boolean startRecord();
    void stopRecord();
    
    void setVolumeListener(VolumeListener cb);
    /////////////////////////////////////////////////////////
    //最后一次发生的错误
    String lastError();
    
    //重置全部状态
    void reset();
    
    //////////////////////////////////////////////////////
    //得到音量大小的回调
    interface VolumeListener
    {
        /**
         * Receives one volume level per call as an int.
         */
        void onVolume(int volume);
    }
}
