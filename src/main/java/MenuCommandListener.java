import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MenuCommandListener implements CommandListener {
    public final void commandAction(Command command, Displayable displayable) {
        for (int i1 = 0; i1 < MainScreen.getInputFields().length; ++i1) {
            MainScreen.fieldValues[i1] = MainScreen.getInputFields()[i1].getString();
            for (int i2 = 0; i2 < MainScreen.fieldValues[i1].length(); ++i2) {
                final char c = MainScreen.fieldValues[i1].toLowerCase().charAt(i2);
                if ((c < '0' || c > '9') && (c <  'a' || c > 'z') && " .,!?".indexOf(c) < 0) {
                    MainScreen.fieldValues[i1] = new StringBuffer().append(MainScreen.fieldValues[i1].substring(0, i2)).append(MainScreen.fieldValues[i1].substring(i2 + 1)).toString();
                    --i2;
                }
            }
        }

        // если это кнопка, то нужно проверить заполненность всех полей ввода
        if (command == MainScreen.getPositiveCommand() && !MainScreen.allFieldsFilled()) return;

        if ((command == MainScreen.getPositiveCommand()) && ( !MainScreen.getCachedImage(MainScreen.leftCmdTarget))) GameResources.nextScreen = MainScreen.leftCmdTarget;
        if ((command == MainScreen.getNegativeCommand()) && ( !MainScreen.getCachedImage(MainScreen.rightCmdTarget))) GameResources.nextScreen = MainScreen.rightCmdTarget;
        Display.getDisplay(Application.instance).setCurrent(GameResources.canvas);
    }
}
