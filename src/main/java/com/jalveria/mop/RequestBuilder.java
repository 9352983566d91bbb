/*
 * Checks request parameters against a JSON schema and encodes the accepted ones as a form body.
 * buildParams finds the API's parameter definitions in the schema, asks validateParam about each
 * one, and appends "&name=value" with UTF-8 URL encoding when it is accepted; a missing optional
 * parameter is skipped. One rejected parameter or any exception makes the whole result an empty
 * string, which callers treat as failure.
 */
package com.jalveria.mop;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import com.jayway.jsonpath.JsonPath;

import net.minidev.json.JSONObject;

class RequestBuilder {
    public RequestBuilder() {
    }

    /**
     * Output order follows the schema's parameter map, and caller entries the schema does not list
     * are dropped; for example with schema parameters version and token and params version "1.6",
     * token "a b", message_id "2", the result is "&version=1.6&token=a+b".
     */
    public String buildParams(String api_name, Map<String, String> params, String schema) {
        String out = "";
        try {
            // Read Api parameters
            Map<String, Object> parameters = (JSONObject) JsonPath.read((JSONObject) JsonPath.read(schema, "$.properties." + api_name), "$properties.parameters");
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                int result = this.validateParam(param.getKey(), param.getValue(), params);
                switch (result) {
                    case 1: {
                        // The value must be non-null for URLEncoder; a key mapped to null passes
                        // validation for some types but throws here and ends in the catch.
                        out = out + "&" + param.getKey() + "=" + URLEncoder.encode(params.get(param.getKey()), "UTF-8");
                        break;
                    }
                    case 2: {
                        // The first rejected parameter discards everything built so far.
                        out = "";
                        return out;
                    }
                }
            }
        } catch (Exception ex) {
            out = "";
            return out;
        }

        return out;
    }

    // Returns 1 if the parameter is valid, 2 if it is invalid or required but missing, 3 if it is optional and missing
    int validateParam(String name, Object tree, Map<String, String> params) {
        long value_i;
        float value_f;
        Number min;
        Number max;
        int result;
        boolean type_check;
        String value_s;
        int i;
        String type;

        ArrayList oneofs;
        JSONObject candidate;

        oneofs = JsonPath.read(tree, "$oneof");
        String pattern = JsonPath.read(tree, "$validation_rule");
        type = JsonPath.read(tree, "$type");
        // A parameter counts as required unless the schema says otherwise.
        boolean required = JsonPath.read(tree, "$required") != null ? (Boolean) JsonPath.read(tree, "$required") : true;
        if (!params.containsKey(name)) {
            return required ? 2 : 3;
        }
        if (type.contentEquals("number")) {
            min = JsonPath.read(tree, "$minimum") != null ? (Number) JsonPath.read(tree, "$minimum") : null;
            max = JsonPath.read(tree, "$maximum") != null ? (Number) JsonPath.read(tree, "$maximum") : null;
            // A non-numeric value such as "abc" throws NumberFormatException, which reaches
            // buildParams's catch and gives an empty body.
            value_f = Float.parseFloat(params.get(name));
            // With a oneof list only the candidates' "value" entries count and minimum and maximum
            // are ignored; for example candidates 1 and 2 accept "2" and reject "3".
            if (oneofs != null) {
                type_check = false;
                for (i = 0; i < oneofs.size(); ++i) {
                    candidate = (JSONObject) oneofs.get(i);
                    for (Map.Entry<String, Object> next : candidate.entrySet()) {
                        if (!next.getKey().contentEquals("value") || ((Number) next.getValue()).floatValue() != value_f)
                            continue;
                        type_check = true;
                    }
                }
                if (type_check) {
                    result = 1;
                } else {
                    result = 2;
                }
            } else {
                result = 1;
                if (min != null && value_f < min.floatValue()) {
                    result = 2;
                }
                if (max != null && value_f > max.floatValue()) {
                    result = 2;
                }
            }
            // The pattern is tried only after the range or oneof check passed, against the raw
            // string, and matches() needs the whole string to fit.
            if (pattern != null && result == 1) {
                Pattern p = Pattern.compile(pattern);
                if (!p.matcher(params.get(name)).matches()) {
                    result = 2;
                }
            }
        } else if (type.contentEquals("integer")) {
            min = JsonPath.read(tree, "$minimum") != null ? (Number) JsonPath.read(tree, "$minimum") : null;
            max = JsonPath.read(tree, "$maximum") != null ? (Number) JsonPath.read(tree, "$maximum") : null;
            // Long.parseLong rejects decimals such as "1.5" by throwing, so they end in
            // buildParams's catch rather than returning 2.
            value_i = Long.parseLong(params.get(name));
            if (oneofs != null) {
                type_check = false;
                for (i = 0; i < oneofs.size(); ++i) {
                    candidate = (JSONObject) oneofs.get(i);
                    for (Map.Entry<String, Object> next : candidate.entrySet()) {
                        // Candidate values are cast to Integer here, so a candidate of another
                        // numeric type throws and gives an empty body.
                        if (!next.getKey().contentEquals("value") || ((Integer) next.getValue()).intValue() != value_i)
                            continue;
                        type_check = true;
                    }
                }
                if (type_check) {
                    result = 1;
                } else {
                    result = 2;
                }
            } else {
                result = 1;
                if (min != null && value_i < min.intValue()) {
                    result = 2;
                }
                if (max != null && value_i > max.longValue()) {
                    result = 2;
                }
            }
            if (pattern != null && result == 1) {
                Pattern p = Pattern.compile(pattern);
                if (!p.matcher(params.get(name)).matches()) {
                    result = 2;
                }
            }
        } else if (type.contentEquals("string")) {
            // For strings the bounds limit character count; for example maxlength 4 rejects
            // "abcde".
            min = JsonPath.read(tree, "$minlength") != null ? (Number) JsonPath.read(tree, "$minlength") : null;
            max = JsonPath.read(tree, "$maxlength") != null ? (Number) JsonPath.read(tree, "$maxlength") : null;
            value_s = params.get(name);
            if (oneofs != null) {
                type_check = false;
                for (i = 0; i < oneofs.size(); ++i) {
                    candidate = (JSONObject) oneofs.get(i);
                    for (Map.Entry<String, Object> next : candidate.entrySet()) {
                        if (!next.getKey().contentEquals("value") || !((String) next.getValue()).contentEquals(value_s))
                            continue;
                        type_check = true;
                    }
                }
                if (type_check) {
                    result = 1;
                } else {
                    result = 2;
                }
            } else {
                result = 1;
                if (min != null && value_s.length() < min.intValue()) {
                    result = 2;
                }
                if (max != null && value_s.length() > max.intValue()) {
                    result = 2;
                }
            }
            if (pattern != null && result == 1) {
                Pattern p = Pattern.compile(pattern);
                if (!p.matcher(value_s).matches()) {
                    result = 2;
                }
            }
        } else if (type.contentEquals("object")) {
            // Object parameters, like those of any unknown type below, are accepted once present,
            // with no further checks.
            result = 1;
        } else {
            result = 1;
        }
        return result;
    }

}
