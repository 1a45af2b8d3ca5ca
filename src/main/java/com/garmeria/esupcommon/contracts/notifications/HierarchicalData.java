package com.garmeria.esupcommon.contracts.notifications;

import java.util.List;

/**
 * A key/value pair with optional children: a notification's event data and a distribution's data.
 */
public class HierarchicalData {
    private String Key;
    private String Value;
    private List<HierarchicalData> Children;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public List<HierarchicalData> getChildren() {
        return Children;
    }

    public void setChildren(List<HierarchicalData> children) {
        Children = children;
    }
}
