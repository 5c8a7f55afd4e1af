package com.elvalio.kit.json;

/**
 * Told by JsonStreamer and the streamed objects how a JSON file write or read goes.
 */
public interface JsonStreamerListener {

    /**
     * @param progress percent of the items streamed so far, 0 to 100
     */
    void onProgress(int progress);

    void onStreamComplete();

    void onStreamFailed(String message);
}
