/*
 * Loads JSON files from the app's assets and converts between JSON text, Gson trees and plain Java
 * collections. It also reads values nested under a "properties" object. Asset loading tries the
 * suffixed variant of a file before the plain name, and the merged view-identifier map is built on
 * the first lookup and then cached in a static field. Tree-to-collection conversion uses two
 * paths: toMap lets Gson build LinkedTreeMap instances, while toList recurses and turns primitives
 * into strings. The property readers return false or null when any level is missing.
 */
package com.siemens.spclib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;
import com.siemens.spclib.CommonApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class JsonUtils {
    /**
     * Null until getViewIdentifierForIdentifier first runs; once set it is not reloaded, so later
     * lookups never touch the assets again.
     */
    public static Map<String, Map> viewIdentifiers = null;

    /**
     * Reads an asset file as a UTF-8 string
     */

    public static String readAssetAsString(String fileName) {
        // Stays null when the asset cannot be opened or read, because the IOException is
        // swallowed; loadMapFromAssets relies on that null to try its fallback name.
        String json = null;
        try {
            InputStream is = CommonApplication.getInstance().getAssets().open(fileName);
            // The buffer is sized from available() and filled by one read call, then decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ignored) {}

        return json;
    }

    /**
     * Methods for loading Maps from JSON files in assets
     */

    public static Map loadMapFromAssets(String fileName) {
        // For fileName "ViewIdentifiers" this first tries json/ViewIdentifiers-SPCconnect.json,
        // using the platform separator, and only then json/ViewIdentifiers.json.
        String jsonString = JsonUtils.readAssetAsString(MessageFormat.format("json{0}{1}-SPCconnect.json", File.separator, fileName));
        if (jsonString == null) {
            jsonString = JsonUtils.readAssetAsString(MessageFormat.format("json{0}{1}.json", File.separator, fileName));
        }

        if (jsonString == null) {
            return null;
        } else {
            // Malformed JSON, or a root that is not an object such as a top-level array, throws
            // here instead of returning null.
            JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            return JsonUtils.toMap(jsonObject);
        }
    }

    public static Map<String, Map> getViewIdentifierForIdentifier(String identifier) {
        if (viewIdentifiers == null) {
            Map firstMap = JsonUtils.loadMapFromAssets("ViewIdentifiers");
            Map secondMap = JsonUtils.loadMapFromAssets("ViewIdentifiersExtra");
            // Built even when both loads return null, so a missing pair of files yields an empty
            // cache and every lookup returns null without retrying.
            viewIdentifiers = new HashMap<>();
            if (firstMap != null) {
                viewIdentifiers.putAll(firstMap);
            }
            // Put after the base map, so on a duplicate key the entry from ViewIdentifiersExtra
            // wins.
            if (secondMap != null) {
                viewIdentifiers.putAll(secondMap);
            }
        }

        return viewIdentifiers.get(identifier);
    }

    /**
     * Methods for converting between JSON strings and collections
     */

    public static String listToString(List list) {
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    public static String mapToString(Map map) {
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    public static List stringToList(String json) {
        JsonParser jsonParser = new JsonParser();
        // Throws if the root is not an array; nested values are converted by toList, so primitives
        // come back as strings.
        JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
        return JsonUtils.toList(jsonArray);
    }

    public static Map stringToMap(String json) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();
        return JsonUtils.toMap(jsonObject);
    }

    /**
     * Methods that are used to ease reading JSON string
     */

    public static boolean getBooleanProperty(JsonObject jsonObject, String property) {
        // Returns false when the object, its "properties" member or the key is absent; a member of
        // the wrong JSON type makes the Gson accessors throw a ClassCastException.
        JsonObject properties = getProperties(jsonObject);

        if (properties != null) {
            JsonPrimitive jsonPrimitive = properties.getAsJsonPrimitive(property);
            if (jsonPrimitive != null) {
                return jsonPrimitive.getAsBoolean();
            }
        }

        return false;
    }

    public static JsonObject getProperties(JsonObject jsonObject) {
        // Null-safe entry point shared by every property reader in this class.
        return (jsonObject != null) ? jsonObject.getAsJsonObject("properties") : null;
    }

    public static JsonObject getRowDictionary(JsonObject jsonObject) {
        JsonObject properties = getProperties(jsonObject);
        if (properties != null) {
            // Reads the path properties.rowDictionary, one level below the plain property readers.
            return properties.getAsJsonObject("rowDictionary");
        }
        return null;
    }

    public static String getStringProperty(JsonObject jsonObject, String property) {
        JsonObject properties = getProperties(jsonObject);

        if (properties != null) {
            JsonPrimitive jsonPrimitive = properties.getAsJsonPrimitive(property);
            if (jsonPrimitive != null) {
                return jsonPrimitive.getAsString();
            }
        }

        return null;
    }

    public static String getStringPropertyFromRowDictionary(JsonObject jsonObject, String property) {
        JsonObject rowDictionary = getRowDictionary(jsonObject);

        if (rowDictionary != null) {
            // For {"properties":{"rowDictionary":{"k":5}}} and key "k" this returns "5", since
            // getAsString also converts numbers.
            JsonPrimitive jsonPrimitive = rowDictionary.getAsJsonPrimitive(property);
            if (jsonPrimitive != null) {
                return jsonPrimitive.getAsString();
            }
        }

        return null;
    }

    public static boolean hasProperty(JsonObject jsonObject, String property) {
        JsonObject properties = getProperties(jsonObject);

        // True even when the member holds a JSON null, because only the key's presence is checked.
        return properties != null && properties.has(property);
    }

    public static boolean hasPropertyInRowDictionary(JsonObject jsonObject, String property) {
        JsonObject rowDictionary = getRowDictionary(jsonObject);
        return rowDictionary != null && rowDictionary.has(property);
    }

    /**
     * Methods for converting Gson trees into plain collections
     */

    public static List toList(JsonArray array) {
        // Arrays and objects recurse through toList and toMap, and primitives become strings, so 3
        // becomes "3" and true becomes "true"; JSON null elements match no branch and are added as
        // the JsonNull object itself.
        List list = new ArrayList();
        for (int i = 0; i < array.size(); i++) {
            Object value = array.get(i);
            if (value instanceof JsonArray) {
                value = toList((JsonArray) value);
            }

            else if (value instanceof JsonObject) {
                value = toMap((JsonObject) value);
            }

            else if (value instanceof JsonPrimitive) {
                value = ((JsonPrimitive) value).getAsString();
            }

            list.add(value);
        }
        return list;
    }

    public static Map toMap(JsonObject object) {
        Gson gson = new Gson();
        // Unlike toList, Gson keeps numbers as Double and booleans as Boolean here, so {"a":1}
        // maps "a" to 1.0; nested objects become LinkedTreeMap instances that keep insertion
        // order.
        return gson.fromJson(object, LinkedTreeMap.class);
    }
}
