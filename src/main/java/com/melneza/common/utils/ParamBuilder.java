/*
 * Accumulates name=value pairs joined by & into a query string, URL-encoding values by default;
 * toString returns the text built so far.
 */
package com.melneza.common.utils;

import com.melneza.common.exception.BaseException;

public class ParamBuilder {

    /**
     * When true, a null value still adds name= with an empty value; when false the pair is
     * skipped.
     */
    private boolean allowedEmpty = true;

    private StringBuilder params = new StringBuilder();

    public ParamBuilder append(String name, Object value) {
        return append(name, value, true);
    }

    public ParamBuilder append(String name, Object value, boolean needEncode) {
        if (Strings.isNullOrEmpty(name)) {
            throw new BaseException("ParamBuilder can't append a param with empty or null name!");
        }
        // E.g. appending a=1 then b=null gives a=1&b= by default, and a=1 when empty values are
        // disallowed; names are never encoded.
        if (value != null || allowedEmpty) {
            if (params.length() != 0) {
                params.append("&");
            }
            value = value == null ? "" : (needEncode ? WebUtils.urlEncoder(value.toString()) : value.toString());
            params.append(name).append("=").append(value);
        }
        return this;
    }

    public ParamBuilder() {
        super();
    }

    public ParamBuilder(boolean allowedEmpty) {
        super();
        this.allowedEmpty = allowedEmpty;
    }

    public ParamBuilder(String name, Object value) {
        super();
        append(name, value);
    }

    public ParamBuilder(String name, Object value, boolean allowedEmpty) {
        super();
        // Set before the first append so the flag already applies to it.
        this.allowedEmpty = allowedEmpty;
        append(name, value);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
