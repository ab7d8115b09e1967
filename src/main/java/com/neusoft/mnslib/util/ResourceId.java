package com.neusoft.mnslib.util;

import android.content.Context;

import com.neusoft.mnslib.MNSNotifier;

/**
 * Class for finding resource ID with class name and field name
 *
 * @category: MNSLib
 */
public final class ResourceId {

    /**
     * Get resource ID by path "class.field"
     *
     * @param context Application context
     * @param resourcePath Full path of the requested resource, e.g.
     *            "string.sent"
     * @return ID of the required resource or 0 if requested resource was not
     *         found
     */
    public static int get(final Context context, final String resourcePath) {
        int resourceId = 0;
        try {
            // The path is split on dots: "string.sent" gives class "string" and field "sent". A
            // path without a dot throws, is caught, and returns 0.
            final String idNames[] = resourcePath.split("\\.");
            final String classStr = idNames[0];
            final String fieldStr = idNames[1];

            Class<?> rClass;
            try {
                // The R class is looked up under the runtime package name first, and the
                // configured base package is used when that class does not exist.
                rClass = Class.forName(context.getPackageName() + ".R");
            }
            catch (final ClassNotFoundException cex) {
                rClass = Class.forName(MNSNotifier.getConfig().basePackageName() + ".R");
            }
            final Class<?>[] resourceClasses = rClass.getClasses();

            Class<?> resourceClass = null;
            for (int i = 0; i < resourceClasses.length; i++) {
                // Nested class names look like "pkg.R$string", so the part after "$" is the
                // resource type.
                final String[] tempStr = resourceClasses[i].getName().split("\\$");
                if (tempStr[1].equals(classStr)) {
                    resourceClass = resourceClasses[i];
                    break;
                }
            }

            if (resourceClass != null) {
                // Resource fields are static, so the object argument to getInt is ignored.
                resourceId = resourceClass.getField(fieldStr).getInt(resourceClass);
            }
        }
        catch (final Exception e) {
            MNSLog.e(ResourceId.class.getSimpleName(), "Resource not found", e);
        }
        return resourceId;
    }
}
