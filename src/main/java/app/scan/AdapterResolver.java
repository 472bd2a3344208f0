package app.scan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Chooses the adapter for writing a value. The value's runtime class is preferred, but a custom
 * adapter registered for the declared type wins.
 */
public final class AdapterResolver {
    public static TypeAdapter resolveAdapter(Gson adapterFactory, Class aClass, Object value) {
        Class actualClass;
        // A null value has no runtime class, so the declared class is used.
        if (value != null) {
            actualClass = value.getClass();
        } else {
            actualClass = aClass;
        }

        // Adapter for the runtime class of the value
        TypeAdapter adapter = adapterFactory.getAdapter(TypeToken.get(actualClass));

        // A built-in or reflective runtime adapter gives way to a custom adapter of the declared class
        if (aClass != actualClass) {
            // The declared adapter is fetched only when the runtime adapter is built-in or
            // reflective, so the declared adapter is never built otherwise.
            if (adapter instanceof BuiltInTypeAdapter || adapter instanceof ReflectiveTypeAdapterFactory.Adapter) {
                TypeAdapter declaredAdapter = adapterFactory.getAdapter(aClass);
                // If both adapters are generic, the runtime one is kept, because it sees the
                // subclass fields.
                if (!(declaredAdapter instanceof BuiltInTypeAdapter) && !(declaredAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                    return declaredAdapter;
                }
            }
        }

        return adapter;
    }

    public static TypeAdapter resolveTypeAdapter(Gson adapterFactory, TypeToken typeToken, Object value) {
        Type requestedType = typeToken.getType();
        Type actualType;

        // Use the runtime type only when the declared type is Object, a type variable or a class
        if (value != null && (requestedType == Object.class
                || requestedType instanceof TypeVariable
                || requestedType instanceof Class)) {
            actualType = value.getClass();
        } else {
            actualType = requestedType;
        }

        // Adapter for the runtime type of the value
        TypeAdapter adapter = adapterFactory.getAdapter(TypeToken.get(actualType));

        // A built-in or reflective runtime adapter gives way to a custom adapter of the declared type
        if (requestedType != actualType) {
            if (adapter instanceof BuiltInTypeAdapter || adapter instanceof ReflectiveTypeAdapterFactory.Adapter) {
                TypeAdapter declaredAdapter = adapterFactory.getAdapter(typeToken);
                if (!(declaredAdapter instanceof BuiltInTypeAdapter) && !(declaredAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                    return declaredAdapter;
                }
            }
        }

        return adapter;
    }
}
