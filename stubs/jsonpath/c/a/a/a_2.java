/*
 * Stand-in for the JSON array type of the third-party JSON path reader (see b.a.a.e).
 */
package c.a.a;

import java.util.ArrayList;

public class a_2 extends ArrayList<Object> {
}
