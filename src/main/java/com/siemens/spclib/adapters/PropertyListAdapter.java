/*
 * Builds a settings-style list from a JSON property list loaded from assets. reloadData parses
 * sections and rows and lets public reflection hooks edit them. It then flattens the visible rows
 * into PropertyListAdapterItem objects, with optional header and footer items, and load copies
 * stored values from the default SharedPreferences into those items by key. getView binds each
 * item to a layout chosen from the row's "class" and wires its text field, spinner, switch or
 * checkbox so that edits are written back into the item. save gathers item values by key, stores
 * them as JSON (either as one object or as one entry in an array matched by title), then
 * broadcasts a change intent. The fragment supplies the context, the resources and the "index"
 * argument, so it must be set before any loading.
 */
package com.siemens.spclib.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FontModifier;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter whose rows come from listItems. Hook names in the JSON are looked up on the runtime
 * class, so public methods of this class or of a subclass can serve as preprocess or value-changed
 * hooks.
 */
public class PropertyListAdapter extends BaseAdapter  {

    /**
     * Items in display order: a section header item, that section's visible rows, then its footer
     * item. The list is rebuilt from scratch on each reloadData, and getView positions index into
     * it.
     */
    public ArrayList<PropertyListAdapterItem> listItems;

    public boolean exitAfterParsing;
    /**
     * When true, refresh does nothing, so the current items and any unsaved edits stay as they
     * are.
     */
    public boolean disallowRefresh;
    /**
     * Compared with each entry's "siteName" when settingsType is "multiple", to pick which stored
     * entry load reads and save replaces.
     */
    public String title = null;

    public Fragment fragment;
    public String propertyListName;
    /**
     * Raw map parsed from the assets JSON. Its "sections", "settingsKey", "settingsType" and
     * "settingsSaveOnExit" entries drive loading and saving.
     */
    public Map propertyList;

    /**
     * Leaves every field unset, so a caller must assign fragment, propertyListName and listItems
     * before the list is shown or reloaded.
     */
    public PropertyListAdapter() {}

    public PropertyListAdapter( Fragment fragment, String propertyListName ) {
        // The fragment is stored before reloadData because reloadData ends in load, which reads
        // the fragment's activity and arguments.
        this.fragment = fragment;
        this.propertyListName = propertyListName;

        reloadData();
    }

    // sections/rows full control over cells

    public void preprocess()
    {
        // Runs before rows are flattened, so hooks can change or hide sections and rows inside
        // propertyList. A hook name has its colons stripped and is found with getMethod, so it
        // must be public and take one Map; e.g. "fillSites:" calls fillSites(section). Any
        // failure, including a missing method, is logged and the loop goes on.
        ArrayList<Map> sections = (ArrayList<Map>) this.propertyList.get("sections");
        for (Map section : sections)
        {
            String preprocessName = (String) section.get("preprocess");
            if (preprocessName != null) {
                preprocessName = preprocessName.replace(":", "");
                try {
                    java.lang.reflect.Method selector = this.getClass().getMethod(preprocessName, Map.class);
                    selector.invoke(this, section);
                }
                catch (Exception e) {
                    Log.e("SPC", "Exception preprocessing section method " + preprocessName + ": " + e.toString());
                }
            }

            ArrayList<Map> rows = (ArrayList<Map>) section.get("rows");
            // A section without rows skips only the row hooks; its own hook has already run above.
            if (rows == null) continue;

            for (Map row : rows)
            {
                // Row hooks work the same way as section hooks but receive the row map.
                String rowPreprocessName = (String) row.get("preprocess");
                if (rowPreprocessName == null) continue;

               rowPreprocessName = rowPreprocessName.replace(":", "");

                try {
                    java.lang.reflect.Method selector = this.getClass().getMethod(rowPreprocessName, Map.class);
                    selector.invoke(this, row);
                }
                catch (Exception e) {
                    Log.e("SPC", "Exception preprocessing row method " + rowPreprocessName + ": " + e.toString());
                }
            }
        }
    }

