package core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures the type argument of a subclass, such as HashSet<String>, for reading and writing
 * settings of a generic type.
 */
public abstract class ParameterizedTypeHolder<T> {
    public final Type type;

    protected ParameterizedTypeHolder() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
