/*
 * Holds the display and state properties of one list row: strings, flags, a layout int, byte
 * arrays, labels and one untyped value. Each field is public and can also be reached through a
 * plain getter and setter, so callers may read or write either way with the same effect. The
 * single value field backs three typed views. getBooleanValue, getIntValue and getStringValue
 * return it only when it holds that exact type, and otherwise fall back to false, 0 or an empty
 * string. The typed setters and setValue all overwrite that same field, so the last write of any
 * kind wins.
 */
package com.siemens.spclib.adapters;

import java.util.List;

/**
 * A class describing properties available for a list item.
 *
 */
public class PropertyListAdapterItem {
    /**
     * The list reference is kept exactly as passed to setDatas and handed back by getDatas, so
     * later changes made through either reference show up in both places; it stays null until
     * something assigns it.
     */
    public List<byte[]> datas;
    /**
     * Stored and returned as the same reference, like datas; null until assigned.
     */
    public List<String> labels;
    /**
     * All of these start as null. Values such as index, lengthLimit and zoneIndex are kept as
     * strings, and nothing in this class parses or checks them.
     */
    public String area, color, container, defaultValue, didSelectSelector, displayedStatus, dpsStatus, drsStatus, icon, index,
            imageName, key, keyboardType, lastEvent, lengthLimit, nextKey, optionType, placeholder, preprocess, pushIdentifier, resource,
            selector, siteImage, status, string, subTitle, title, type, valueChangedSelector, zone, zoneIndex, input, inputColor;
    public String partsetAName, partsetBName;
    /**
     * Shared by the typed accessors; only Boolean, Integer and String contents are recognised by
     * them, and anything else is reachable only through getValue.
     */
    public Object value;
    /**
     * All flags default to false, so a freshly built item reports not enabled, not checked and not
     * hidden until a setter or direct assignment changes that.
     */
    public boolean blocked, checked, deletable, enabled, hidden, multipleSelection,
            partsetAButtonEnabled, partsetBButtonEnabled, partsetAButtonHidden, partsetBButtonHidden, fullsetButtonEnabled,
            pushModal, redButton, secureTextEntry, unsetButtonEnabled;
    /**
     * Defaults to 0 when never set; the class stores the number without interpreting it.
     */
    public int listItemLayout;

    public String getArea() {
        return area;
    }

    /**
     * Only a Boolean counts: an Integer 1 or the string "true" in value yields false, as does
     * null, since instanceof fails on null.
     */
    public boolean getBooleanValue() {
        if (value instanceof Boolean) return (Boolean) value;
        return false;
    }

    public String getColor() {
        return color;
    }

    public String getContainer() {
        return container;
    }

