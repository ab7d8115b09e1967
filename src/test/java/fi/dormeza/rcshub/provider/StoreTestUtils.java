package fi.dormeza.rcshub.provider;

import java.lang.reflect.Field;

/**
 * Helpers for the store tests.
 */
public class StoreTestUtils {

    /**
     * Drops the singleton a store class keeps in its static "instance" field, as a new process
     * would, so that the next createInstance makes a new object over the same provider.
     */
    public static void dropInstance(Class<?> storeClass) throws Exception {
        Field field = storeClass.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
