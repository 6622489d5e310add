/*
 * Creates fragments for named views from view definitions looked up through JsonUtils.
 * fragmentForIdentifier derives the fragment class from the definition's classType, writes the
 * identifier and a default title into the arguments, and falls back to PropertyFragment when that
 * class cannot be instantiated. dialogForIdentifier builds a PropertyListDialog without any
 * lookup. Both write into the caller's Bundle when one is given.
 */
package com.siemens.spclib.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.siemens.spclib.fragments.PropertyListDialog;

import java.util.Map;

public class FragmentUtils {

    /**
     * Get a Fragment for a given internal view identifier, using its view definition
     */
    public static Fragment fragmentForIdentifier(String viewIdentifier, Bundle arguments, Context context) {
        Map propertyList = JsonUtils.getViewIdentifierForIdentifier(viewIdentifier);
        if (propertyList != null) {
            String classType = (String)propertyList.get("classType");
            // Class names follow a convention: a classType of "Property" gives
            // com.siemens.spclib.fragments.PropertyFragment.
            String className = "com.siemens.spclib.fragments."+classType+"Fragment";
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putString("identifier", viewIdentifier);
            // A title set by the caller wins; the definition's title is only a default.
            if (arguments.getString("title") == null) {
                arguments.putString("title",MapUtils.getStringProperty(propertyList, "title")); //default
            }
            Fragment f;
            try {
                f = Fragment.instantiate(context, className, arguments);
            } catch (Exception e) {
                Log.e("SPC","Illegal view identifier "+viewIdentifier+" with class type "+classType);
                // The fallback gets the same arguments, so the identifier and title still reach
                // it.
                f = Fragment.instantiate(context, "com.siemens.spclib.fragments.PropertyFragment", arguments);
            }
            return f;
        }
        Log.e("SPC","fragmentForIdentifier called with illegal identifier: "+viewIdentifier);
        // An identifier with no view definition gives null, which callers must handle.
        return null;
    }

    /**
     * Get a PropertyListDialog for a given internal view identifier
     */
    public static PropertyListDialog dialogForIdentifier(String viewIdentifier, Bundle arguments, Context context) {
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString("identifier", viewIdentifier);
        return (PropertyListDialog) Fragment.instantiate(context, "com.siemens.spclib.fragments.PropertyListDialog", arguments);
    }
}