    public void refresh() {
        if (disallowRefresh) return;

        // Rebuilds all items and reloads stored values, so edits not yet saved are replaced.
        reloadData();
        this.notifyDataSetChanged();
    }

    public void reloadData() {
        // A fresh list is set before the null-name return, so an adapter without a name shows no
        // rows.
        this.listItems = new ArrayList<PropertyListAdapterItem>();

        if (this.propertyListName == null) return;

        this.propertyList = JsonUtils.loadMapFromAssets(this.propertyListName);

        // Hooks run on every reload, because propertyList is read again from assets each time.
        this.preprocess();

        ArrayList<Map> sections = (ArrayList<Map>) propertyList.get("sections");
        for (Map section: sections)
        {
            ArrayList<Map> rows = (ArrayList<Map>) section.get("rows");
            Boolean hidden = (Boolean) section.get("hidden");
            // Hidden sections and sections with no rows add no items at all, not even a header or
            // footer.
            if ((hidden != null && hidden == true) || rows == null || rows.size() == 0) continue;

            String sectionHeader = (String) section.get("header");
            String sectionFooter = (String) section.get("footer");

            boolean didAddRow = false;

            for (Map row : rows)
            {
                hidden = (Boolean) row.get("hidden");
                if (hidden != null && hidden == true) continue;

                // The header is added just before the first visible row, so a section whose rows
                // are all hidden gets no header; the footer check below uses the same flag.
                if (didAddRow == false && sectionHeader != null) {
                    PropertyListAdapterItem header = new PropertyListAdapterItem();

                    header.setListItemLayout(R.layout.listitem_section_title);
                    header.setTitle(sectionHeader);
                    header.setEnabled(false);

                    this.listItems.add(header);
                }
                PropertyListAdapterItem newRow = new PropertyListAdapterItem();

                newRow.setEnabled(true);

                Set<Map.Entry<String, Object>> entries = row.entrySet();
                for ( Map.Entry<String, Object> entry : entries )
                {
                    String key = entry.getKey();
                    if(key.equals("class")) {
                        // The class name loses "Cell" and is converted and prefixed with
                        // "listitem_" to find a layout; e.g. "SwitchCell" is looked up from
                        // "Switch". If the lookup returns 0, the row falls back to
                        // listitem_settings. Rows without a class get no layout set here.
                        String classString = ((String) row.get("class")).replace("Cell", "");
                        String snakeClass = StringUtils.camelToUnderscore(classString);
                        String layoutName = "listitem_" + snakeClass;
                        int id = StringUtils.getResourceIdByName("layout", layoutName, CommonApplication.getInstance() );
                        if(id == 0) {
                            id = R.layout.listitem_settings;
                        }
                        newRow.setListItemLayout(id);
                    }
                    else if(key.equals("text")) {
                        String text = (String) entry.getValue();
                        // A null text leaves the title unset instead of clearing it; icons below
                        // follow the same rule.
                        if(text != null) {
                            newRow.setTitle(text);
                        }
                    }
                    else if(key.equals("icon")) {
                        String icon = (String) entry.getValue();
                        if(icon != null) {
                            newRow.setIcon(icon);
                        }
                    }
                    else
                    {
                          // any other key is passed to the matching setter of the item
                          try {
                              // The setter name is "set" plus the key passed through
                              // StringUtils.capitalize; e.g. key "placeholder" with a String value
                              // looks for that setter taking a String.
                              String name = "set" + StringUtils.capitalize(key);
                              // A null value throws here, and the outer catch drops that key.
                              Class<?> klass = entry.getValue().getClass();

                              // Wrapper types are mapped to primitives and ArrayList to List so
                              // that getMethod matches setters declared with those parameter
                              // types; any other type is looked up with its exact class.
                              if (klass == Boolean.class)
                                  klass = boolean.class;
                              if (klass == Integer.class)
                                  klass = int.class;
                              if (klass == ArrayList.class)
                                  klass = List.class;

                              // A "value" key is routed by its type: a String goes to
                              // setStringValue, a Boolean to setBooleanValue and an Integer to
                              // setIntValue; e.g. "value": true calls setBooleanValue(true). Any
                              // other type keeps setValue with that type.
                              if (name.equals("setValue") && klass == String.class)
                                  name = "setStringValue";
                              if (name.equals("setValue") && klass == boolean.class)
                                  name = "setBooleanValue";
                              if (name.equals("setValue") && klass == int.class)
                                  name = "setIntValue";

                              java.lang.reflect.Method setter;
                              Class<?> itemKlass = newRow.getClass();

                              // Keys with no public setter of that name and type are ignored
                              // without any log.
                              try {
                                  setter = itemKlass.getMethod(name, klass);
                                  setter.invoke(newRow, entry.getValue());
                              }
                              catch (Exception e) {
                              }
                          }
                          catch (Exception e) {
                          }
                    }
                }
                this.listItems.add(newRow);
                // Marks the section as having output, which gates both the header for later rows
                // and the footer.
                didAddRow = true;
            }

            // The footer is added only when at least one row of the section was shown.
            if(didAddRow == true && sectionFooter != null ) {
                PropertyListAdapterItem footer = new PropertyListAdapterItem();

                footer.setListItemLayout(R.layout.listitem_section_footer);
                footer.setTitle(sectionFooter);
                footer.setEnabled(false);

                this.listItems.add(footer);
            }
        }

        // load runs last, so values stored in preferences override those set from the JSON rows.
        load();
    }

