package fiber.core.util;

import fiber.core.api.Annotations;
import fiber.core.api.Definition;
import fiber.core.api.Model;

public class AnnotationsUtil {
    // Get annotation value as string.
    public static String getAnnotation(Annotations annotated, String group, String name) {
        String retVal = annotated.getAnnotationItem(group, name);

        // Fix up.
        if (retVal != null) {
            // Trim.
            retVal = retVal.trim();

            // Make nil value null.
            if (retVal.equals("")) retVal = null;
        }

        return retVal;
    }

    // Get annotation value as integer.
    public static Integer getAnnotationAsInteger(Annotations annotated, String group, String name) {
        // Get trimmed string value.
        String val = getAnnotation(annotated, group, name);

        if (val == null) return null;

        // Parse.
        Integer retVal;
        try {
            // Integer.decode also takes a sign and radix prefixes: "0x1F" and "#1F" give 31, and a
            // leading zero means octal, so "010" gives 8.
            retVal = Integer.decode(val);
        } catch (NumberFormatException nfe) {
            // Text that does not parse, or is outside int range, gives null, the same as a missing
            // annotation.
            retVal = null;
        }

        return retVal;
    }

    // Get annotation element on definition lookup first on definition then lookup up on model.
    public static String getAnnotationFromDefinitionOrModel(Model model, Definition def, String group, String name) {
        // Start with definition.
        String value = def.getAnnotationItem(group, name);

        // If not found return model level.
        if (value == null) {
            // The model is consulted only when the definition returns null, and neither value is
            // trimmed here, so a blank definition value hides the model's.
            value = model.getAnnotationItem(group, name);
        }

        return value;
    }
}
