package fiber.core.api;

import java.io.Reader;

/**
 * Finds and opens the files named by include elements.
 */
public interface IncludeHandler {

    /**
     * Returns the location of the included file, or null if it cannot be found.
     */
    public Location resolveLocation(Location includeElementLocation, String fileAttr);

    /**
     * Opens a resolved location. On failure the error is reported here and null returned; the
     * caller closes the reader.
     */
    public Reader getContent(Location resolved, BuildContext buildContext);
}
