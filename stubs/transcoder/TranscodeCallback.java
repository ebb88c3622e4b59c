/*
 * Stand-in for the outside audio transcoder's callback (see AudioTranscoder): onStart() on start,
 * onFailure(message) on failure, onSuccess(result) when the output file is written.
 */
package transcoder;

public interface TranscodeCallback {
    void onStart();

    void onFailure(String message);

    void onSuccess(AudioTranscoder.AudioFile result);
}
