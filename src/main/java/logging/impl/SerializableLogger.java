/*
 * Package-private base that marks loggers Serializable without adding members.
 */
package logging.impl;

import java.io.Serializable;
import logging.Logger;

abstract class SerializableLogger implements Logger, Serializable{
}
