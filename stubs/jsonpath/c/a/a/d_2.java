/*
 * Stand-in for the JSON object type of the third-party JSON path reader (see b.a.a.e). Keys keep
 * their order in the JSON text.
 */
package c.a.a;

import java.util.LinkedHashMap;

public class d_2 extends LinkedHashMap<String, Object> {
}
