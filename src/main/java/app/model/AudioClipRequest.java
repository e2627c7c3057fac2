package app.model;

/**
 * One subtitle request: the media range in milliseconds, the language pair, and what the steps
 * after the audio extraction fill in (the audio file, its hash and its uploaded url).
 */
public final class AudioClipRequest {
    public String taskId;
    public long start;
    public long end;
    public String fromLang;
    public String toLang;
    public String audioPath;
    public String fileHash;
    public String url;
}
