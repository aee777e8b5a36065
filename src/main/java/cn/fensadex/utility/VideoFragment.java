/*
 * Shows a full-screen landscape camera preview and records an MPEG-4 clip from the camera and
 * microphone, then passes either the file path or false to the callback given to setCallback. The
 * SurfaceHolder callbacks drive the camera: surfaceCreated opens it, surfaceChanged uses
 * getOptimalSize to pick sizes and starts the preview, and surfaceDestroyed ends a recording or
 * frees the camera. The record button switches between startRecord and stopRecording. The
 * countdown timer, the recorder limits from the "maxDuration" and "maxBytes" arguments and the
 * back key all finish through stopRecording, which frees the camera and recorder and then
 * dismisses the fragment. _status is shared by all of these paths to tell which step has been
 * reached.
 */
package cn.fensadex.utility;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.jscript.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoFragment extends BaseFragment implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, View.OnClickListener {
    /**
     * The status values are ordered: onClick treats any value up to STATUS_PREVIEW as not
     * recording, so a new state must keep that order.
     */
    private static final int STATUS_READY = 0;
    private static final int STATUS_PREVIEW = 1;
    private static final int STATUS_RECORD = 2;

    /**
     * Stop reasons. stopRecording hands the file path to the callback only for values at or above
     * STOPPED_STOP, so STOPPED_STOP and STOPPED_LIMIT must stay the highest.
     */
    private static final int STOPPED_BACK = 1;
    private static final int STOPPED_ERROR = 2;
    private static final int STOPPED_STOP = 3;
    private static final int STOPPED_LIMIT = 4;

    private SurfaceView surfaceView;
    private Camera _camera;
    private int _surfaceWidth = 0;
    private int _surfaceHeight = 0;
    /**
     * Becomes STATUS_PREVIEW once the preview starts and STATUS_RECORD once the recorder starts.
     * It returns to STATUS_READY when the surface is destroyed, when a preview start fails, or
     * when stop finds nothing recorded.
     */
    private int _status = STATUS_READY;
    private String _fullPath;
    private MediaRecorder mediaRecorder;
    private IAsyncResult _callback;
    private TextView timeText;
    private CountDownTimer downTimer;
    private ImageView controlBtn;

    /**
     * Sets the inherited orientation so the fragment shows in landscape, which matches the
     * 1280x720 recording size.
     */
    public VideoFragment() {
        _orientation = BaseActivity.ORIENTATION_LANDSCAPE;
    }

    /**
     * Must be called before the view is created; without a callback, onCreateView adds no controls
     * and surfaceCreated never opens the camera.
     */
    public void setCallback(IAsyncResult callback) {
        _callback = callback;
    }

    /**
     * Configures, prepares and starts a MediaRecorder on the open camera and returns true. Any
     * exception shows its message as a toast and ends the fragment through
     * stopRecording(STOPPED_ERROR), which reports false.
     */
    private boolean startRecord() {
        try {
            // The camera must be unlocked before the recorder can take it over.
            _camera.unlock();
            Bundle args = getArguments();
            // mediaRecorder
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(_camera);
            // 音频源、视频源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder requires the sources before the output format, and the format before
            // the file, sizes and encoders; any other order throws IllegalStateException.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // 视频输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 时长
            if (args != null && args.getInt("maxDuration") > 0) {
                // The value is in milliseconds; when it is reached, onInfo receives
                // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
                mediaRecorder.setMaxDuration(args.getInt("maxDuration"));
            }
            // 文件
            _fullPath = CommonTool.getOutputMediaFile(true).getAbsolutePath();
            // The path is kept in _fullPath for the callback. The settings that follow fix 15 fps
            // at 1280x720, with a bit rate of 1280*720 = 921,600 bits per second.
            mediaRecorder.setOutputFile(_fullPath);
            // 具体的视频参数
            mediaRecorder.setVideoFrameRate(15);
            // 视频尺寸
            mediaRecorder.setVideoSize(1280, 720);
            // 视频质量
            mediaRecorder.setVideoEncodingBitRate(1280 * 720);
            // 设置音频的编码格式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // AAC is used on Jelly Bean and later, AMR_NB on older releases.
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 指定使用SurfaceView来预览视频
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            // 输出文件大小
            if (args != null && args.getInt("maxBytes") > 0) {
                // When this byte count is reached, onInfo receives
                // MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED.
                mediaRecorder.setMaxFileSize(args.getInt("maxBytes"));
            }
            // 监听
            mediaRecorder.setOnInfoListener(this);
            // 准备录制
            mediaRecorder.prepare();
            // 开始录制
            mediaRecorder.start();
            // The countdown exists only when maxDuration was given. It starts together with the
            // recorder, so the label and onFinish follow the recording time.
            if (downTimer != null) {
                downTimer.start();
            }

            // Set only after start succeeds, so stopRecording calls mediaRecorder.stop() only on a
            // running recorder.
            _status = STATUS_RECORD;
            return true;
        } catch (Exception e) {
            CommonTool.showToast(e.getMessage());
            e.printStackTrace();
        }

        // Failed
        stopRecording(STOPPED_ERROR);
        return false;
    }

    /**
     * Cancels the countdown, stops and frees the recorder, and releases the camera. It then
     * reports to the callback and dismisses the fragment.
     */
    private void stopRecording(int stopMode) {
        CommonTool.log(Log.INFO, "stopRecording: " + stopMode);
        if (downTimer != null) {
            downTimer.cancel();
        }
        if (_status == STATUS_RECORD) {
            try {
                // stop throws a RuntimeException when no valid data was captured, for example
                // right after start; the status change below then makes the callback get false.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                _status = STATUS_READY; // nothing was recorded
            }
        }

        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
        }

        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
        }

        if (_callback != null) {
            // For example, the countdown's onFinish passes STOPPED_STOP (3) while recording, so
            // the path is sent. onBackPressed passes STOPPED_BACK (1), so the callback gets false
            // even in the middle of a recording.
            if (_status == STATUS_RECORD && stopMode >= STOPPED_STOP)
                _callback.onResult(0, _fullPath);
            else
                _callback.onResult(0, false);
        }

        dismiss();
    }

    // Fragment Override:
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(inflater.getContext());
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are needed for a camera preview on older releases; newer ones set this type
        // themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        View rootView;
        // With a callback, a frame layout stacks the preview, a record button at the bottom centre
        // and, when maxDuration is above zero, a remaining-time label at the top right.
        if (_callback != null) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            rootView = layout;
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(surfaceView, p);

            controlBtn = new ImageView(inflater.getContext());
            controlBtn.setImageResource(R.drawable.ic_record_start);
            p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = CommonTool.pixelByDP(20);
            p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            controlBtn.setOnClickListener(this);
            layout.addView(controlBtn, p);

            // Clickable so touches are consumed here and don't reach views beneath the fragment.
            layout.setClickable(true);

            Bundle args = getArguments();
            if (args != null && args.getInt("maxDuration") > 0) {
                int maxDuration = args.getInt("maxDuration");
                timeText = new TextView(inflater.getContext());
                p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.TOP | Gravity.RIGHT;
                p.topMargin = CommonTool.pixelByDP(4);
                p.rightMargin = CommonTool.pixelByDP(4);
                layout.addView(timeText, p);
                timeText.setTextColor(Color.WHITE);
                // The label shows the remaining seconds with one decimal; a maxDuration of 15000
                // shows 15.0.
                timeText.setText(String.format("还剩%.1f秒", ((float) maxDuration) / 1000));
                // Ticks every 100 ms to refresh the label. onFinish stops with STOPPED_STOP so the
                // file is delivered; the recorder's own duration limit may fire onInfo first,
                // which delivers the path as well.
                downTimer = new CountDownTimer(maxDuration, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        timeText.setText(String.format("还剩%.1f秒", ((float) millisUntilFinished) / 1000));
                    }

                    @Override
                    public void onFinish() {
                        stopRecording(STOPPED_STOP);
                    }
                };
            }

        } else {
            // Without a callback, only a bare surface is shown and no camera is ever opened.
            surfaceView.setClickable(true);
            rootView = surfaceView;
        }

        return rootView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Camera.open() opens the first back-facing camera. Its parameters are read and written
        // back unchanged. If it throws or returns null, a toast is shown, the callback gets false
        // and the fragment closes.
        if (_callback != null) {
            try {
                _camera = Camera.open();
            } catch (Exception ignored) {
            }

            if (_camera != null) {
                Camera.Parameters parameters = _camera.getParameters();
                _camera.setParameters(parameters);
            } else {
                CommonTool.showToast(R.string.err_open_camera);

                _callback.onResult(0, false);
                // 关闭窗口
                dismiss();
            }
        }
    }

    /**
     * Sorts the given list in place, widest first, and returns the narrowest size still as wide as
     * the surface, unless a size matching the surface ratio is found. For a 1280x720 surface
     * (ratio 0.5625) with sizes 1920x1080, 1280x720 and 640x480, both larger sizes match the
     * ratio. The loop stops at 640 and returns 1280x720.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes) {
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        Camera.Size result = null;
        Camera.Size ratioSize = null;
        // Height over width of the surface; surfaceChanged stores both dimensions before calling
        // this method.
        float ratioTarget = 1.0f * _surfaceHeight / _surfaceWidth;

        int suggestSize = _surfaceWidth / 2;
        for (Camera.Size size : sizes) {
            // The first size is always taken; after that, result moves to each narrower size that
            // is still at least as wide as the surface.
            if (result == null || size.width >= _surfaceWidth) {
                result = size;
            } else {
                // Once the sizes fall below the surface width, the search ends if a ratio match
                // already exists.
                if (ratioSize != null)
                    break;
            }

            if (Math.abs(size.width * ratioTarget - size.height) <= 1) {
                ratioSize = size;
            }

            // Sizes narrower than half the surface width end the search.
            if (size.width < suggestSize)
                break;
        }

        if (ratioSize != null)
            result = ratioSize;

        return result;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Stores the surface size and stops a running preview, which must not be running while its
        // size changes. It then applies picture and preview sizes, prefers the RGB_565 picture
        // format over JPEG, and restarts the preview on this holder.
        _surfaceWidth = width;
        _surfaceHeight = height;

        if (_callback != null && _camera != null) {
            if (_status == STATUS_PREVIEW)
                _camera.stopPreview();

            Camera.Parameters parameters = _camera.getParameters();
            Camera.Size imgSize = getOptimalSize(parameters.getSupportedPictureSizes());
            if (imgSize != null) {
                // The preview size is set only when a picture size was found.
                Camera.Size previewSize = getOptimalSize(parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPictureSize(imgSize.width, imgSize.height);
            }
            List<Integer> imageFormats = parameters.getSupportedPictureFormats();
            if (imageFormats.contains(ImageFormat.RGB_565)) {
                parameters.setPictureFormat(ImageFormat.RGB_565);
            } else
                parameters.setPictureFormat(ImageFormat.JPEG);

            _camera.setParameters(parameters);

            try {
                _camera.setPreviewDisplay(surfaceHolder);
                _camera.startPreview();
                _status = STATUS_PREVIEW;
            } catch (Exception e) {
                CommonTool.showToast(e.getMessage());
                _status = STATUS_READY;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // the camera is opened again when the surface comes back; a recording ends here
        if (_status == STATUS_RECORD) stopRecording(STOPPED_STOP);
        else if (_camera != null) { _camera.stopPreview(); _camera.release(); _camera = null; }
        // Resetting the status lets a new surface start from the ready state.
        _status = STATUS_READY;
    }

    @Override
    protected boolean onBackPressed() {
        // The back key always ends the fragment with a false result and is consumed by returning
        // true.
        stopRecording(STOPPED_BACK);
        return true;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            // Both limits are set in startRecord; STOPPED_LIMIT still delivers the file because it
            // is above STOPPED_STOP.
            stopRecording(STOPPED_LIMIT);
        }
    }

    @Override
    public void onClick(View view) {
        // The button toggles on _status, and its icon is swapped before the action runs; a failed
        // start dismisses the fragment anyway.
        if (_status <= STATUS_PREVIEW) {
            controlBtn.setImageResource(R.drawable.ic_record_stop);
            startRecord();
        } else {
            controlBtn.setImageResource(R.drawable.ic_record_start);
            stopRecording(STOPPED_STOP);
        }
    }
}
