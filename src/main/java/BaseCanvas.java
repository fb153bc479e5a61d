/*
 * Abstract Canvas subclass with no members, used as GameCanvas's base class.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {
}
