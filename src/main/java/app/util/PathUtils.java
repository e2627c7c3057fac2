package app.util;

public final class PathUtils {
    /**
     * Appends the separator and the name to the path already in the builder and returns the
     * whole path.
     */
    public static String concat(StringBuilder path, String separator, String name) {
        path.append(separator);
        path.append(name);
        return path.toString();
    }
}
