// Stand-in for what the maker's SLMBASEParser.getResponse returns: the reply's fields by key.
package com.braledex.fenghuang.proprietary;

import java.util.HashMap;

public class SLMBASEResult {

    private final HashMap<String, String> fields;

    public SLMBASEResult(HashMap<String, String> fields) {
        this.fields = fields;
    }

    public HashMap<String, String> getHashMap() {
        return fields;
    }
}
