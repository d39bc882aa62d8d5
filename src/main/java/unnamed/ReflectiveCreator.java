/*
 * Declares a creator that builds an instance from a list of peer creators and reports its order
 * and name.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ReflectiveCreator {
    CreatedInstance create(List<? extends ReflectiveCreator> creators) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

    int getOrder();
    String getName();
}
