/*
 * Gives serializable loggers a required label, which toString appends to the class name, e.g.
 * logging.impl.NopLogger(NOP).
 */
package logging.impl;

import logging.Logger;

public abstract class AbstractNamedLogger extends SerializableLogger implements Logger{

    abstract public String getLabel();

    public String toString() {
        return this.getClass().getName()+"("+getLabel()+")";
    }

}
