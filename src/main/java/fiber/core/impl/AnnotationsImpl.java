/*
 * Stores annotation items as group name to item name to value, in two levels of LinkedHashMap, so
 * groups and items keep their insertion order. Item methods create a group on its first write and
 * treat a missing group as a missing item, while group methods work on the inner maps directly.
 */
package fiber.core.impl;

import fiber.core.api.Annotations;
import fiber.core.api.Location;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Annotation groups kept in insertion order; the declarations and the model delegate to it.
 */
public class AnnotationsImpl implements Annotations {

    private final Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
    private boolean requiresAnnotationResolution;

    public void setAnnotationItem(String group, String item, String value) {
        // The first item written to a group creates the group; setting an existing item replaces
        // its value and keeps its position.
        Map<String, String> items = groups.get(group);
        if (items == null) {
            items = new LinkedHashMap<String, String>();
            groups.put(group, items);
        }
        items.put(item, value);
    }

    public String getAnnotationItem(String group, String item) {
        Map<String, String> items = groups.get(group);
        // A missing group gives null, the same as a missing item.
        return items != null ? items.get(item) : null;
    }

    public String removeAnnotationItem(String group, String item) {
        Map<String, String> items = groups.get(group);
        return items != null ? items.remove(item) : null;
    }

    public Map<String, String> getAnnotationGroup(String group) {
        return groups.get(group);
    }

    public void setAnnotationGroup(String group, Map<String, String> items) {
        // The given map is stored as is, not copied, so later changes to it show in this group.
        groups.put(group, items);
    }

    public Map<String, String> removeAnnotationGroup(String group) {
        return groups.remove(group);
    }

    public Map<String, Map<String, String>> getAnnotationGroups() {
        // Returns the backing map, so changes made through it change these annotations.
        return groups;
    }

    public Set<String> getAnnotationGroupNames() {
        return groups.keySet();
    }

    public boolean requiresAnnotationResolution() {
        return requiresAnnotationResolution;
    }

    public void setRequiresAnnotationResolution(boolean requiresAnnotationResolution) {
        this.requiresAnnotationResolution = requiresAnnotationResolution;
    }

    /**
     * A helper has no location of its own.
     */
    public Location getLocation() {
        return null;
    }
}
