/*
 * Handles commands from MainScreen's input form. It first copies each field's text into
 * MainScreen.fieldValues with disallowed characters removed, then acts on the command and returns
 * the display to the game canvas. The positive command runs the left target and the negative
 * command the right one; if runAction returns false, the target is instead set as the next screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MenuCommandListener implements CommandListener {
    public final void commandAction(Command command, Displayable displayable) {
        for (int field = 0; field < MainScreen.getInputFields().length; ++field) {
            MainScreen.fieldValues[field] = MainScreen.getInputFields()[field].getString();
            // Filtering keeps digits, letters a–z in either case, and space . , ! ?. Case is
            // tested on a lowercased copy, but the original text is kept. After a removal pos
            // steps back so the character shifted into that slot is checked too, turning "a#b"
            // into "ab".
            for (int pos = 0; pos < MainScreen.fieldValues[field].length(); ++pos) {
                final char c = MainScreen.fieldValues[field].toLowerCase().charAt(pos);
                if ((c < '0' || c > '9') && (c <  'a' || c > 'z') && " .,!?".indexOf(c) < 0) {
                    MainScreen.fieldValues[field] = new StringBuffer().append(MainScreen.fieldValues[field].substring(0, pos)).append(MainScreen.fieldValues[field].substring(pos + 1)).toString();
                    --pos;
                }
            }
        }

        // если это кнопка, то нужно проверить заполненность всех полей ввода
        if (command == MainScreen.getPositiveCommand() && !MainScreen.allFieldsFilled()) return;

        if ((command == MainScreen.getPositiveCommand()) && ( !MainScreen.runAction(MainScreen.leftCmdTarget))) GameResources.nextScreen = MainScreen.leftCmdTarget;
        if ((command == MainScreen.getNegativeCommand()) && ( !MainScreen.runAction(MainScreen.rightCmdTarget))) GameResources.nextScreen = MainScreen.rightCmdTarget;
        // This line is reached only if the fill check did not return early, so an incomplete
        // positive submission leaves the form displayed.
        Display.getDisplay(Application.instance).setCurrent(GameResources.canvas);
    }
}
