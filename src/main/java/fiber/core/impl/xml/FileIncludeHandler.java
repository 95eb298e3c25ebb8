package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.api.IncludeHandler;
import fiber.core.api.Location;
import fiber.core.impl.LocationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Resolves include files relative to the directory of the including file and reads them as
 * UTF-8. Resolved locations carry canonical paths, so one file always has one spelling.
 */
public class FileIncludeHandler implements IncludeHandler {

    public Location resolveLocation(Location includeElementLocation, String fileAttr) {
        if (fileAttr == null) return null;
        File file = new File(fileAttr);
        if (!file.isAbsolute()) {
            file = new File(new File(includeElementLocation.getPath()).getAbsoluteFile().getParentFile(), fileAttr);
        }
        try {
            return file.exists() ? new LocationImpl(file.getCanonicalPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public Reader getContent(Location resolved, BuildContext buildContext) {
        try {
            return new InputStreamReader(new FileInputStream(resolved.getPath()), "UTF-8"); //$NON-NLS-1$
        } catch (IOException e) {
            buildContext.error(resolved, "File \"{0}\" not found", resolved.getPath()); //$NON-NLS-1$
            return null;
        }
    }
}
