/*
 * Records microphone audio to a time-stamped MP3 file as a foreground service driven by start and
 * stop intent actions. A start picks the first sample rate, encoding and channel layout the device
 * accepts, opens the output file, builds the LAME encoder and launches a worker thread. That
 * thread reads PCM, sends an FFT of each block to RecordFragment's handler and appends encoded
 * frames. The static isRecording flag is the shared stop signal: the stop action clears it, and
 * the worker then flushes and closes everything, registers the file and, unless voice changing is
 * busy, posts the path. A one-second timer posts elapsed seconds until it sees the flag cleared.
 */
package com.gallanex.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;

import com.fennero.voicechanger.ResultActivity;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.customview.MessageToast;
import com.gallanex.fragment.RecordFragment;
import com.gallanex.util.AppConstants;
import com.gallanex.util.AppLogger;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.NotificationHelper;

import org.jtransforms.fft.DoubleFFT_1D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {
    private static final String MUSIC_PLAYER_CHANNEL = "music_player";
    private static final String MUSIC_NOTIFICATION_CHANNEL = "music_notification";
    public static final String ACTION_STOP_RECORD = "action_stop_record";
    public static final String ACTION_START_RECORD = "action_start_record";

    //record
    private Timer timer;
    /**
     * Read by the worker and timer threads and written from the main thread and, on a write
     * failure, from the worker; volatile, so each loop sees a change to it.
     */
    public static volatile boolean isRecording;

    /**
     * Counted up by the timer; stopRecording sets it to 0, and the timer's last tick sets it to -1
     * just before its increment, so it ends at 0.
     */
    public static int elapsedSeconds;

    //record
    private FileOutputStream outputStream;
    private AudioRecord audioRecord = null;
    private int sampleRate;
    private DoubleFFT_1D fft;
    private short channelConfig;
    private int bitrate;
    private int bufferSize;
    private String fileExtension;
    private String outputPath;
    /**
     * Tried first to last by createAudioRecord; filled in by initDefaults.
     */
    private int sampleRates[];
    private AndroidLame encoder;

    //methods
    private void startForegroundNotification() {
        Notification note = NotificationHelper.buildForegroundNotification(getApplicationContext());
        // The notification comes from NotificationHelper under the fixed id 999 and is removed by
        // stopForeground(true) when the worker finishes.
        startForeground(999, note);
    }

    private void startTimer() {
        timer = new Timer();
        // The first tick comes after one second, then one every second, on the Timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // A cancelled timer still finishes this tick: -1 plus the increment below gives 0,
                // which is sent as the last update.
                if (!isRecording) {
                    timer.cancel();
                    timer.purge();
                    elapsedSeconds = -1;
                }
                elapsedSeconds++;
                if (RecordFragment.uiHandler != null)
                    sendTimerUpdate(elapsedSeconds + "");
            }
        }, 1000, 1000);

    }

    /**
     * Tries each sample rate in order, within it 16-bit before 8-bit, and within that mono before
     * stereo, and keeps the first recorder that reaches STATE_INITIALIZED. For example, a device
     * that refuses 44100 Hz moves on to 22050 Hz 16-bit mono. Returns null when no combination
     * works.
     */
    private AudioRecord createAudioRecord() {
        for (int sampleRate : sampleRates) {
            for (short bit : new short[]{
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channel : new short[]{
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        AppLogger.logError("RECORDDDDDDDDDDD rate " + sampleRate + "Hz, bits: " + bit + ", channel: " + channel);
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, bit);
                        // getMinBufferSize returns ERROR_BAD_VALUE for parameters the device
                        // doesn't support, so no recorder is built for them.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                                    sampleRate, channel, bit, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                // The stored channel, rate and buffer size feed the encoder setup
                                // and the read size in writeAudioDataToFile.
                                channelConfig = channel;
                                this.sampleRate = sampleRate;
                                this.bufferSize = bufferSize;
                                return recorder;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logErrorTaggedMessage(sampleRate + "Exception, keep trying", e.toString());
                    }
                }
            }
        }
        return null;
    }

    /**
     * The file name is the current local time, down to the second, followed by fileExtension; the
     * audio folder is created first if it is absent.
     */
    private String buildOutputPath() {
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                Locale.getDefault()).format(new Date());

        String fileName = timeStamp + fileExtension;

        File folder = new File(AppConstants.audioFolder);

        // The .nomedia marker is only created along with a newly made folder; mkdir makes just the
        // last directory level.
        if (!folder.exists()) {
            folder.mkdir();
            File noMedia = new File(AppConstants.audioFolder + ".nomedia");
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return AppConstants.audioFolder + "/" + fileName;
    }

    /**
     * Runs once from onCreate, so outputPath is fixed for the life of this service instance and
     * every start within it writes to that same path.
     */
    private void initDefaults() {
        // Handed to the encoder builder together with the chosen sample rate and channel setting.
        bitrate = 128;
        // Order matters: createAudioRecord uses the first rate that works.
        sampleRates = new int[]{44100, 22050, 11025, 8000};
        fileExtension = ".mp3";
        outputPath = buildOutputPath();
    }

    /**
     * Relies on initDefaults having set sampleRates and outputPath. Every failure path sends a
     * null timer update, shows a toast and stops the service.
     */
    private void startRecording() {
        audioRecord = createAudioRecord();
        if (audioRecord != null) {

            try {
                outputStream = new FileOutputStream(new File(outputPath));
                AppLogger.logError("RECORDDDDDDDDDDD mAudioRecorder " + outputStream);
            } catch (Exception e) {
                e.printStackTrace();
                // Without a file there is nothing to record to: the recorder is let go and the
                // user told, as when no recorder can be had.
                audioRecord.release();
                sendTimerUpdate(null);
                MessageToast.showMessage(getApplicationContext(), getString(R.string.msg_error));
                stopSelf();
                return;
            }
            encoder = new LameBuilder()
                    .i(sampleRate)
                    .m(channelConfig)
                    .l(bitrate)
                    .n(sampleRate)
                    .a();
            // Capture starts before isRecording is set, and the flag is set before the worker
            // starts, so the worker's loop runs from its first pass.
            audioRecord.startRecording();
            isRecording = true;

            Thread recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToFile();
                }
            }, "AudioRecorder Thread");
            recordingThread.start();
            startTimer();
        } else {
            //notify that we can't record
            sendTimerUpdate(null);
            MessageToast.showMessage(getApplicationContext(), getString(R.string.msg_not_support_record));
            //stop
            stopSelf();
        }
    }


    /**
     * Runs on the worker thread until isRecording is cleared, then finishes the recording. It
     * flushes the encoder, closes the file, releases the recorder and registers the file. It then
     * posts either a busy toast or message 9 with the path, and stops the service.
     */
    private void writeAudioDataToFile() {
        AppLogger.logError("RECORDDDDDDDDDDD writeAudioDataToFile " + outputStream);

        // Write the output audio in byte
        int sampleCount = sampleRate * 2 * 5;
        // Five seconds' worth at twice the sample rate, e.g. 44100 * 2 * 5 = 441000 shorts; each
        // read asks for at most bufferSize of them.
        short[] samples = new short[sampleCount];
        // Follows LAME's 1.25 × samples + 7200 bytes sizing with the sample count doubled, e.g.
        // 441000 shorts give 7200 + 441000 * 2 * 1.25 = 1109700 bytes.
        byte[] mp3buffer = new byte[(int) (7200 + samples.length * 2 * 1.25)];
        // realForward transforms this array in place, so what the handler receives is the
        // spectrum, not the samples.
        double[] vizArray = new double[1024];

        if (fft == null) {
            fft = new DoubleFFT_1D(1024);
        }


        while (isRecording) {
            // Gets the voice output from microphone
            final int n = audioRecord.read(samples, 0, bufferSize);

            //calculate fft
            for (int i = 0; i < 1024; i++) {
                // Only the first min(n, 1024) samples are copied; the rest of vizArray keeps
                // whatever the previous pass left in it.
                if (i >= n) {
                    break;
                }
                // Scales a 16-bit sample into the range -1 to just under 1, e.g. -32768 becomes
                // -1.0 and 16384 becomes 0.5.
                vizArray[i] = samples[i] / 32768.0;
            }
            fft.realForward(vizArray);
            if (RecordFragment.uiHandler != null) {
                Message msg = RecordFragment.uiHandler.obtainMessage();
                // In RecordFragment's handler, what 10 carries an FFT array, 9 the finished file
                // path and 11 a timer string.
                msg.what = 10;
                msg.obj = vizArray;
                RecordFragment.uiHandler.sendMessage(msg);
            }

            // A read of zero or a negative error code skips encoding, but the loop keeps going.
            if (n > 0) {
                // The same sample buffer is passed as both the left and the right input.
                int encodedSize = encoder.encode(samples, samples, n, mp3buffer);

                if (encodedSize > 0) {
                    try {
                        outputStream.write(mp3buffer, 0, encodedSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The file can't take more: the recording ends with what was written, and
                        // the record button is reset.
                        isRecording = false;
                        sendTimerUpdate(null);
                    }

                }
            }
        }

        // Drains the frames the encoder still holds after the loop ends; they must be written
        // before the stream is closed.
        int outputBufferSize = encoder.flush(mp3buffer);

        try {
            if (outputBufferSize > 0) {
                outputStream.write(mp3buffer, 0, outputBufferSize);
            }
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        audioRecord.stop();
        audioRecord.release();

        encoder.close();
        // Runs even when writing ended early, so the part already written is still registered.
        MediaFiles.addRecording(this, outputPath);

        // While ResultActivity's library or effect thread is busy, the path is not sent to the
        // fragment and a busy toast is shown instead. The toast is posted to the main looper
        // because this code runs on the worker thread.
        if (ResultActivity.libIsRunning || (ResultActivity.effectThread != null && ResultActivity.effectThread.isAlive())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MessageToast.showMessage(getApplicationContext(), getApplicationContext().getString(R.string.voice_change_is_busy));
                }
            });
            stopForeground(true);
            stopSelf();
            return;
        }

        Message msg = RecordFragment.uiHandler.obtainMessage();
        msg.what = 9;
        msg.obj = outputPath;
        RecordFragment.uiHandler.sendMessage(msg);
        //stop
        stopForeground(true);
        stopSelf();
    }

    /**
     * Posts message 11 to RecordFragment's handler; start and error paths send a null time when no
     * recording is running.
     */
    public void sendTimerUpdate(String time) {
        Message msg = RecordFragment.uiHandler.obtainMessage();
        msg.what = 11;
        msg.obj = time;
        RecordFragment.uiHandler.sendMessage(msg);
    }

    /**
     * Keeps a second start from opening another recorder while the worker is running.
     */
    public void startRecordingIfIdle() {
        if (isRecording) return;
        startRecording();
    }

    /**
     * Only clears the flag; the worker sees it on its next loop pass and does the closing and
     * stopping itself.
     */
    public void stopRecording() {
        if (!isRecording) return;
        isRecording = false;
        elapsedSeconds = 0;
        MessageToast.showMessage(getApplicationContext(), getString(R.string.stop_record));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDefaults();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLogger.logError("RECORDDDDD\u0110 onStartCommand " + intent.getAction());

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START_RECORD:
                    startRecordingIfIdle();
                    // Runs after the start attempt, including when that attempt has already called
                    // stopSelf.
                    startForegroundNotification();
                    break;

                case ACTION_STOP_RECORD:
                    stopRecording();
                    break;
            }
        }
        // START_NOT_STICKY: a service killed by the system is not restarted to resume a recording.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null refuses binding.
        return null;
    }

}
