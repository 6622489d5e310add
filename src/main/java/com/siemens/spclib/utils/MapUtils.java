/*
 * Helpers for untyped maps: deep copying through Java serialization, reading boolean, int and
 * string values with fallbacks, and reading values under a nested "properties" map. They also
 * build small HashMaps and sort a list of maps by a string key. The property readers go through
 * getProperties, which returns null for a null map.
 */
package com.siemens.spclib.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {
    /**
     * Copies by writing the object to an in-memory byte array and reading it back, so every
     * reachable object must be Serializable; any failure, including a non-serializable member,
     * returns null.
     */
    @SuppressWarnings({"unchecked"})
    public static <T extends Serializable> T deepClone(final T anySerializable) {
        try {
            final ByteArrayOutputStream b_out = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(b_out);
            out.writeObject(anySerializable);
            out.flush();
            final ByteArrayInputStream b_in = new ByteArrayInputStream(b_out.toByteArray());

            ObjectInputStream in = new ObjectInputStream(b_in);
            return (T)anySerializable.getClass().cast(in.readObject());
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Strings go through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false; any
     * other type, such as Integer 1, gives false.
     */
    public static boolean getBoolean(Map map, String key) {
        Object tempObject = map.get(key);

        if (tempObject == null) {
            return false;
        } else if (tempObject instanceof String) {
            return Boolean.parseBoolean((String)map.get(key));
        } else if (tempObject instanceof Boolean) {
            return (boolean)map.get(key);
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean getBooleanProperty(Map map, String key) {
        Map properties = getProperties(map);
        if (properties != null) {
            if (properties.get(key) != null) {
                // The value must be a Boolean; unlike getBoolean, this cast does not parse
                // strings.
                return (boolean)properties.get(key);
            }
        }
        return false;
    }

    public static int getInt(Map map, String key) {
        // A missing key gives 0; the value must be a String holding a decimal integer, e.g. "42"
        // gives 42, and an Integer or non-numeric text throws.
        return (map.get(key) != null) ? Integer.parseInt((String)map.get(key)) : 0;
    }

    public static Map<String, String> getProperties(Map<String, Map> map) {
        return (map != null) ? map.get("properties") : null;
    }

    public static String getStringProperty(Map map, String key) {
        Map<String, String> properties = getProperties(map);

        if (properties != null) {
            return properties.get(key);
        }

        return null;
    }

    public static Map<String, Object> hashMapWithKeyAndObject(String key, Object object) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, object);
        return map;
    }

    public static Map<String, Object> hashMapWithTwoKeysAndObjects(String key1, Object object1, String key2, Object object2) {
        Map<String, Object> map = new HashMap<>();
        map.put(key1, object1);
        map.put(key2, object2);
        return map;
    }

    public static void sortForKey(List<Map> list, final String key) {
        // Sorts the list in place and ignores case, so values "b", "A", "c" end up ordered "A",
        // "b", "c"; every map must hold a String under the key, or the comparison throws.
        java.util.Collections.sort(list, new Comparator<Map>() {
            @Override
            public int compare(Map m1, Map m2) {
                String key1 = (String)m1.get(key);
                String key2 = (String)m2.get(key);

                return key1.compareToIgnoreCase(key2);
            }
        });
    }

}