    public void save() {
        String contentSettingsKey = (String) this.propertyList.get("settingsKey");
        String settingsType = (String) this.propertyList.get("settingsType");
        // Filled from the current items by setValuesForKeysInContentSettings.
        Map valueList = new HashMap();

        // Unlike load, the key keeps its ".index": the edit panel form is not written over the
        // panel's settings, since load would then put its copy over the portal's flags.
        setValuesForKeysInContentSettings(valueList);

        // Nothing is written when settingsType is missing or unknown, or when checkValuesForSave
        // returns false, but the broadcast below is still sent.
        if(settingsType != null && checkValuesForSave(valueList)) {
            if(settingsType.equals("single")) {
                // In single mode the whole map replaces the stored JSON object; commit writes
                // synchronously.
                PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).edit().putString(contentSettingsKey, JsonUtils.mapToString(valueList)).commit();
            }
            else if(settingsType.equals("multiple")) {
                // A missing key starts from an empty JSON array.
                String valueListString = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).getString(contentSettingsKey, "[]");
                List valueListList = JsonUtils.stringToList(valueListString);

                // Only the first entry whose siteName equals title is removed, and the loop stops
                // right after that removal. The new map is then appended, so a replaced entry
                // moves to the end; with no match the map is simply added.
                for (Map val : (List<Map>) valueListList) {
                    if(val.get("siteName") != null && val.get("siteName").equals(this.title)) {
                        valueListList.remove(val);
                        break;
                    }
                }

                valueListList.add(valueList);

                PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).edit().putString(contentSettingsKey, JsonUtils.listToString(valueListList)).commit();
            }
        }

        // Sent after every save, whether or not anything was written.
        this.fragment.getActivity().sendBroadcast(new Intent("PropertyListChangedNotification"));
    }

    public void load() {
        String contentSettingsKey = (String) this.propertyList.get("settingsKey");
        String settingsType = (String) this.propertyList.get("settingsType");

        // E.g. "sites.index" with the fragment argument index "2" becomes "sites.2"; such keys
        // need that argument to be present.
        if (contentSettingsKey != null && contentSettingsKey.endsWith(".index"))
            contentSettingsKey = contentSettingsKey.replace(".index", "." + this.fragment.getArguments().getString("index"));

        Map valueDict = null;

        if (settingsType != null && settingsType.equals("single")) {
            // A missing key yields an empty map, so no values are applied.
            String jsonString = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).getString(contentSettingsKey, "{}");

            valueDict = JsonUtils.stringToMap(jsonString);
        } else if (settingsType != null && settingsType.equals("multiple")) {
            String jsonString = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).getString(contentSettingsKey, "");

            // A missing key gives an empty string, so valueDict stays null and nothing is loaded.
            if (jsonString.length() > 0) {

                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(jsonString).getAsJsonArray();

                List valueList = JsonUtils.toList(array);

                // The first entry whose siteName equals title is used; with no match nothing is
                // loaded.
                for (Map dic : (List<Map>) valueList) {
                    if (dic.get("siteName") != null && dic.get("siteName").equals(this.title)) {
                        valueDict = dic;
                        break;
                    }
                }
            }
        }

        if (valueDict != null) {
            Set<String> keys = valueDict.keySet();

            for (String key : keys) {
                // Only keys with a matching displayed item are applied, so keys of hidden rows or
                // of rows no longer in the JSON are ignored.
                PropertyListAdapterItem item = listItemForRowWithKey(key);
                if (item != null) {
                    Object val = valueDict.get(key);

                    item.setValue(val);
                }
            }
        }

    }

    @Override
    public boolean isEnabled(int position)
    {
        // Positions past the end report disabled instead of throwing.
        if (position < this.listItems.size())
        {
            PropertyListAdapterItem item = this.listItems.get(position);

            return item.isEnabled();
        }

        return false;
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, since items have no stable ids.
        return i;
    }

    @Override
    public Object getItem(int i) {
        return this.listItems.get(i);
    }

    @Override
    public int getCount() {
        return this.listItems.size();
    }

    public View getView(int position, View contentView, ViewGroup parent ) {

        final PropertyListAdapterItem listItem = listItems.get(position);

        // The layout id stored in the view's tag decides reuse. A recycled view is kept only if it
        // came from the same layout; otherwise a new one is inflated and tagged.
        if(contentView == null
                || contentView.getTag(R.id.current_layout) == null
                || (Integer) contentView.getTag(R.id.current_layout) != listItem.getListItemLayout()) {
            contentView = View.inflate(this.fragment.getActivity(), listItem.getListItemLayout(), null);

            contentView.setTag(R.id.current_layout, Integer.valueOf(listItem.getListItemLayout()));
        }

        boolean iconShown = false;
        // Each widget is bound only if this layout contains it, so one method serves every row
        // layout.
        ImageView iconImageView = (ImageView) contentView.findViewById(R.id.iconImageView);
        if (iconImageView != null) {
            if (listItem.getIcon() != null) {
                Drawable image = StringUtils.getDrawableResourceByName(listItem.getIcon(), this.fragment.getActivity() ) ;
                if (image != null)  {
                    iconImageView.setImageDrawable(image);
                    iconShown = true;
                }
            }
            // The icon view is hidden when there is no icon name or no drawable is found for it.
            iconImageView.setVisibility( (iconShown ? View.VISIBLE : View.GONE) );
        }

        TextView titleLabel = (TextView) contentView.findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            String titleString =  StringUtils.getStringResourceByName(listItem.getTitle(), this.fragment.getActivity());

            titleLabel.setText(titleString);

            if (iconImageView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLabel.getLayoutParams();
                // Without an icon the title gets a 10dp left margin; with one it sits flush beside
                // the icon.
                params.leftMargin = (iconShown == true ? 0 :  DisplayUtils.getPixelsFromDp(this.fragment.getActivity(), 10.0f) );
            }
        }

        TextView subTitleLabel = (TextView) contentView.findViewById(R.id.subTitleLabel);
        if (subTitleLabel != null) {
            String subTitleString = listItem.getSubTitle();

            // An empty or null subtitle hides the label, so a recycled view does not keep an
            // earlier row's subtitle.
            if (subTitleString != null && subTitleString.length() > 0) {
                String subTitle = StringUtils.getStringResourceByName(subTitleString, this.fragment.getActivity());
                subTitleLabel.setText(subTitle);

                subTitleLabel.setVisibility(View.VISIBLE);
            } else
                subTitleLabel.setVisibility(View.GONE);
        }

        TextView stringLabel = (TextView) contentView.findViewById(R.id.stringLabel);
        if (stringLabel != null) {
            String stringString = listItem.getString();
            // The string property wins; stringValue is shown only when string is null or empty.
            if (stringString == null || stringString.length() == 0) stringString = listItem.getStringValue();
            String finalString =  StringUtils.getStringResourceByName(stringString, this.fragment.getActivity()) ;

            stringLabel.setText(finalString);
        }

        EditText stringTextField = (EditText) contentView.findViewById(R.id.stringTextField);
        if (stringTextField != null) {
            // As with the switch below: the watcher of a recycled view's earlier row is removed
            // before setText, so it does not write this row's text into that row.
            stringTextField.removeTextChangedListener((TextWatcher) stringTextField.getTag(R.id.stringTextField));
            stringTextField.setText(listItem.getStringValue());
            stringTextField.setHint(listItem.getPlaceholder());

            // Each later keyboardType match replaces this input type, because every setInputType
            // call overwrites the previous one.
            if (listItem.isSecureTextEntry())
                stringTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            if( listItem.getKeyboardType() != null && listItem.getKeyboardType().equals("RegId"))
                stringTextField.setInputType(
                        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                                | InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                );

            if (listItem.getKeyboardType() != null && listItem.getKeyboardType().equals("Number"))
                stringTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            if (listItem.getKeyboardType() != null && listItem.getKeyboardType().equals("NumberSecure"))
                stringTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            if (listItem.getLengthLimit() != null) {
                // lengthLimit is held as a string and parsed; e.g. "4" caps input at 4 characters.
                int maxLength = Integer.parseInt(listItem.getLengthLimit());
                stringTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit stores the full text as the item's value, so save sees it without
                    // any further step.
                    listItem.setValue(editable.toString());
                }
            };
            stringTextField.addTextChangedListener(textWatcher);
            // Kept in the field's tag so the next bind of this view can remove this watcher.
            stringTextField.setTag(R.id.stringTextField, textWatcher);

            // Called on the key, so text-field rows need a non-null key.
            if (listItem.getKey().equals("appLockPassword")) {
                stringTextField.requestFocus();
            }
        }

        Spinner spinner = (Spinner) contentView.findViewById(R.id.spinner);
        if (spinner != null) {
            // The row's resource names a string-array resource, whose entries become the choices.
            int resourceId = StringUtils.getResourceIdByName("array", listItem.getResource(), this.fragment.getActivity() );
            String[] array = this.fragment.getResources().getStringArray(resourceId);

            SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this.fragment.getActivity(), R.layout.listitem_settings_title, R.id.titleLabel, array);
            spinner.setAdapter(adapter);
            // The row's value is shown selected, so the first selection callback keeps it.
            spinner.setSelection(Math.max(0, Arrays.asList(array).indexOf(listItem.getValue())));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Position 0 counts as no choice and clears the value; e.g. with choices
                    // "None", "Low", "High", picking "Low" stores "Low" and picking "None" stores
                    // null.
                    if (position > 0) {
                        String item = spinner.getSelectedItem().toString();
                        listItem.setValue(item);
                    }
                    else {
                        listItem.setValue(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        Switch switchView = (Switch) contentView.findViewById(R.id.switcher);
        if (switchView != null) {
            // The old listener is cleared first so that setChecked on a recycled switch does not
            // report this row's value to the previous row's item or hook.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(listItem.getBooleanValue());
            switchView.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listItem.setValue(new Boolean(isChecked));
                    // After the value is stored, an optional hook named by valueChangedSelector is
                    // called on the adapter with the item. Colons are stripped, so "wifiToggled:"
                    // calls a public wifiToggled(item); failures are logged and the switch stays
                    // as set.
                    String valueChangedSelector = listItem.getValueChangedSelector();
                    if (valueChangedSelector != null) {
                        valueChangedSelector = valueChangedSelector.replace(":", "");
                        try {
                            java.lang.reflect.Method selector = PropertyListAdapter.this.getClass().getMethod(valueChangedSelector, PropertyListAdapterItem.class );
                            selector.invoke(PropertyListAdapter.this, listItem);
                        } catch (Exception e) {
                            Log.e("SPC", "Exception preprocessing section method " + valueChangedSelector + ": " + e.toString());
                        }
                    }
                }
            });
        }

        CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkbox);
         if (checkBox != null) {
            // Same listener reset as for the switch, but a checkbox change only stores the value
            // and calls no hook.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(listItem.getBooleanValue());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                    listItem.setValue(new Boolean(isChecked));
                }
            });
        }

        FontModifier.setViewGroupFont((ViewGroup)contentView, CommonApplication.getPlainTypeface());

        // Disabled rows are dimmed to half opacity, except section titles, footers and the listed
        // message, live media and alarm layouts. Every other item is reset to full opacity,
        // because recycled views keep their alpha.
        if(!listItem.isEnabled()
                &&  listItem.getListItemLayout() != R.layout.listitem_section_title
                &&  listItem.getListItemLayout() != R.layout.listitem_section_footer
                &&  listItem.getListItemLayout() != R.layout.listitem_message
                &&  listItem.getListItemLayout() != R.layout.listitem_message_detail
                &&  listItem.getListItemLayout() != R.layout.listitem_image_live
                &&  listItem.getListItemLayout() != R.layout.listitem_audio_live
                &&  listItem.getListItemLayout() != R.layout.listitem_alarm)
        {
            contentView.setAlpha(.5f);
        }
        else
            contentView.setAlpha(1);


        return contentView;
    }

    // working with rows

    public PropertyListAdapterItem listItemForRowWithKey(String key) {

        // Searches the displayed items, not the JSON, so hidden rows are never found. The first
        // match wins, and header or footer items, which get no key here, do not match; key must be
        // non-null.
        for ( PropertyListAdapterItem item : this.listItems )
        {
            if(key.equals(item.getKey())) {
                return item;
            }
        }

        return null;
    }

    public Map dictionaryForRowWithKey(String key)
    {
        // Searches the raw JSON, so rows that are hidden or in hidden sections are found too, once
        // reloadData has loaded propertyList.
        List<Map> sections = (List<Map>) this.propertyList.get("sections");

        for (Map dic : sections)
        {
            List<Map> rows = (List<Map>) dic.get("rows");

            if (rows == null) continue;

            for (Map row: rows)
            {
                String rowKey = (String) row.get("key");

                if (rowKey != null && rowKey.equals(key)) return row;
            }
        }

        return null;
    }

    // working with sections

    public Map dictionaryForSectionWithKey(String key)
    {
        // Only each section's own "key" is compared, and the first match is returned.
        List<Map> sections = (List<Map>) this.propertyList.get("sections");

        for (Map dic : sections)
        {
            String sectionKey = (String) dic.get("key");

            if (sectionKey != null && sectionKey.equals(key)) return dic;
        }

        return null;
    }

    // perform save when property list wants to

    public boolean shouldSaveOnExit() {
        // A missing list or a missing flag both mean false.
        if (this.propertyList != null) {
            Boolean settingsSaveOnExit = (Boolean) this.propertyList.get("settingsSaveOnExit");
            if (settingsSaveOnExit != null)
                return settingsSaveOnExit;
        }
        return false;
    }

    public void cancel() {
        // Leaving without an explicit save writes only when the JSON sets settingsSaveOnExit.
        if (this.shouldSaveOnExit()) {
            save();
        }
    }

    public Map getPropertyList() {
        return this.propertyList;
    }

    // context rows

    public List<PropertyListAdapterItem> getContextItems(int rowIndex) {

        // Returns null for every row index, so no context rows are offered.
        return null;
    }

    public void setValuesForKeysInContentSettings( Map valueList ) {

        // Each keyed item contributes its value, or its default when the value is null; items with
        // neither are left out. A later item with the same key overwrites an earlier one; e.g. an
        // untouched switch whose default is true adds true.
        for( PropertyListAdapterItem row : this.listItems ) {

            String contentSettingKey = row.getKey();
            if (contentSettingKey == null)
                continue;

            Object value = row.getValue();
            if (value == null)
                value =  row.getDefaultValue();

            if(value != null) {
                valueList.put(contentSettingKey, value);
            }
        }
    }

    public boolean checkValuesForSave(Map valueList) {
        // Returning false makes save skip storing but still broadcast; here every map passes.
        return true;
    }
}