    public List<byte[]> getDatas() {
        return datas;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDidSelectSelector() {
        return didSelectSelector;
    }

    public String getDisplayedStatus() {
        return displayedStatus;
    }

    public String getDpsStatus() {
        return dpsStatus;
    }

    public String getDrsStatus() {
        return drsStatus;
    }

    public String getIcon() {
        return icon;
    }

    public String getImageName() {
        return imageName;
    }

    public String getIndex() {
        return index;
    }

    public String getInput() {
        return input;
    }

    public String getInputColor() {
        return inputColor;
    }

    /**
     * Only an exact Integer is unboxed; a Long, a Boolean, the string "5" or null all give 0, so a
     * stored 0 and a missing value look the same to callers.
     */
    public int getIntValue() {
        if (value instanceof Integer) return (Integer) value;
        return 0;
    }

    public String getKey() {
        return key;
    }

    public String getKeyboardType() {
        return keyboardType;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getLastEvent() {
        return lastEvent;
    }

    public String getLengthLimit() {
        return lengthLimit;
    }

    public int getListItemLayout() {
        return listItemLayout;
    }

    public String getNextKey() {
        return nextKey;
    }

    public String getOptionType() {
        return optionType;
    }

    public String getPartsetAName() { return partsetAName; }

    public String getPartsetBName() { return partsetBName; }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getPreprocess() {
        return preprocess;
    }

    public String getPushIdentifier() {
        return pushIdentifier;
    }

    public String getResource() {
        return resource;
    }

    public String getSelector() {
        return selector;
    }

    public String getSiteImage() {
        return siteImage;
    }

    public String getStatus() {
        return status;
    }

    public String getString() {
        return string;
    }

    /**
     * A null value or a non-String value both come back as an empty string, never null, so callers
     * cannot tell "unset" from an empty text here.
     */
    public String getStringValue() {
        if (value instanceof String) return (String) value;
        return "";
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Raw access that bypasses the type checks of the typed getters; may return null.
     */
    public Object getValue() {
        return value;
    }

    public String getValueChangedSelector() {
        return valueChangedSelector;
    }

    public String getZone() {
        return zone;
    }

    public String getZoneIndex() {
        return zoneIndex;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFullsetButtonEnabled() { return fullsetButtonEnabled; }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMultipleSelection() {
        return multipleSelection;
    }

    public boolean isPartsetAButtonEnabled() { return partsetAButtonEnabled; }

    public boolean isPartsetAButtonHidden() { return partsetAButtonHidden; }

    public boolean isPartsetBButtonEnabled() { return partsetBButtonEnabled; }

    public boolean isPartsetBButtonHidden() { return partsetBButtonHidden; }

    public boolean isPushModal() {
        return pushModal;
    }

    public boolean isRedButton() {
        return redButton;
    }

    public boolean isSecureTextEntry() {
        return secureTextEntry;
    }

    public boolean isUnsetButtonEnabled() { return unsetButtonEnabled; }

    public void setArea(String area) {
        this.area = area;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * The primitive is boxed to Boolean and replaces whatever int or string value was stored
     * before, after which getIntValue returns 0 and getStringValue returns an empty string.
     */
    public void setBooleanValue(boolean value) {
        this.value = value;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setDatas(List<byte[]> datas) {
        this.datas = datas;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void setDidSelectSelector(String didSelectSelector) {
        this.didSelectSelector = didSelectSelector;
    }

    public void setDisplayedStatus(String displayedStatus) {
        this.displayedStatus = displayedStatus;
    }

    public void setDpsStatus(String dpsStatus) {
        this.dpsStatus = dpsStatus;
    }

    public void setDrsStatus(String drsStatus) {
        this.drsStatus = drsStatus;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFullsetButtonEnabled(boolean fullsetButtonEnabled) { this.fullsetButtonEnabled = fullsetButtonEnabled; }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setInputColor(String inputColor) {
        this.inputColor = inputColor;
    }

    /**
     * Boxed to Integer, so getIntValue reads it back while getBooleanValue now returns false.
     */
    public void setIntValue(final int value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyboardType(String keyboardType) {
        this.keyboardType = keyboardType;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setLastEvent(String lastEvent) {
        this.lastEvent = lastEvent;
    }

    public void setLengthLimit(String lengthLimit) {
        this.lengthLimit = lengthLimit;
    }

    public void setListItemLayout(int listItemLayout) {
        this.listItemLayout = listItemLayout;
    }

    public void setMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
    }

    public void setNextKey(String nextKey) {
        this.nextKey = nextKey;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    public void setPartsetAButtonEnabled(boolean partsetAButtonEnabled) { this.partsetAButtonEnabled = partsetAButtonEnabled; }

    public void setPartsetAButtonHidden(boolean partsetAButtonHidden) { this.partsetAButtonHidden = partsetAButtonHidden; }

    public void setPartsetAName(String partsetAName) { this.partsetAName = partsetAName; }

    public void setPartsetBButtonEnabled(boolean partsetBButtonEnabled) { this.partsetBButtonEnabled = partsetBButtonEnabled; }

    public void setPartsetBButtonHidden(boolean partsetBButtonHidden) { this.partsetBButtonHidden = partsetBButtonHidden; }

    public void setPartsetBName(String partsetBName) { this.partsetBName = partsetBName; }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setPreprocess(String preprocess) {
        this.preprocess = preprocess;
    }

    public void setPushIdentifier(String pushIdentifier) {
        this.pushIdentifier = pushIdentifier;
    }

    public void setPushModal(boolean pushModal) {
        this.pushModal = pushModal;
    }

    public void setRedButton(boolean redButton) {
        this.redButton = redButton;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setSecureTextEntry(boolean secureTextEntry) {
        this.secureTextEntry = secureTextEntry;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void setSiteImage(String siteImage) {
        this.siteImage = siteImage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setString(String string) {
        this.string = string;
    }

    /**
     * Passing null stores null, which getStringValue then reports as an empty string because
     * instanceof fails on null.
     */
    public void setStringValue(final String value) {
        this.value = value;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnsetButtonEnabled(boolean unsetButtonEnabled) { this.unsetButtonEnabled = unsetButtonEnabled; }

    /**
     * Accepts any object; values of other types are kept but only getValue returns them, and the
     * typed getters fall back to their defaults.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public void setValueChangedSelector(String valueChangedSelector) {
        this.valueChangedSelector = valueChangedSelector;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setZoneIndex(String zoneIndex) {
        this.zoneIndex = zoneIndex;
    }

}
