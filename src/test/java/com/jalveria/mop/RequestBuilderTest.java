/*
 * Checks RequestBuilder.buildParams, which turns a map of parameters into a form-encoded body
 * according to a JSON schema, using a fixed schema for one request, destination_call. Each test
 * starts from a valid map and changes one entry. Bodies are compared as sets of &-separated
 * pieces, so the order of the pieces does not matter.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RequestBuilderTest {
    /**
     * The schema covers each rule kind tested: string length 4 to 8, integer range 0 to 9, a oneof
     * list, an optional number range, an optional oneof number, and a regular expression for code.
     */
    private static final String SCHEMA = "{\"properties\":{\"version\":{\"value\":\"2.0\"},"
            + "\"destination_call\":{\"properties\":{\"parameters\":{"
            + "\"token\":{\"type\":\"string\",\"minlength\":4,\"maxlength\":8},"
            + "\"source_floor\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":9},"
            + "\"call_type\":{\"type\":\"integer\",\"oneof\":[{\"value\":0},{\"value\":1}]},"
            + "\"speed\":{\"type\":\"number\",\"minimum\":0.5,\"maximum\":2.5,\"required\":false},"
            + "\"ratio\":{\"type\":\"number\",\"oneof\":[{\"value\":1.5}],\"required\":false},"
            + "\"code\":{\"type\":\"string\",\"validation_rule\":\"^[0-9a-f]{4}$\"}}}}}}";

    private static Map<String, String> valid() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", "abcd");
        params.put("source_floor", "3");
        params.put("call_type", "1");
        params.put("ratio", "1.5");
        params.put("code", "00ff");
        // unlisted is not in the schema and must not appear in the body.
        params.put("unlisted", "x");
        return params;
    }

    private static String build(Map<String, String> params) {
        return new RequestBuilder().buildParams("destination_call", params, SCHEMA);
    }

    /** The parameters of a request body, which come in the order of the library's JSON object. */
    private static Set<String> parameters(String body) {
        // Every parameter is preceded by &, so splitting also yields an empty first piece; both
        // sides of each comparison include it.
        return new HashSet<String>(Arrays.asList(body.split("&")));
    }

    @Test
    public void validParametersAreSentEncodedAndMissingOptionalOnesLeftOut() {
        // speed is optional and absent, so it is left out; a request name the schema lacks,
        // get_state, gives an empty string.
        assertEquals(parameters("&token=abcd&source_floor=3&call_type=1&ratio=1.5&code=00ff"), parameters(build(valid())));
        assertEquals("", new RequestBuilder().buildParams("get_state", valid(), SCHEMA));

        Map<String, String> params = valid();
        params.put("token", "a b=c&d");
        // The space becomes +, = becomes %3D and & becomes %26, as in form URL encoding.
        assertEquals(parameters("&token=a+b%3Dc%26d&source_floor=3&call_type=1&ratio=1.5&code=00ff"), parameters(build(params)));
    }

    @Test
    public void anyInvalidParameterEmptiesTheRequest() {
        // Each case breaks one rule: required source_floor missing or 10, token of 2 or 9
        // characters, speed 3.0 or 0.1, call_type 2 and ratio 2.5 outside their oneof lists, and g
        // outside the hex pattern of code.
        String[][] cases = {
                {"source_floor", null}, {"source_floor", "10"}, {"token", "ab"}, {"token", "abcdefghi"},
                {"speed", "3.0"}, {"speed", "0.1"}, {"call_type", "2"}, {"ratio", "2.5"}, {"code", "00fg"}};
        for (String[] change : cases) {
            Map<String, String> params = valid();
            if (change[1] == null) {
                params.remove(change[0]);
            } else {
                params.put(change[0], change[1]);
            }
            assertEquals(change[0] + "=" + change[1], "", build(params));
        }
    }
}
