package fiber.core.util;

import org.apache.commons.collections15.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Predicate helpers over iterables.
 */
public class IterableUtil {

    /**
     * A new list of the elements satisfying the predicate, in source order; the caller names the
     * element type the predicate guarantees.
     */
    @SuppressWarnings("unchecked")
    public static <S, T extends S> Collection<T> filterCollection(Iterable<? extends S> src, Predicate<? super S> p) {
        Collection<T> result = new ArrayList<T>();
        for (S e : src) {
            if (p.evaluate(e)) result.add((T) e);
        }
        return result;
    }

    /**
     * True when every element satisfies the predicate; all elements are evaluated.
     */
    public static <S> boolean andReduce(Iterable<? extends S> src, Predicate<? super S> p) {
        boolean result = true;
        for (S e : src) {
            result &= p.evaluate(e);
        }
        return result;
    }
}
