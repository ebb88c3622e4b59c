/*
 * Captures stereo 16-bit PCM from the microphone on a background thread, posting every chunk read
 * to observers of the audio LiveData while keeping a bounded tail of chunks in memory.
 * startRecording opens the AudioRecord, starts the reading thread and starts a one-second ticker
 * that posts an elapsed-time string. stopRecording ends the loop and joins the thread. It then
 * saves the kept bytes to a temporary raw file, wraps them in a WAV header at a fixed output path
 * and returns that path. It also prepares a MediaRecorder whose file name counts the recorder
 * folder's entries.
 */
package com.sytevio.audiodetector.happycat.viewmodel;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.DynamicsProcessing;

import androidx.lifecycle.MutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioRecorder {

    /**
     * Bytes per read, fixed in the constructor and reused as the AudioRecord buffer size, the
     * loop's read buffer and the copy buffer in convertRawToWav.
     */
    private int bufferSize;

    private final int bitsPerSample;

    private final int sampleRate;

    private final int channelConfig;

    private final int audioFormat;

    private AudioRecord audioRecord;

    private Thread recordingThread;

    /**
     * Set by the caller's thread and read by the recording loop; volatile so the false written in
     * stopRecording is seen by the loop.
     */
    private volatile boolean isRecording;

    /**
     * Replaced at the start of each recording loop and filled only after that loop exits, so it
     * holds the tail of the latest recording.
     */
    private ByteArrayOutputStream recordedStream;

    private MediaRecorder mediaRecorder;

    private DynamicsProcessing dynamicsProcessor;

    private static String recordingFolderName;

    /**
     * Advanced once per second on the Timer thread and zeroed by resetTimer.
     */
    private long elapsedSeconds;

    private String currentFilePath;

    private Timer timer;

    private final MutableLiveData<String> elapsedTime;

    private static String fileExtension;

    private final File filesDir;

    private final String tempFileName;

    /**
     * Created on the first getAudioData call by LiveDataFactory; the same instance is returned on
     * every later call.
     */
    private final Lazy<MutableLiveData<byte[]>> audioData;

    private final File recorderDir;

    /**
     * Cap on chunks kept by recordAudioLoop. If every read fills a 14208-byte buffer, that is at
     * most 994560 bytes, about 5.6 seconds at the 176400 bytes per second this format produces.
     */
    private final int maxBufferCount;

    static {
        recordingFolderName = "AudioRecorder";
        fileExtension = ".wav";
    }

    public AudioRecorder(File filesDir) {
        super();
        this.filesDir = filesDir;
        this.maxBufferCount = 70;
        this.recorderDir = new File(getFilesDir().getAbsolutePath() + "/AudioRecorder/");
        this.timer = new Timer();
        this.elapsedTime = new MutableLiveData<>();
        this.bitsPerSample = 16;
        this.tempFileName = "record_temp.raw";
        this.sampleRate = 44100;
        this.channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.audioData = LazyKt.lazy(LiveDataFactory.INSTANCE);

        (new File(getFilesDir().getAbsolutePath() + "/soundrecorder/")).mkdirs();

        // The MediaRecorder file is named after the number of entries already in the AudioRecorder
        // folder; with three entries it becomes recording3.mp3 under soundrecorder.
        if (this.recorderDir.exists()) {
            File[] files = this.recorderDir.listFiles();
            int number = files.length;
            this.currentFilePath = getFilesDir().getAbsolutePath() + "/soundrecorder/recording" + number + ".mp3";
        }

        // Doubles the platform minimum and raises the result to at least 14208. A minimum of 3584
        // becomes 7168 and then 14208, and a negative error code from getMinBufferSize also ends
        // at 14208.
        this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat) * 2;
        if (this.bufferSize < 14208) {
            this.bufferSize = 14208;
        }

        this.recordedStream = new ByteArrayOutputStream();
    }

    private final void convertRawToWav(String rawFilePath, String wavFilePath) {
        long headerSize = 36L;
        long sampleRate = (long) this.sampleRate;
        int channels = 2;
        // 16 bits × 44100 Hz × 2 channels / 8 = 176400 bytes per second.
        long byteRate = (long) this.bitsPerSample * (long) this.sampleRate * channels / (long) 8;
        byte[] buffer = new byte[this.bufferSize];

        try {
            FileInputStream in = new FileInputStream(rawFilePath);
            FileOutputStream out = new FileOutputStream(wavFilePath);
            // The data size is the raw file's whole length, read before the header is written. One
            // second of audio gives 176400 data bytes and a totalDataLen of 176436.
            long dataSize = in.getChannel().size();
            long totalDataLen = dataSize + headerSize;
            // The header goes first, then the raw bytes are copied unchanged behind it in
            // bufferSize pieces.
            this.writeWavHeader(out, dataSize, totalDataLen, sampleRate, channels, byteRate);

            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private final void deleteTempFile() {
        File file = new File(this.getTempRawPath());
        file.delete();
    }

    private final String getOutputFilePath() {
        File file = this.getFilesDir();
        String absolutePath = file.getPath();
        String path = recordingFolderName;
        file = new File(absolutePath, path);
        if (file.exists()) {
            // Both branches return the same tempCat.wav path, so each stop overwrites the previous
            // output; the else branch only creates the folder first.
            return file.getAbsolutePath().toString() + "/" + "tempCat" + fileExtension;
        } else {
            file.mkdirs();
            return file.getAbsolutePath().toString() + "/" + "tempCat" + fileExtension;
        }
    }

    private final File getFilesDir() {
        return this.filesDir;
    }

    // Note: the existence check looks directly inside filesDir, while the returned path lies in the recorder folder.
    private final String getTempRawPath() {
        File file = this.getFilesDir();
        String absolutePath = file.getAbsolutePath();
        String path = recordingFolderName;
        file = new File(absolutePath, path);
        if (!file.exists()) {
            file.mkdirs();
        }

        File tempFile = new File(absolutePath, this.tempFileName);
        if (tempFile.exists()) {
            tempFile.delete();
        }

        return file.getAbsolutePath() + "/" + this.tempFileName;
    }

    private final void configureMediaRecorder() {
        // The previous MediaRecorder is released before a new one replaces it, so two native
        // recorders are not held at once.
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
        if (recorderDir.exists()) {
            int mediaType = recorderDir.listFiles().length;
            currentFilePath = getFilesDir().getAbsolutePath() + "/soundrecorder/recording" + mediaType + ".mp3";
        }

        // MediaRecorder needs the source set before the output format, and the format before the
        // encoder and the output file.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(currentFilePath);
    }

    private final void resetTimer() {
        this.timer.cancel();
        this.elapsedSeconds = 0;
        // postValue can be called from any thread; observers receive the reset on the main thread.
        this.elapsedTime.postValue("00:00");
    }

    // Keeps only the last maxBufferCount chunks and writes them to recordedStream once recording stops.
    private final void recordAudioLoop() {
        // A fresh stream for each recording, so bytes from an earlier session are never written
        // again.
        this.recordedStream = new ByteArrayOutputStream();
        int numberRead = this.bufferSize;
        byte[] byteArray = new byte[numberRead];
        ArrayList<byte[]> dataList = new ArrayList<>();

        while (this.isRecording) {
            AudioRecord recorder = this.audioRecord;
            int count = recorder.read(byteArray, 0, this.bufferSize);
            // An error code means the recorder cannot deliver, as when it never initialized.
            if (count < 0) break;
            if (count > 0) {
                // byteArray is reused by the next read, so observers and dataList each need a
                // separate copy of the bytes read.
                byte[] copy = new byte[count];
                System.arraycopy(byteArray, 0, copy, 0, count);
                dataList.add(copy);
                this.getAudioData().postValue(copy);
                // Removing index 0 drops the oldest chunk, keeping at most maxBufferCount entries.
                if (dataList.size() > this.maxBufferCount) dataList.remove(0);
            }
        }

        try {
            // Chunks are appended oldest first, so the stream holds the kept tail in capture
            // order.
            for (byte[] byteArrayChunk : dataList) {
                this.recordedStream.write(byteArrayChunk);
            }

            this.recordedStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private final void startTimer() {
        this.timer.cancel();
        // A cancelled java.util.Timer cannot schedule new tasks, so each start needs a new Timer.
        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                AudioRecorder.this.elapsedSeconds = AudioRecorder.this.elapsedSeconds + 1;
                AudioRecorder.this.updateTimerDisplay();
            }
        };
        // First tick after one second, then every second. Ticks run on the Timer's own thread,
        // which is why updateTimerDisplay uses postValue.
        this.timer.scheduleAtFixedRate(task, 1000L, 1000L);
    }

    private final void stopTimer() {
        this.timer.cancel();
    }

    private final void updateTimerDisplay() {
        // For example, 75 seconds gives 1 minute and 15 seconds, shown as 1:15.
        long minutes = this.elapsedSeconds / (long) 60;
        long seconds = this.elapsedSeconds % (long) 60;
        String timeString = String.format("%d:%02d", minutes, seconds);
        this.elapsedTime.postValue(timeString);
    }

    private final void saveRawData(ByteArrayOutputStream outputStream) {
        String rawFilePath = this.getTempRawPath();
        FileOutputStream fos = null;

        try {
            // If opening fails, the error is printed and fos stays null, so the write below is
            // skipped.
            fos = new FileOutputStream(rawFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fos != null) {
            try {
                outputStream.writeTo(fos);
            } catch (IOException e) {
                // passed on to the caller without being declared
                throw rethrowUnchecked(e);
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the 44-byte RIFF/WAVE header for PCM data.
     */
    private final void writeWavHeader(FileOutputStream out, long audioLength, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];
        header[0] = (byte) 82;
        header[1] = (byte) 73;
        header[2] = (byte) 70;
        header[3] = (byte) 70;
        // Length fields are stored lowest byte first; a totalDataLen of 176436 gives the bytes
        // 0x34, 0xB1, 0x02, 0x00.
        header[4] = (byte) ((int) (totalDataLen & (long) 255));
        header[5] = (byte) ((int) (totalDataLen >> 8 & (long) 255));
        header[6] = (byte) ((int) (totalDataLen >> 16 & (long) 255));
        header[7] = (byte) ((int) (totalDataLen >> 24 & (long) 255));
        header[8] = (byte) 87;
        header[9] = (byte) 65;
        header[10] = (byte) 86;
        header[11] = (byte) 69;
        header[12] = (byte) 102;
        header[13] = (byte) 109;
        header[14] = (byte) 116;
        header[15] = (byte) 32;
        header[16] = (byte) 16;
        header[17] = (byte) 0;
        header[18] = (byte) 0;
        header[19] = (byte) 0;
        header[20] = (byte) 1;
        header[21] = (byte) 0;
        header[22] = (byte) channels;
        header[23] = (byte) 0;
        // 44100 is 0xAC44, so these four bytes are 0x44, 0xAC, 0x00, 0x00.
        header[24] = (byte) ((int) (longSampleRate & (long) 255));
        header[25] = (byte) ((int) (longSampleRate >> 8 & (long) 255));
        header[26] = (byte) ((int) (longSampleRate >> 16 & (long) 255));
        header[27] = (byte) ((int) (longSampleRate >> 24 & (long) 255));
        // 176400 is 0x2B110, so these four bytes are 0x10, 0xB1, 0x02, 0x00.
        header[28] = (byte) ((int) (byteRate & (long) 255));
        header[29] = (byte) ((int) (byteRate >> 8 & (long) 255));
        header[30] = (byte) ((int) (byteRate >> 16 & (long) 255));
        header[31] = (byte) ((int) (byteRate >> 24 & (long) 255));
        header[32] = (byte) 4;
        header[33] = (byte) 0;
        header[34] = (byte) this.bitsPerSample;
        header[35] = (byte) 0;
        header[36] = (byte) 100;
        header[37] = (byte) 97;
        header[38] = (byte) 116;
        header[39] = (byte) 97;
        // Each length field holds four bytes, so only the low 32 bits of audioLength are written.
        header[40] = (byte) ((int) (audioLength & (long) 255));
        header[41] = (byte) ((int) (audioLength >> 8 & (long) 255));
        header[42] = (byte) ((int) (audioLength >> 16 & (long) 255));
        header[43] = (byte) ((int) (audioLength >> 24 & (long) 255));
        out.write(header, 0, 44);
    }

    public final MutableLiveData<byte[]> getAudioData() {
        return this.audioData.getValue();
    }

    public final int getSampleRate() {
        return this.sampleRate;
    }

    public final MutableLiveData<String> getElapsedTime() {
        return this.elapsedTime;
    }

    @SuppressLint("RestrictedApi")
    public final void startRecording() {
        // A new AudioRecord is made for each recording; stopRecording releases it and clears the
        // field.
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, this.channelConfig, this.audioFormat, this.bufferSize);
        // Capture starts only on an instance that initialized.
        if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            this.audioRecord.startRecording();
        }

        this.isRecording = true;
        Runnable target = new Runnable() {
            @Override
            public final void run() {
                AudioRecorder.this.recordAudioLoop();
            }
        };
        this.recordingThread = new Thread(target, "Record Audio Thread");
        // The thread starts after isRecording is set to true, so the loop's first check passes.
        this.recordingThread.start();
        this.startTimer();
    }

    public final void releaseDynamicsProcessor() {
        // A failure while disabling is only printed, so release below still runs.
        try {
            if (this.dynamicsProcessor != null) {
                this.dynamicsProcessor.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.dynamicsProcessor != null) {
            this.dynamicsProcessor.release();
        }
    }

    @SuppressLint("RestrictedApi")
    public final String stopRecording() {
        // If no recording was started, the capture steps are skipped, but the file steps below
        // still run on whatever recordedStream holds.
        AudioRecord recorder = this.audioRecord;
        if (recorder != null) {
            this.isRecording = false;
            // The recording thread writes the kept chunks once its loop ends, so wait for it.
            try {
                this.recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // stop is called only on an initialized recorder; release runs either way.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }

            recorder.release();
            this.audioRecord = null;
            this.recordingThread = null;
        }

        this.stopTimer();
        this.resetTimer();
        // The order matters: the raw bytes are saved, then converted into the WAV file, and only
        // then is the temp raw file deleted.
        this.saveRawData(this.recordedStream);
        String filePath = this.getOutputFilePath();
        this.convertRawToWav(this.getTempRawPath(), filePath);
        this.deleteTempFile();
        this.configureMediaRecorder();
        this.releaseDynamicsProcessor();
        return filePath;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
