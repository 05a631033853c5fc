/*
 * Base for value objects that carry extra named attributes in a map created lazily on first add,
 * so objects without extras hold no map.
 */
package com.melneza.bookcatch.vo;

import com.melneza.common.utils.Maps;

import java.util.Map;

public abstract class BaseVO {

    protected Map<String, Object> _properties;

    public void addProperty(String propertyName, Object value) {
        if (_properties == null) {
            _properties = Maps.newHashMap();
        }
        _properties.put(propertyName, value);
    }

    public void addPropertis(Map<? extends String, ? extends Object> properties) {
        if (_properties == null) {
            _properties = Maps.newHashMap();
        }
        _properties.putAll(properties);
    }

    /**
     * Returns null both when the key is absent and when no map has been created yet.
     */
    public Object getProperty(String propertyName) {
        if (_properties == null) {
            return null;
        }
        return _properties.get(propertyName);
    }

    /**
     * Hands back the live map itself, or null before any add; setPropertis replaces it outright,
     * null included.
     */
    public Map<String, Object> getPropertis() {
        return _properties;
    }

    public void setPropertis(Map<String, Object> properties) {
        _properties = properties;
    }

    public void clearProperties() {
        if (_properties != null) {
            _properties.clear();
        }
    }
}
