package fiber.core.api;

import java.util.Map;
import java.util.Set;

/**
 * Named annotation groups, each a map of item names to values. Lookups of a missing group or
 * item give null.
 */
public interface Annotations {

    public void setAnnotationItem(String group, String item, String value);

    public String getAnnotationItem(String group, String item);

    public String removeAnnotationItem(String group, String item);

    public Map<String, String> getAnnotationGroup(String group);

    public void setAnnotationGroup(String group, Map<String, String> items);

    public Map<String, String> removeAnnotationGroup(String group);

    /**
     * Never null; groups come in insertion order, and a group's item map may be null.
     */
    public Map<String, Map<String, String>> getAnnotationGroups();

    public Set<String> getAnnotationGroupNames();

    /**
     * Whether changing annotations sends a resolved owner back to annotation validation.
     */
    public boolean requiresAnnotationResolution();

    public void setRequiresAnnotationResolution(boolean requiresAnnotationResolution);

    public Location getLocation();

    /**
     * Only models have a replaceable location.
     */
    public default void setLocation(Location location) {
        throw new UnsupportedOperationException();
    }
}
