package app.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the variant streams of an HLS master playlist.
 */
public final class PlaylistParser {
    public static final class StreamVariant {
        /** The attribute list of the #EXT-X-STREAM-INF tag (BANDWIDTH, RESOLUTION...). */
        public final String attributes;
        /** The variant's playlist address as written, often relative to the master playlist. */
        public final String uri;

        public StreamVariant(String attributes, String uri) {
            this.attributes = attributes;
            this.uri = uri;
        }

        @Override
        public String toString() {
            return "StreamVariant{" + attributes + ", uri=" + uri + "}";
        }
    }

    /**
     * Each #EXT-X-STREAM-INF tag with the URI line that follows it, in playlist order.
     */
    public static List<StreamVariant> parseStreamVariants(String playlist) {
        List<StreamVariant> variants = new ArrayList<>();
        String attributes = null;
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                attributes = line.substring("#EXT-X-STREAM-INF:".length());
            } else if (attributes != null && !line.isEmpty() && !line.startsWith("#")) {
                variants.add(new StreamVariant(attributes, line));
                attributes = null;
            }
        }
        return variants;
    }
}
