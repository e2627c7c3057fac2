package app.model;

/**
 * One recognised subtitle line: its span of the media in milliseconds, the recognised text and its
 * translation.
 */
public final class AudioSegment {
    public long startTime;
    public long endTime;
    public String sourceText;
    public String targetText;
}
