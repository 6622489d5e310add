/*
 * Converts between camelCase and underscore forms, compares dotted version strings and looks up
 * Android resources by name. The drawable and string lookups resolve IDs through
 * getResourceIdByName, which lower-cases names and returns 0 for numeric or unknown names. The
 * string lookup falls back to the name itself when nothing is found.
 */
package com.siemens.spclib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class StringUtils {
    public static String capitalize(String string) {
        // "abc" becomes "Abc"; an empty string throws because there is no first character.
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    public static String camelToUnderscore(String camel) {
        // "myViewId" becomes "my_view_id" and "MyView" becomes "my_view"; matches do not overlap,
        // so "ABC" becomes "a_bc".
        return camel.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase();
    }

    public static Drawable getDrawableResourceByName(String name, Context context) {
        int resourceId = getResourceIdByName("drawable", name, context);

        if (resourceId > 0) {
            try {
                return ContextCompat.getDrawable(context, resourceId);
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static int getResourceIdByName(String resourceType, String resourceName, Context context) {
        int resourceId = 0;

        // Verify that resourceName is not integer type, since it's either the string name of the resource or the string value
        try {
            // A null name also lands in the catch, because parseInt rejects null, and is then
            // skipped by the null check, leaving 0.
            Integer.parseInt(resourceName);
        } catch (Exception ignored) {
            if (resourceName != null) {
                try {
                    // getIdentifier returns 0 when no resource of that type and name exists, which
                    // the callers treat as not found.
                    resourceId = context.getResources().getIdentifier(resourceName.toLowerCase(),  resourceType, context.getPackageName());
                } catch (Exception ignored2) {}
            }
        }

        return resourceId;
    }

    public static String getStringResourceByName(String name, Context context) {
        int resourceId = getResourceIdByName("string", name, context);

        if (resourceId > 0) {
            try {
                return context.getString(resourceId);
            } catch (Exception ignored) {}
        }
        // Returning the name unchanged lets callers pass either a resource name or literal display
        // text.
        return name;
    }

    public static String underscoreToCamel(String underscore) {
        // Each match replaces every "_x" occurrence in the whole string at once, and the loop
        // bound is rechecked as the string shrinks; "view_id" becomes "viewId", while an
        // underscore before a digit or capital, or at the end, stays.
        for (int i = 0; i < underscore.length() - 1; i++) {
            if (underscore.charAt(i) == '_') {
                if (Character.isLowerCase(underscore.charAt(i + 1))) {
                    String stringToReplace = underscore.substring(i, i + 2);
                    underscore = underscore.replace(stringToReplace,
                            Character.toString(Character.toUpperCase(underscore.charAt(i + 1))));
                }
            }
        }
        return underscore;
    }

    /**
     * Returns -1, 0 or 1. For "1.2.10" against "1.2.9", index 2 compares 10 with 9 and gives 1;
     * "1.02" and "1.2" differ as text but compare equal as numbers, giving 0.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i = 0;
        // Set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // Compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        // The strings are equal or one is a prefix of the other; the one with more parts is greater
        else {
            // A zero part still counts, so "1.2" against "1.2.0" gives -1.
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
