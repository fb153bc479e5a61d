/*
 * Drives the game's menu and dialog screens around a shared integer screen number. tick builds
 * what the current screen shows, step turns key presses into a nextScreen or an action, and render
 * draws the result. Menus come from the menuTree table: negative targets open submenus or cycle
 * saved options, and positive targets are either action ids handled by runAction or screen
 * numbers. Text pages go through showPage, which wraps the body into bodyLines and sets pageShown,
 * so step and render handle every page the same way. tick clears that flag first, so a page lasts
 * only while tick rebuilds it for the current screen. Input forms switch the display to an LCDUI
 * Form, the online screens call GameProtocol and its connection, and step only bumps scrollTop
 * while the draw methods clamp it back into range.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainScreen extends GameResources
{

    /**
     * Set by showPage and cleared at the start of every tick. While true, step maps FIRE and key
     * -7 to the page's two targets and render draws the page dialog.
     */
    private static boolean pageShown = false;

    // Each entry is { text id, target }: positive targets are screens,
    // values below -50 toggle an option submenu, other negatives open a submenu.
    private static int[][][] menuTree =
    {
        {
            {13, -7}, {17, 114}, {18, -9}, {19, -1}, {29, 8}, {1, -2}
        },

        {
            {0, -53}, {0, -54}, {0, -55}, {31, 9}
        },

        {
            {1, 13}, {6, 100}
        },

        {
            {20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1}
        },

        {
            {25, 2}, {26, 2}
        },

        {
            {27, 3}, {28, 3}
        },

        {
            {64, 28}, {65, 105}, {66, 26}, {67, 24}
        },

        {
            {14, 101}, {16, 10}, {61, 102}
        },

        {
            {190, 0}, {193, 42}, {1, -2}
        },

        {
            {33, 7}, {32, 14}, {36, -10}
        },

        {
            {37, 52}, {38, 53}, {39, 54}, {40, 55},
            {41, 56}, {42, 57}, {43, 58}, {44, 59}
        }
    };


    /**
     * Index into menuTree of the menu on screen. 0 is the root, 8 is the root once activated, and
     * 6 is the online menu, titled with text 6.
     */
    private static int menuId;


    /**
     * Row selected in the current menu or list. It is also reused as the two-way choice on screen
     * 17.
     */
    public static int menuSel;

    /**
     * Labels of the current menu; also reused for form prompts, the games list and the record
     * times.
     */
    public static String menuItems[];


    /**
     * Guards the one-time rearranging of root menu 0, because the tree arrays are replaced in
     * place and must not be extended twice.
     */
    private static boolean menuInited = false;

    private static String title;

    /**
     * Wrapped lines of the current page, help text or news text.
     */
    public static String bodyLines[];

    /**
     * First visible row. step increases it without limit, and each draw method pulls it back so
     * the last page stays full.
     */
    public static int scrollTop;

    /**
     * Action or screen id run by FIRE (left) and by key -7 (right); a negative value means that
     * side has no command.
     */
    public static int leftCmdTarget, rightCmdTarget;

    /**
     * Values of the current form's fields. Index 0 holds the name, the phone number or the message
     * text, depending on the form.
     */
    public static String fieldValues[];

    /**
     * Row framed in the records list and the named list; -1 frames nothing.
     */
    public static int highlightIdx;


    /**
     * Character limit passed to every TextField of the current form.
     */
    private static int maxLength;

    private static TextField inputFields[];

    /**
     * Created once and shared by every form built by showInputForm.
     */
    private static MenuCommandListener commandListener;

    /**
     * OK command labelled with text 3, created on first use and reused.
     */
    private static Command positiveCommand;

    /**
     * Back command labelled with text 0, created on first use and reused.
     */
    private static Command negativeCommand;

    /**
     * Right-hand column of the named list, indexed in step with menuItems.
     */
    public static String subtitles[];

    /**
     * Decoded news image; null when the news carries no image bytes.
     */
    private static Image image = null;

    /**
     * MIDI player for the news music; kept so it can be stopped and later closed.
     */
    public static Player newsPlayer;

    /**
     * When positive, leaving the news goes to this screen instead of the menu and clears it.
     */
    private static int pendingTarget;


    public final void tick()
    {
        // Menus run at 10 frames per second. The splash timeouts in step count frames against 3 *
        // targetFps, which is 30 frames.
        Application.targetFps = 10;
        pageShown = false;

        // Sound question: FIRE runs action 112 (sound on) under label 10, key -7 runs 113 (sound
        // off) under label 11.
        if( screen == 2 )
            showPageById( 55, 56, 10, 112, 11, 113 );
        // Help topics: screen 54, for example, shows title text 39 and body text 47, and both keys
        // return to the menu.
        if( screen >= 52 && screen <= 59 )
            showPageById( 37 + screen - 52, 45 + screen - 52, 3, 3, -1, -1 );
        if( screen == 7 )
            showPageById( 33, 34, 3, 3, -1, -1 );
        if( screen == 9 )
            showPageById( 31, 54, 3, 3, -1, -1 );
        if( screen == 8 )
        {
            // About page. Parameter 5 supplies the version for the <num> tag, with a built-in
            // fallback when the parameter is absent.
            String text = getText( 53 );
            String version;
            if( (version = GameData.getParam( 5 )) == null )
                version = "1.1.1";
            String body = replaceTag( text, "<num>", version );
            showPage( getText( 29 ), body, 3, 3, -1, -1 );
        }
        if( screen == 18 )
        {
            // The name and password are read from storage offsets 51 and 98, where action 108
            // writes them. The page goes up before the relay connection is created, and its right
            // key runs action 104 to disconnect.
            GameProtocol.localPlayerName = readString( 51 );
            GameProtocol.password = readString( 98 );
            showPageById( 58, 68, -1, -1, 6, 104 );
            GameProtocol.connection = new RelayClient( new GameProtocol() );
        }
        // Connection result pages; FIRE leads to the name form 16 or to the choice screen 17.
        if( screen == 19 )
            showPageById( 69, 70, 3, 16, -1, -1 );
        if( screen == 20 )
            showPageById( 69, 73, 3, 17, -1, -1 );
        if( screen == 21 )
            showPageById( 69, 72, 3, 17, -1, -1 );
        if( screen == 22 )
            showPageById( 69, 71, 3, 17, -1, -1 );
        if( screen == 26 )
        {
            // Waiting page while the top 20 ranking is requested; the right key leaves to the
            // menu.
            showPageById( 58, 68, -1, -1, 6, 3 );
            GameProtocol.connection.requestRanking( 20 );
        }
        if( screen == 24 )
        {
            showPageById( 58, 68, -1, -1, 6, 3 );
            GameProtocol.connection.requestStats();
        }
        if( screen == 25 )
        {
            String text = getText( 74 );
            // Each tag <0>, <1> and so on takes myScores entry i; tags past the array's length
            // stay in the text.
            for( int i = 0; i < GameProtocol.myScores.length; i++ )
                text = replaceTag( text, "<" + i + ">", "" + GameProtocol.myScores[ i ] );
            showPage( GameProtocol.localPlayerName, text, 3, 3, -1, -1 );
        }
        if( screen == 28 )
        {
            // Waiting page while command 3 is sent with no argument.
            showPageById( 58, 75, -1, -1, 6, 3 );
            GameProtocol.connection.sendCommand( 3, (String) null );
        }
        if( screen == 32 )
        {
            String text = replaceTag( getText( 77 ), "<name>", GameProtocol.opponentName );
            for( int i = 0; i < GameProtocol.opponentScores.length; i++ )
                text = replaceTag( text, "<" + i + ">", "" + GameProtocol.opponentScores[ i ] );
            // Challenge from an opponent: FIRE runs action 106 to accept, key -7 runs 107 to
            // decline.
            showPage( getText( 76 ), text, 3, 106, 6, 107 );
        }
        if( screen == 29 )
        {
            showPageById( 58, 68, -1, -1, 6, 3 );
            // Requests the page of 10 games starting at listOffset.
            GameProtocol.connection.requestGames( GameProtocol.listOffset, 10 );
        }
        if( screen == 31 )
            showPageById( 80, 81, 3, 3, -1, -1 );
        if( screen == 33 )
            showPage( getText( 76 ), replaceTag( getText( 78 ), "<name>", GameProtocol.opponentName ), 3, 3, -1, -1 );
        if( screen == 34 )
            showPage( getText( 76 ), replaceTag( getText( 79 ), "<name>", GameProtocol.opponentName ), 3, 3, -1, -1 );
        if( screen == 35 )
            showPageById( 58, 68, -1, -1, 6, 3 );
        if( screen == 36 )
            showPage( getText( 82 ), replaceTag( getText( 84 ), "<name>", GameProtocol.opponentName ), 3, 24, -1, -1 );
        if( screen == 37 )
            showPage( getText( 82 ), replaceTag( getText( 85 ), "<name>", GameProtocol.opponentName ), 3, 24, -1, -1 );
        // After a result, FIRE goes to the stats request (24) online or to the records (12)
        // offline.
        if( screen == 39 )
            showPageById( 82, 86, 3, Game.online ? 24 : 12, -1, -1 );
        if( screen == 38 )
            showPageById( 83, 87, 3, Game.online ? 24 : 3, -1, -1 );
        if( screen == 40 )
            showPageById( 83, 88, 3, 24, -1, -1 );
        if( screen == 42 )
        {
            String appProperty;
            // The PriceName application property overrides parameter 12. The price is formatted
            // before it fills <price>, and the left key (label 9) goes on to the purchase step,
            // screen 44.
            String price = (appProperty = Application.instance.getAppProperty( "PriceName" )) == null ?
                GameData.getParam( 12 ) : appProperty;
            String body = replaceTag( getText( 196 ), "<price>", GameData.formatPrice( price ) );
            showPage( getText( 195 ), body, 9, 44, 6, 3 );
        }
        if( screen == 46 )
            showPageById( 199, 200, 3, 3, -1, -1 );
        if( screen == 51 )
            showPageById( 190, 192, 3, 3, -1, -1 );
        // Link page: FIRE opens the phone number form 48, key -7 returns to the menu.
        if( screen == 47 )
            showPageById( 203, 204, 3, 48, 6, 3 );
        if( screen == 45 )
            showPageById( 69, 198, 3, 3, -1, -1 );
        // Confirms the number that was typed on form 48.
        if( screen == 50 )
            showPage( getText( 203 ), replaceTag( getText( 206 ), "<num>", fieldValues[ 0 ] ), 3, 3, -1, -1 );

        switch( screen )
        {
            case 0:
                setLabelsById( 9, 1 );
                return;

            case 1:
                setLabelsById( 9, 1 );
                return;

            case 3:
            case 23:
                // Text 207 is the label of the news item inserted into the root menu below, so the
                // title goes into the strings table before any labels are built.
                strings[ 207 ] = GameData.newsTitle;
                // Screen 23 is a way into the online menu 6: it selects that menu and then
                // continues as the ordinary menu screen 3.
                if( screen == 23 )
                {
                    menuId = 6;
                    menuSel = 0;
                    screen = 3;
                }
                if( menuId == 6 )
                {
                    // Arriving at the online menu leaves any open game, clears the last action and
                    // the net-game flag, and marks the player available again.
                    if( GameProtocol.gameId != 0L )
                    {
                        GameProtocol.connection.leaveGame( GameProtocol.gameId );
                        GameProtocol.gameId = 0L;
                    }
                    GameProtocol.lastAction = GameProtocol.ACTION_NONE;
                    GameProtocol.awaitingOpponent = 1;
                    Game.inNetGame = false;
                    GameProtocol.connection.setAvailable( 1 );
                }
                if( !menuInited )
                {
                    menuInited = true;
                    int showMore = 1;
                    String appProperty;
                    // The news item is added unless the G4RT-More application property is exactly
                    // "0".
                    if( (appProperty = Application.instance.getAppProperty( "G4RT-More" )) != null
                        && appProperty.compareTo( "0" ) == 0 )
                        showMore = 0;
                    if( showMore != 0 )
                    {
                        // Insert the item before the last entry of the root menu
                        int[][] items = menuTree[ 0 ];
                        menuTree[ 0 ] = new int[ items.length + 1 ][];
                        // With the six original root entries the new array has seven slots and pos
                        // is 5. Entries 0 to 4 stay put, the last entry {1,-2} moves to index 6,
                        // and the news item takes index 5.
                        int pos = menuTree[ 0 ].length - 2;
                        System.arraycopy( items, 0, menuTree[ 0 ], 0, pos );
                        System.arraycopy( items, pos, menuTree[ 0 ], pos + 1, items.length - pos );
                        menuTree[ 0 ][ pos ] = new int[]{ 207, 41 };
                    }
                    String link;
                    // The link item is added unless parameter 13 is "0". Because it is inserted
                    // after the news item, it lands at index 6, ahead of {1,-2} at 7.
                    if( (link = GameData.getParam( 13 )) == null || link.compareTo( "0" ) != 0 )
                    {
                        int[][] items = menuTree[ 0 ];
                        menuTree[ 0 ] = new int[ items.length + 1 ][];
                        int pos = menuTree[ 0 ].length - 2;
                        System.arraycopy( items, 0, menuTree[ 0 ], 0, pos );
                        System.arraycopy( items, pos, menuTree[ 0 ], pos + 1, items.length - pos );
                        menuTree[ 0 ][ pos ] = new int[]{ 203, 47 };
                    }
                    if( GameData.isActivated() )
                    {
                        // Activated games start in their own root menu; drop the last root entry
                        menuId = 8;
                        // Dropping the tail removes whichever entry is last, the {1,-2} entry in
                        // the layouts built above.
                        int[][] items = menuTree[ 0 ];
                        menuTree[ 0 ] = new int[ items.length - 1 ][];
                        System.arraycopy( items, 0, menuTree[ 0 ], 0, items.length - 1 );
                    }
                }
                // The menu may have shrunk during setup, so a selection past its end falls back to
                // the first item.
                if( menuSel >= menuTree[ menuId ].length )
                    menuSel = 0;
                refreshMenu();
                return;

            case 10:
                // Save slot -1 means no slot is chosen yet. The slots are reloaded and Game's
                // action 7 then drives this screen.
                Game.saveSlot = -1;
                Game.loadSlots();
                Game.runAction( 7 );
                return;

            case 12:
                loadRecords();
                return;

            case 14:
                // The help text (text 35) is wrapped two pixels narrower than the dialog width.
                bodyLines = splitLines( getText( 35 ), dialogWidth() - 2, 0 );
                scrollTop = 0;
                setLabelsById( 3, -1 );
                return;

            case 16:
            case 48:
                showForm();
                return;

            case 17:
                scrollTop = 0;
                // Item 0 offers the stored name (text 60, with <name> filled from storage offset
                // 51) and item 1 is text 62. step sends item 1 to the name form 16 and item 0
                // straight to login, screen 18.
                menuItems = new String[]{ replaceTag( getText( 60 ), "<name>", readString( 51 ) ), getText( 62 ) };
                title = getText( 61 );
                menuSel = 0;
                setLabelsById( 2, 0 );
                return;

            case 27:
                title = getText( 66 );
                setLabelsById( 3, -1 );
                return;

            case 30:
                // Selection and scrolling restart at the top whenever the games list is entered;
                // the labels come from menuItems as they stand.
                scrollTop = 0;
                title = getText( 80 );
                menuSel = 0;
                setLabelsById( 2, 0 );
                return;

            case 41:
                title = GameData.newsTitle;
                bodyLines = splitLines( GameData.newsText, dialogWidth() - 2, 0 );
                // Opening the news marks it read, counts the view and saves the state at once.
                GameData.markNewsRead();
                GameData.newsViews += 1L;
                GameData.saveState();
                // The image is decoded only when bytes are present; a decoding error is ignored
                // and leaves image unchanged.
                if( GameData.newsImage.length != 0 )
                {
                    try
                    {
                        image = Image.createImage( GameData.newsImage, 0, GameData.newsImage.length );
                    }
                    catch( Exception e )
                    {}
                }
                else
                    image = null;
                // News music plays only when saveData[1], the sound setting, is nonzero. The
                // settings music is stopped and any earlier news player closed before a new MIDI
                // player starts from the bytes.
                if( GameData.newsMusic.length != 0 && saveData != null && saveData[ 1 ] != 0 )
                {
                    stopMusic();
                    try
                    {
                        try
                        {
                            if( newsPlayer != null )
                                newsPlayer.close();
                        }
                        catch( Exception e )
                        {}
                        (newsPlayer = Manager.createPlayer(
                            new ByteArrayInputStream( GameData.newsMusic ), "audio/midi" )).start();
                    }
                    catch( Exception e )
                    {}
                }
                scrollTop = 0;
                // The left label is the news link itself when there is one, since FIRE opens it.
                // The right label is text 9 while a pendingTarget waits, otherwise text 0.
                setLabels( GameData.newsLink != null && GameData.newsLink.length() > 0 ? GameData.newsLink : null,
                    pendingTarget > 0 ? getText( 9 ) : getText( 0 ) );
                return;

            case 44:
            case 49:
            {
                // Show the waiting page without leaving the current screen
                int savedScreen = screen;
                showPageById( 197, 58, -1, -1, -1, -1 );
                screen = savedScreen;
                break;
            }

            default:
                break;
        }
    }


    public final void step()
    {
        // Pages prefer the held key over a fresh press, so UP and DOWN keep scrolling while held.
        // FIRE and -7 try their target as an action first and otherwise use it as the next screen.
        if( pageShown )
        {
            int key;
            if( (key = heldKey) == 0 )
                key = keyPressed;
            switch( key )
            {
                case -7:
                    if( !runAction( rightCmdTarget ) )
                        nextScreen = rightCmdTarget;
                    break;
                case Canvas.UP:
                    if( scrollTop > 0 )
                        scrollTop--;
                    break;
                case Canvas.DOWN:
                    scrollTop++;
                    break;
                case Canvas.FIRE:
                    if( !runAction( leftCmdTarget ) )
                        nextScreen = leftCmdTarget;
                    break;
                default:
                    break;
            }
        }

        switch( screen )
        {
            case 0:
                // Splash screens wait for FIRE or 30 frames; key -7 jumps to screen 13 instead.
                if( keyPressed != Canvas.FIRE && frame < 3 * Application.targetFps )
                {
                    if( keyPressed == -7 )
                        nextScreen = 13;
                    return;
                }
                // The splash order runs from screen 1 to screen 0, then to the sound question on
                // screen 2.
                nextScreen = 2;
                break;

            case 1:
                if( keyPressed != Canvas.FIRE && frame < 3 * Application.targetFps )
                {
                    if( keyPressed == -7 )
                        nextScreen = 13;
                    return;
                }
                nextScreen = 0;
                break;

            case 3:
                switch( keyPressed )
                {
                    case -7:
                        // Key -7 is back. From the online menu it disconnects and returns to the
                        // item whose target is 102, and from a root menu it opens that root's last
                        // submenu. Otherwise focusMenuItem(-menuId) finds the item that opened the
                        // current menu; from menu 9, for example, it finds {18,-9} at index 2 of
                        // the root.
                        if( menuId == 6 )
                        {
                            GameProtocol.disconnect();
                            focusMenuItem( 102 );
                        }
                        else if( menuId == (GameData.isActivated() ? 8 : 0) )
                        {
                            // Back from a root menu opens the submenu of its last item
                            menuId = -menuTree[ menuId ][ menuTree[ menuId ].length - 1 ][ 1 ];
                            menuSel = 0;
                            refreshMenu();
                        }
                        else
                            focusMenuItem( -menuId );
                        break;
                    case Canvas.UP:
                        // Adding the length before subtracting keeps the modulo non-negative: with
                        // 6 items, row 0 becomes (0 + 6 - 1) % 6 = 5.
                        menuSel = (menuSel + menuTree[ menuId ].length - 1) % menuTree[ menuId ].length;
                        break;
                    case Canvas.DOWN:
                        // Down wraps the same way, so row 5 of 6 goes back to 0.
                        menuSel = (menuSel + menuTree[ menuId ].length + 1) % menuTree[ menuId ].length;
                        break;
                    case Canvas.FIRE:
                    {
                        // The selected entry's target is first offered to runAction; only
                        // unhandled targets are read as a screen, an option or a submenu.
                        int target = menuTree[ menuId ][ menuSel ][ 1 ];
                        if( !runAction( target ) )
                        {
                            if( target > 0 )
                                nextScreen = target;
                            else if( target < -50 )
                            {
                                // Cycle the option stored at the save slot of the submenu
                                int subMenu = -50 - target;
                                // Target -54 gives submenu 4, whose slot is menuTree[4][0][1] = 2;
                                // saveData[2] cycles 0, 1, 0. Submenu 3 uses slot 1 and cycles 0
                                // to 4.
                                int slot = menuTree[ subMenu ][ 0 ][ 1 ];
                                saveData[ slot ] = (byte) ((saveData[ slot ] + 1) % menuTree[ subMenu ].length);
                                refreshMenu();
                                // Slot 1 is the sound setting, so the music follows the new value
                                // at once.
                                if( slot == 1 )
                                {
                                    if( saveData[ 1 ] == 0 )
                                        stopMusic();
                                    else
                                        playSettingsMusic();
                                }
                            }
                            else
                            {
                                // Target -9, for example, opens menu 9 at its first item.
                                menuId = -target;
                                menuSel = 0;
                                refreshMenu();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 10:
                Game.processInput();
                return;

            case 12:
            case 27:
                // Records and named lists only scroll; FIRE returns to the menu.
                switch( keyPressed )
                {
                    case Canvas.UP:
                        if( scrollTop > 0 )
                            scrollTop--;
                        break;
                    case Canvas.DOWN:
                        scrollTop++;
                        break;
                    case Canvas.FIRE:
                        nextScreen = 3;
                        break;
                    default:
                        break;
                }
                return;

            case 14:
            {
                int key;
                // Held keys scroll continuously, but leaving takes a fresh FIRE press.
                if( (key = heldKey) == 0 )
                    key = keyPressed;
                switch( key )
                {
                    case Canvas.UP:
                        if( scrollTop > 0 )
                            scrollTop--;
                        break;
                    case Canvas.DOWN:
                        scrollTop++;
                        break;
                    default:
                        break;
                }
                if( keyPressed == Canvas.FIRE )
                    nextScreen = 3;
                return;
            }

            case 16:
            case 48:
                return;

            case 17:
                switch( keyPressed )
                {
                    case -7:
                        // Back runs action 109, which returns to the menu item with target 102.
                        runAction( 109 );
                        break;
                    case Canvas.UP:
                    case Canvas.DOWN:
                        // With exactly two items, 1 - menuSel toggles between them for both UP and
                        // DOWN.
                        menuSel = 1 - menuSel;
                        break;
                    case Canvas.FIRE:
                        if( menuSel == 1 )
                            nextScreen = 16;
                        else
                            nextScreen = 18;
                        break;
                    default:
                        break;
                }
                return;

            case 30:
                switch( keyPressed )
                {
                    case -7:
                        focusMenuItem( 105 );
                        nextScreen = 3;
                        break;
                    case Canvas.UP:
                        menuSel = (menuSel + menuItems.length - 1) % menuItems.length;
                        break;
                    case Canvas.DOWN:
                        menuSel = (menuSel + menuItems.length + 1) % menuItems.length;
                        break;
                    case Canvas.FIRE:
                    {
                        // The list may start with a "previous page" entry
                        int index = menuSel;
                        // While listOffset is above zero, row 0 is the previous-page entry and the
                        // rows shift by one. Index -1 pages back 10, index 10 or more pages
                        // forward, and offset 10 with row 5 picks playerList[4].
                        if( GameProtocol.listOffset > 0 )
                            index--;
                        if( index < 0 )
                        {
                            GameProtocol.listOffset -= 10;
                            nextScreen = 29;
                        }
                        else if( index >= 10 )
                        {
                            GameProtocol.listOffset += 10;
                            nextScreen = 29;
                        }
                        else
                        {
                            // Choosing a player marks us unavailable, sends command 6 with the
                            // player's name and waits on screen 35.
                            nextScreen = 35;
                            GameProtocol.awaitingOpponent = 0;
                            GameProtocol.opponentName = GameProtocol.playerList[ index ];
                            GameProtocol.connection.setAvailable( 0 );
                            GameProtocol.connection.sendCommand( 6, GameProtocol.opponentName );
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 41:
            {
                int key;
                if( (key = heldKey) == 0 )
                    key = keyPressed;
                switch( key )
                {
                    case Canvas.UP:
                        if( scrollTop > 0 )
                            scrollTop--;
                        break;
                    case Canvas.DOWN:
                        scrollTop++;
                        break;
                    default:
                        break;
                }
                switch( keyPressed )
                {
                    // Leaving the news stops its music, restarts the settings music, and goes to
                    // pendingTarget if one is set (then clears it) or to the menu.
                    case -7:
                        stopNewsMusic();
                        playSettingsMusic();
                        if( pendingTarget <= 0 )
                            nextScreen = 3;
                        else
                            nextScreen = pendingTarget;
                        pendingTarget = 0;
                        break;
                    case Canvas.FIRE:
                        // FIRE acts only when there is a link to open.
                        if( GameData.newsLink != null && GameData.newsLink.length() > 0 )
                        {
                            GameData.openLink();
                            nextScreen = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            case 44:
            case 49:
                // Run the request once, on the first frame of the waiting page
                if( frame == 1 )
                {
                    if( screen == 44 )
                    {
                        // A successful purchase moves from root menu 8 to menu 0 and appends
                        // {1,-2} to root 0, then shows screen 46; a failure shows screen 45.
                        if( GameData.buyActivation() )
                        {
                            if( menuId == 8 )
                            {
                                menuId = 0;
                                menuSel = 0;
                            }
                            int[][] items = menuTree[ 0 ];
                            menuTree[ 0 ] = new int[ items.length + 1 ][];
                            System.arraycopy( items, 0, menuTree[ 0 ], 0, items.length );
                            menuTree[ 0 ][ menuTree[ 0 ].length - 1 ] = new int[]{ 1, -2 };
                            nextScreen = 46;
                            return;
                        }
                        nextScreen = 45;
                        return;
                    }
                    // The SMS body is text 202 with <link> taken from parameter 13 (empty when
                    // absent). It goes to the entered number with +7 in front, and success leads
                    // to screen 50.
                    String link = GameData.getParam( 13 );
                    String text = replaceTag( getText( 202 ), "<link>", link == null ? "" : link );
                    if( GameData.sendSms( "+7" + fieldValues[ 0 ], text ) )
                    {
                        nextScreen = 50;
                        return;
                    }
                    nextScreen = 45;
                }
                break;

            default:
                break;
        }
    }


    public final void render( Graphics g )
    {
        // A page built by tick is drawn first; the switch below adds what each screen draws on top
        // of it or instead of it.
        if( pageShown ) drawPage( g );

        switch( screen )
        {

            case 0:
                drawImage( g, 115, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER );
                // Activated copies also print text 190 in orange at the top left.
                if( GameData.isActivated() )
                {
                    g.setColor( 0xff5500 );
                    drawText( g, getText( 190 ), 1, 0, Graphics.TOP | Graphics.LEFT, 1 );
                }
                return;


            case 1:

                // Paints the screen area white and the strip between screenHeight and canvasHeight
                // black, then centres image 117.
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, screenWidth, screenHeight );
                g.setColor( 0x000000 );
                g.fillRect( 0, screenHeight, screenWidth, canvasHeight - screenHeight );
                drawImage( g, 117, screenWidth / 2,
                    screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
                return;

            case 3:
    // Root menus (0, or 8 once activated) get the custom image layout; every other menu goes
    // through drawMenu.
    if (menuId == 0 || menuId == 8)
        {
            String items[] = menuItems;
            int sel = menuSel;
            drawBackground(g);
            // Rows are as tall as image 119 and the header is image 116; image 144 is the down
            // arrow and 145 the up arrow.
            int menuItemHeight = getImageHeight(119);
            int menuHeight = ((menuItemHeight * (menuTree[menuId].length)));
            int drawItems = items.length;
            boolean drawArrows = false;

            int headerHeight = getImageHeight(116);
            // When the header plus all rows overflow the screen, only drawItems rows fit between
            // the arrows; height 208, header 60, arrows 10 and rows 20 give (208 - 60 - 20 - 3) /
            // 20 = 6. scrollTop then follows the selection so it stays in view.
            if ((headerHeight + menuHeight) > screenHeight) {
                drawArrows = true;
                drawItems = ((((screenHeight - headerHeight) - (2 * getImageHeight(144))) - 3) / menuItemHeight);
                menuHeight = (menuItemHeight * drawItems);
                if (sel < scrollTop) {
                    scrollTop = sel;
                }
                if (sel >= (scrollTop + drawItems)) {
                    scrollTop = ((sel - drawItems) + 1);
                }
            } else {
                scrollTop = 0;
            }

            // The leftover height is split into three equal margins: above the header, between the
            // header and the rows, and below the rows.
            int sizeMarginY = ((((screenHeight - menuHeight) - headerHeight) - (drawArrows ? ((2 * getImageHeight(144)) - 3)
                    : 0)) / 3);
            drawImage(g, 116, ((screenWidth / 2)), (sizeMarginY), (Graphics.TOP | Graphics.HCENTER));
            int y = (sizeMarginY + (sizeMarginY + getImageHeight(116)));
            // The highlight bar is at least half the screen minus 10, widened to the longest
            // label, then padded by 10.
            int maxLabelWidth = ((screenWidth / 2) - 10);
            for (int i = 0; i < items.length; i++) {
                int labelWidth = getTextWidth(items[i], 1);
                maxLabelWidth = Math.max(maxLabelWidth, labelWidth);
            }
            maxLabelWidth += 10;
            if (drawArrows) {
                if (scrollTop > 0) {
                    // |frame % 6 - 3| runs 3, 2, 1, 0, 1, 2, so the arrows bob by up to three
                    // pixels.
                    drawImage(g, 145, (screenWidth / 2), (y - Math.abs(((frame % 6) - 3))),
                            Graphics.TOP | Graphics.HCENTER);
                }
                y += getImageHeight(144);
                if ((scrollTop + drawItems) < items.length) {
                    drawImage(g, 144, (screenWidth / 2), (y + (drawItems * menuItemHeight) + Math.abs(((frame % 6)
                            - 3))), Graphics.TOP | Graphics.HCENTER);
                }
            }
            // y moves to the middle of the first row, and each label is raised by half a glyph so
            // it sits centred on its bar.
            y += (menuItemHeight / 2);
            for (int i = scrollTop; i < (scrollTop + drawItems); i++) {
                if (i == menuSel) {
                    drawSliderTrack(g, ((screenWidth - maxLabelWidth) / 2), y, maxLabelWidth, true);
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0xffe784);
                }
                drawText(g, items[i], (screenWidth / 2), (y - (getGlyphHeight(1) / 2)), Graphics.TOP | Graphics.HCENTER, 1);
                y += menuItemHeight;
            }
        }
        else {
            drawMenu(g);
        }

         // In the activated root, item 1 leads to purchase screen 42, so the price line is shown
         // at the bottom while that item is selected.
         if (menuId == 8 && menuSel == 1) {
             String appProperty;
             String price = (appProperty = Application.instance.getAppProperty("PriceName")) == null ? GameData.getParam(12)
                     : appProperty;
             String text = replaceTag(getText(194), "<num>", GameData.formatPrice(price));
             g.setColor(0xffffff);
             drawText(g, text, screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);
         }

        return;


            case 10:

                drawBackground(g);
                Game.drawSaveSlots( g );
                return;


            case 12:
            {
                drawBackground( g );
                // Rows are one font height plus one pixel. When the list exceeds the inherited
                // listHeight (qualified with MainScreen because the local variable shadows it),
                // only the rows that fit are drawn and scrollTop is pulled back so the last page
                // stays full.
                int itemHeight = getGlyphHeight( 0 ) + 1;
                boolean needScroll = false;
                int totalItems = menuItems.length;
                int listHeight = 1 + totalItems * itemHeight;

                if( listHeight > MainScreen.listHeight )
                {
                    needScroll = true;
                    int maxVisibleItems = (MainScreen.listHeight - 1) / itemHeight;
                    listHeight = 1 + maxVisibleItems * itemHeight;
                    totalItems = maxVisibleItems;


                    if( scrollTop + maxVisibleItems > menuItems.length )
                        scrollTop = menuItems.length - maxVisibleItems;
                }
                else
                    scrollTop = 0;

                int cy = getCenteredY( listHeight );
                // The content width is at least a two-character number plus 40, and grows to the
                // widest number plus time plus 3.
                int textWidth = getTextWidth("6.", 0);
                int contentWidth = textWidth + 40;

                for (int i = 0; i < menuItems.length; i++)
                {
                    if (menuItems[i] != null)
                    {
                        textWidth = getTextWidth(menuItems[i], 0) +
                            getTextWidth((i + 1) + ".", 0);
                        contentWidth = Math.max(contentWidth, textWidth + (2 + 1));
                    }
                }

                // The dialog is the content plus 30, but no wider than dialogWidth(). If that is
                // too narrow it becomes the content plus 10, capped at the screen minus 10.
                // textWidth is then reused as the side margin: a third of the spare width, at
                // least 1.
                int width = Math.min(dialogWidth(), contentWidth + 30);
                if (width < contentWidth)
                {
                    width = Math.min(screenWidth - 10, contentWidth + 10);
                }
                textWidth = Math.max(1, (width - contentWidth) / 3);
                int cx = (screenWidth - width) / 2;

                drawDialog(g, cx, cy, width, listHeight, title);

                if( needScroll )
                    drawScrollbar( g, cx + width, cy, listHeight,
                        scrollTop, totalItems, menuItems.length );

                cy += 1;
                g.setColor( 0xffffff );
                // Every slot shows its rank on the left; slots without a stored time are null and
                // show no time on the right.
                for( int i = scrollTop; i < scrollTop + totalItems; i++ )
                {
                    if (highlightIdx == i)
                    {
                        drawFrame(g, cx + 1, cy - 1, width - 2, itemHeight);
                    }
                    g.setColor(0xffffff);

                    drawText( g, (i + 1) + ".", cx + textWidth, cy,
                        Graphics.TOP | Graphics.LEFT, 0 );

                    if (menuItems[i] != null)
                    {
                        drawText(g, menuItems[i], cx + width - textWidth, cy,
                            Graphics.TOP | Graphics.RIGHT, 0);
                    }
                    cy += itemHeight;
                }
                return;
            }


            case 14:
                drawDocument( g );
                return;


            case 16:
            case 48:
                return;


            // Screen 17 falls through to 30, so both are drawn as plain menus.
            case 17:

            case 30:
                drawMenu(g);
                return;


            case 27:
                drawNamedList( g );
                return;


            case 41:
                drawImageList( g );
                return;


            case 44:
            case 49:

                drawPage( g );
                break;

            default:
                break;

     }
 }


    /**
     * Tiles image 176 plus Game.tileFrame(x, y) over the whole canvas, including partial tiles at
     * the right and bottom edges, then lays image 146 tiled over the same area.
     */
    private static void drawBackground( Graphics g )
    {
        int tile = getImageWidth( 176 );
        for( int x = 0; x * tile < screenWidth; x++ )
            for( int y = 0; y * tile < canvasHeight; y++ )

                drawImage( g, 176 + Game.tileFrame( x, y ),
                    x * tile, y * tile, Graphics.TOP | Graphics.LEFT );

        fillTiled( g, 146, 0, 0, screenWidth, canvasHeight );
    }


 /**
  * Returns true for the action ids it handles and false for anything else, which callers then use
  * as a screen number. Ids 110 and 111 break out of the switch and end by closing the pause menu.
  */
 public static boolean runAction(int action)
 {

     switch (action) {
         case 100:
             // Returns to root menu 0 with its last item selected.
             menuId = 0;
             menuSel = menuTree[0].length - 1;
             refreshMenu();
             return true;

         case 101:

             // Starts a new game on screen 4, counting the start in GameData and saving it.
             Game.reset();
             nextScreen = 4;
             GameData.registrationCount += 1L;
             GameData.saveState();
             return true;

         case 102:

             // A stored name at storage offset 51 skips the name form and goes to the choice
             // screen 17.
             if (readString(51).length() > 0)
             {

                 nextScreen = 17;
             }
             else
             {

                 nextScreen = 16;
             }
             return true;

         case 104:

             GameProtocol.disconnect();
             nextScreen = 17;
             return true;

         case 105:

             GameProtocol.listOffset = 0;
             nextScreen = 29;
             return true;

         case 106:

             // Accepting sends ACTION_PLAY. While lastAction is still ACTION_NONE the player waits
             // on screen 35; otherwise the game starts through action 101.
             GameProtocol.connection.sendPayload(
                 GameProtocol.gameId,
                 new byte[]{GameProtocol.ACTION_PLAY}
             );
             if (GameProtocol.lastAction == GameProtocol.ACTION_NONE)
             {

                 nextScreen = 35;
             }
             else
             {

                 runAction(101);
             }
             return true;

         case 107:

             GameProtocol.connection.leaveGame(GameProtocol.gameId);
             nextScreen = 3;
             return true;

         case 108:

             // Both fields are trimmed before they are stored, so login on screen 18 reads the
             // trimmed values.
             writeString(fieldValues[0].trim(), 51);
             writeString(fieldValues[1].trim(), 98);
             nextScreen = 18;
             return true;

         case 109:

             focusMenuItem(102);
             nextScreen = 3;
             return true;

         case 110:


             {
                 try
                 {

                     // Payload layout: one byte ACTION_PASS, one byte 1, then field 0 in
                     // DataOutputStream's UTF form (a two-byte length, then modified UTF-8).
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     DataOutputStream dataOutput
                         = new DataOutputStream( out );


                     dataOutput.writeByte( GameProtocol.ACTION_PASS );

                     dataOutput.writeByte( 1 );

                     dataOutput.writeUTF( fieldValues[ 0 ] );

                     byte[] data = out.toByteArray();
                     GameProtocol.connection.sendPayload(
                         GameProtocol.gameId, data );
                 }
                 catch( IOException e )
                 {}

             }
            break;

         // Sends nothing, and like 110 goes on to close the pause menu.
         case 111:
             break;

         case 112:

    // Turning sound on keeps any nonzero level and only raises 0 to 1.
    if (saveData[1] == 0) {
        saveData[1] = 1;
    }
 nextScreen = 3;
    playSettingsMusic();
    return true;

        case 113:

         saveData[1] = 0;
         nextScreen = 3;
         return true;

      case 114:

          // Opens the records with no row framed.
          highlightIdx = -1;
          nextScreen = 12;
          return true;

      default:
          return false;
 }

     // Reached only by actions 110 and 111.
     Game.inPauseMenu = false;
     Game.updateCommands();
     return true;
 }



    /**
     * Rebuilds menuItems, title and the softkey labels for menuId, and resets scrolling. Call it
     * after any change to menuId, to the tree, or to an option's saved value.
     */
    private static void refreshMenu()
    {
        scrollTop = 0;
        menuItems = new String[ menuTree[ menuId ].length ];
        for( int i = 0; i < menuItems.length; i++ )
        {
            // Submenu?
            if( menuTree[ menuId ][ i ][ 1 ] < -50 )
            {
                // An option shows the text of the entry its saved value selects: {0,-54} gives
                // submenu 4 and slot 2, so saveData[2] = 1 shows text 26.
                int subMenu = -50 - menuTree[ menuId ][ i ][ 1 ];
                menuItems[ i ] = getText( menuTree[ subMenu ][
                    saveData[ menuTree[ subMenu ][ 0 ][ 1 ] ] ][ 0 ] );
            }
            // No submenu
            else
                menuItems[ i ] = getText( menuTree[ menuId ][ i ][ 0 ] );
        }

        // The root menu has no title
        if( menuId == 0 )
            title = null;

        else
 if( menuId == 6 )
     title = getText( 61 );
        else
        {
            // Use the label of the item that opens this menu
            int j = 0;
            // Scans every menu row by row, skipping null rows, for the item whose target is
            // -menuId. For menu 10 it stops at {36,-10} in menu 9, giving title text 36; title
            // changes only when a match is found.
            int k = 0;
            while( j < menuTree.length &&
                (menuTree[ j ] == null ||
                    (k < menuTree[ j ].length &&
                        menuTree[ j ][ k ][ 1 ] != -menuId) ) )
            {
                k++;
                if( menuTree[ j ] != null && k < menuTree[ j ].length )
                    continue;

                j++;
                k = 0;
            }
            if( j < menuTree.length && k < menuTree[ j ].length )
                title = getText( menuTree[ j ][ k ][ 0 ] );
        }
        // The root shows right label 1 and submenus show 0; once activated, the root is menu 8.
        if( GameData.isActivated() )
        {
            setLabelsById( 2, menuId == 8 ? 1 : 0 );
            return;
        }
        setLabelsById( 2, menuId == 0 ? 1 : 0 );
    }


    private static void drawMenu( Graphics g )
    {
        drawBackground( g );
        Game.drawList( g, title, menuItems, menuSel );
    }


    /**
     * Selects the first item, searching menus in order, whose target equals menuItem; 102 finds
     * {61,102} at index 2 of menu 7. When nothing matches, the menu stays as it is.
     */
    private static void focusMenuItem( int menuItem )
    {
        int j = 0;
        int k = 0;
        while( j < menuTree.length && k < menuTree[ j ].length &&
            menuTree[ j ][ k ][ 1 ] != menuItem )
        {
            k++;
            if( k >= menuTree[ j ].length )
            {
                j++;
                k = 0;
            }
        }
        if( j < menuTree.length && k < menuTree[ j ].length )
        {
            menuId = j;
            menuSel = k;
            refreshMenu();
        }
    }



    public static String replaceIntTag( String text, String tag, int value )
    {
        // Formats value in decimal and replaces every tag with it.
        return replaceTag( text, tag, Integer.toString( value ) );
    }


    /**
     * Replaces every occurrence, searching again from the start after each replacement: "<0>/<0>"
     * with "5" becomes "5/<0>" and then "5/5".
     */
    public static String replaceTag( String text, String tag, String value )
    {
        String replaced;
        for( ; text.indexOf( tag ) >= 0; text = replaced )
        {
            int i = text.indexOf( tag );
            replaced = ( i > 0 ? text.substring( 0, i ) : "" ) + value;
            if( i + tag.length() < text.length() )
                replaced = replaced + text.substring( i + tag.length() );
        }
        return text;
    }


    private static void showPageById( int titleId, int bodyId,
        int leftSoftkey, int leftCmdTarget, int rightSoftkey, int rightCmdTarget )
    {
        // Looks up both texts by id and builds the page.
        showPage( getText( titleId ), getText( bodyId ),
            leftSoftkey, leftCmdTarget, rightSoftkey, rightCmdTarget );
    }


    private static void showPage( String title, String body,
        int leftSoftkey, int leftCmdTarget,
        int rightSoftkey, int rightCmdTarget )
    {
        MainScreen.title = title;
        // The body is wrapped two pixels narrower than the dialog, and each new page starts
        // scrolled to the top.
        bodyLines = splitLines( body, dialogWidth() - 2, 0 );
        scrollTop = 0;

        MainScreen.leftCmdTarget = leftCmdTarget;
        MainScreen.rightCmdTarget = rightCmdTarget;

        // A negative target also hides its softkey label, so that side shows no command.
        if( leftCmdTarget < 0 ) leftSoftkey = -1;
        if( rightCmdTarget < 0 ) rightSoftkey = -1;


        pageShown = true;

        setLabelsById( leftSoftkey, rightSoftkey );
    }


    private static void drawPage( Graphics g )
    {
        // On screen 4 the background is skipped, so what was drawn behind the dialog stays
        // visible.
        if( screen != 4)
            drawBackground( g );

        int itemHeight = getGlyphHeight( 0 ) + 1;
        boolean needScroll = false;
        int totalItems = bodyLines.length;
        int listHeight = 1 + totalItems * itemHeight;

        // The same fit-and-clamp rule as the lists: only the rows that fit are drawn, and
        // scrollTop stops where the last line reaches the bottom.
        if( listHeight > MainScreen.listHeight )
        {
            needScroll = true;
            int maxVisibleItems = (MainScreen.listHeight - 1) / itemHeight;
            listHeight = 1 + maxVisibleItems * itemHeight;
            totalItems = maxVisibleItems;


            if( scrollTop + maxVisibleItems > bodyLines.length )
                scrollTop = bodyLines.length - maxVisibleItems;
        }
        else
            scrollTop = 0;

        int y = getCenteredY( listHeight );
        int width = dialogWidth();
        int x = ( screenWidth - width ) / 2;

        drawDialog( g, x, y, width, listHeight, title );

        // Draw scrollbar
        if( needScroll )
            drawScrollbar( g, x + width, y, listHeight,
                scrollTop, totalItems, bodyLines.length );

        // Draw menu items
        g.setColor( 0xffffff );
        y += 1;
        // Each line is centred on the screen, one row per line.
        for( int i = scrollTop; i < scrollTop + totalItems; i++ )
        {
            // Draw item label
            drawText( g, bodyLines[ i ], screenWidth / 2, y,
                Graphics.TOP | Graphics.HCENTER, 0 );
            y += itemHeight;
        }
    }


    /**
     * Two thirds of the width on screens at least 176 wide (240 gives 160); narrower screens lose
     * 16 pixels (128 gives 112).
     */
    private static int dialogWidth()
    {
        if( screenWidth >= 176 )
            return screenWidth / 3 << 1;
        return screenWidth - 16;
    }


    /**
     * Wraps text to width pixels in font 0. Each pass runs from start to the next newline or to
     * the end; if that is too wide it breaks at an earlier space, or failing that after a
     * delimiter or the last character that fits. Each line is trimmed, with carriage returns made
     * spaces.
     */
    public static String[] splitLines( String text, int width, int maxLines )
    {
        char delimiters[] ={ '-', '.', '@' };
        String[] result = null;

        int end;
        for( int start = 0; start < text.length(); start = end + 1 )
        {
            // Without a further newline, the candidate line runs to the last character.
            if( (end = text.indexOf( '\n', start )) < 0 )
                end = text.length() - 1;


            if( getTextWidth( text.substring( start, end + 1 ), 0 ) > width )
            {
                // Find the last space that still fits
                int m;
                // m steps from space to space while the text up to m still fits. It stops at the
                // first space that no longer fits, or at -1 when no further space exists.
                for( m = start; m >= 0 && getTextWidth(
                    text.substring( start, m + 1 ), 0 ) <= width;
                     m = text.indexOf( ' ', m + 1 ) )
                {}
                if( m < 0 ) end = text.lastIndexOf( ' ' );
                else end = text.lastIndexOf( ' ', m - 1 );

                if( end <= start )
                {
                    // No space: break after a delimiter character instead
                    int breakAt = -1;
                    // Walks one character at a time while the text through the next character
                    // fits, remembering the last '-', '.' or '@'. Without one, the line ends at
                    // the last character that fits.
                    for( end = start + 1;
                         getTextWidth( text.substring( start, end + 2 ), 0 ) <= width;
                         end++ )
                        for( int i = 0; i < delimiters.length; i++ )
                            if( text.charAt( end ) == delimiters[ i ] )
                                breakAt = end;
                    if( breakAt > 0 ) end = breakAt;
                }
            }


            String s;
            // A newline is left out of the line. Since start resumes after end, a breaking space
            // is dropped too.
            if( text.charAt( end ) == '\n' )
                s = text.substring( start, end );

            else s = text.substring( start, end + 1 );
            s = s.replace( '\r', ' ' );


            s = s.trim();


            // The array grows by one element per line.
            if( result == null )
                result = new String[ 1 ];
            else
            {
                String oldLines[] = result;
                result = new String[ result.length + 1 ];
                System.arraycopy( oldLines, 0, result, 0, oldLines.length );
            }
            result[ result.length - 1 ] = s;
        }
        // An empty text makes no lines
        return result == null ? new String[ 0 ] : result;
    }


    public static void showForm()
    {

        // Screen 16 asks for the name (prefilled from storage) and the password, using
        // initial-caps fields of up to 10 characters, with OK running 108 and back 109. Screen 48
        // asks for a phone number, with OK going to screen 49 and back to the menu. Screen 4 takes
        // text of up to 100 characters, with OK running 110 and back 111.
        if( screen == 16 )
            showInputForm(
                62,
                new int[]
                {
                    57,
                    63,
                },
                new String[]
                {
                    readString( 51 ),
                    "",
                },
                new int[]{ 0, 0 },

                10, 108, 109
            );


        else

        if( screen == 48 )
            showInputForm(
                203,
                new int[]{ 205 },
                new String[]{ "" },
                new int[]{ 2 },

                10, 49, 3
            );
        else if( screen == 4)
            showInputForm(
                    187,
                    new int[]{ 189 },
                    new String[]{ "" },
                    new int[]{ 1 },

                    100, 110, 111
    );

        highlightIdx = 0;
        // The OK label appears only once every field is non-blank, and the back label whenever a
        // back target exists.
        setLabelsById( allFieldsFilled() ? 3 : -1,
            rightCmdTarget >= 0 ? 0 : -1 );
    }


    /**
     * Builds an LCDUI Form with one TextField per prompt and makes it the current display,
     * replacing the game canvas. The targets are kept in leftCmdTarget and rightCmdTarget just
     * like a page's.
     */
    private static void showInputForm( int titleId, int promptIds[],
        String values[], int fieldTypes[], int maxLength, int targetLeft,
        int targetRight )
    {

        title = getText( titleId );
        menuItems = new String[ promptIds.length ];
        for( int i = 0; i < promptIds.length; i++ )
            menuItems[ i ] = getText( promptIds[ i ] );
        fieldValues = values;
        MainScreen.maxLength = maxLength;


        Form form = new Form( title );


        inputFields = new TextField[ promptIds.length ];
        for( int i = 0; i < promptIds.length; i++ )
        {
            // Type 0 capitalises each word, type 2 accepts phone numbers, and any other type
            // accepts anything.
            int constraints = TextField.ANY;
            switch( fieldTypes[ i ] )
            {

                case 0:

                    constraints = TextField.INITIAL_CAPS_WORD;
                    break;

                case 2:

                    constraints = TextField.PHONENUMBER;
                    break;

                default:
                    break;

            }

            inputFields[ i ] = new TextField(
                menuItems[ i ], values[ i ], MainScreen.maxLength, constraints );

            form.append( inputFields[ i ] );
        }


        if( commandListener == null )
            commandListener = new MenuCommandListener();
        form.setCommandListener( commandListener );


        // OK is added only with a left target and back only with a right target; their labels are
        // fixed by the texts read when each is first created.
        if( targetLeft >= 0 )
        {

            if( positiveCommand == null )
                positiveCommand = new Command(
                    getText( 3 ), Command.OK, 0 );

            form.addCommand( positiveCommand );
        }

        if( targetRight >= 0 )
        {

            if( negativeCommand == null )
                negativeCommand = new Command(
                    getText( 0 ), Command.BACK, 1 );

            form.addCommand( negativeCommand );
        }

        Display.getDisplay( Application.instance ).setCurrent( form );


        leftCmdTarget = targetLeft;
        rightCmdTarget = targetRight;


    }


    /**
     * Whitespace-only values count as empty; with no fields at all the result is true.
     */
    public static boolean allFieldsFilled()
    {
        for( int i = 0; i < fieldValues.length; i++ )
            if( fieldValues[ i ].trim().length() == 0 )
                return false;
        return true;
    }



    /**
     * Up to five best times are stored as 4-byte ints at offsets 145, 149, 153, 157 and 161. Zero
     * or negative values are empty slots and stay null, which render shows as a rank without a
     * time.
     */
    private static void loadRecords()
    {
        title = getText( 17 );
        menuItems = new String[ 5 ];
        for( int i = 0; i < 5; i++ )
        {
            int value = readInt( 145 + (i << 2) );
            if( value > 0 )
                menuItems[ i ] = Game.formatTime( value );
        }
        setLabelsById( 3, -1 );
    }


    /**
     * Times are kept smallest first. The first slot that is empty or holds a larger time than
     * Game.ticks takes the new time, later slots shift down and the fifth falls off: 100, 200, 300
     * with ticks 150 gives i = 1 and 100, 150, 200, 300. Equal times go after existing ones, and
     * with five better times highlightIdx becomes -1.
     */
    public static void insertRecord()
    {
        int i = 0;
        while( i < 5 && readInt( 145 + (i << 2) ) > 0 &&
            readInt( 145 + (i << 2) ) <= Game.ticks )
            i++;
        if( i < 5 )
        {

            highlightIdx = i;
            for( int j = 3; j >= highlightIdx; j-- )
                writeInt( readInt( 145 + (j << 2) ),
                    145 + ((j + 1) << 2) );

            writeInt( Game.ticks, 145 + (highlightIdx << 2) );
        }
        else highlightIdx = -1;
    }


    /**
     * Draws a two-column list, menuItems on the left and subtitles on the right, index for index.
     * A null item is drawn as a centred "* * *" and its subtitle is not read.
     */
    private static void drawNamedList( Graphics g )
    {
        drawBackground( g );

        String items[] = menuItems;
        int itemHeight = getGlyphHeight( 0 ) + 1;
        boolean needScroll = false;
        int totalItems = items.length;
        int listHeight = 1 + totalItems * itemHeight;

        if( listHeight > MainScreen.listHeight )
        {
            needScroll = true;
            int maxVisibleItems = (MainScreen.listHeight - 1) / itemHeight;
            listHeight = 1 + maxVisibleItems * itemHeight;
            totalItems = maxVisibleItems;


            if( scrollTop + maxVisibleItems > items.length )
                scrollTop = items.length - maxVisibleItems;
        }
        else
            scrollTop = 0;

        int y = getCenteredY( listHeight );
        int width = dialogWidth();


        // The dialog grows past dialogWidth() only when the widest name plus subtitle plus 3 needs
        // it, capped at the screen minus 10. The margin is a third of the spare room, at least 1.
        int maxWidth = 0;
        for( int i = 0; i < items.length; i++ )
            if( items[ i ] != null )
                maxWidth = Math.max( maxWidth,
                    getTextWidth( items[ i ], 0 ) +
                    getTextWidth( subtitles[ i ], 0 ) + 3 );

        if( width < maxWidth )
            width = Math.min( screenWidth - 10, maxWidth + 10 );
        int margin = Math.max( 1, (width - maxWidth) / 3 );
        int x = (screenWidth - width) / 2;

        drawDialog( g, x, y, width, listHeight, title );

        // Draw scrollbar
        if( needScroll )
            drawScrollbar( g, x + width, y, listHeight,
                scrollTop, totalItems, items.length );

        // Draw menu items
        y += 1;
        g.setColor( 0xffffff );
        for( int i = scrollTop; i < scrollTop + totalItems; i++ )
        {
            // Draw item label
            if( items[ i ] != null )
            {

                if (highlightIdx == i)
                {
                    drawFrame(g, x + 1, y - 1, width - 2, itemHeight);
                }

                g.setColor(0xffffff);
                drawText( g, items[ i ], x + margin, y,
                    Graphics.TOP | Graphics.LEFT, 0 );
                drawText( g, subtitles[ i ], x + width - margin, y,
                    Graphics.TOP | Graphics.RIGHT, 0 );
            }
            else
                drawText( g, "* * *", screenWidth / 2, y,
                    Graphics.TOP | Graphics.HCENTER, 0 );
            y += itemHeight;
        }
    }



    private static void drawDocument( Graphics g )
    {
        drawBackground( g );



        // Font 1 rows with no extra spacing.
        int itemHeight = getGlyphHeight( 1 );
        boolean needScroll = false;
        int totalItems = bodyLines.length;
        int listHeight = 1 + totalItems * itemHeight;

        if( listHeight > MainScreen.listHeight )
        {
            needScroll = true;
            int maxVisibleItems = (MainScreen.listHeight - 1) / itemHeight;
            listHeight = 1 + maxVisibleItems * itemHeight;
            totalItems = maxVisibleItems;


            if( scrollTop + maxVisibleItems > bodyLines.length )
                scrollTop = bodyLines.length - maxVisibleItems;
        }
        else
            scrollTop = 0;

        int y = getCenteredY( listHeight );
        int width = dialogWidth();
        int x = ( screenWidth - width ) / 2;

        drawDialog( g, x, y, width, listHeight, getText( 32 ) );

        // Draw scrollbar
        if( needScroll )
            drawScrollbar( g, x + width, y, listHeight,
                scrollTop, totalItems, bodyLines.length );

        g.setColor( 0xffffff );


        // Count the headings above the first visible line
        int bullet = 0;
        for( int i = 0; i < scrollTop; i++ )
            if( i == 0 || bodyLines[ i - 1 ].length() == 0 )
                bullet++;

        // Draw text lines

        y += 1;
        for( int i = scrollTop; i < scrollTop + totalItems; i++ )
        {
            // Rows that start below the screen are skipped.
            if( y >= screenHeight ) continue;

            // A line after an empty one is a heading
            if( i == 0 || bodyLines[ i - 1 ].length() == 0 )
            {


                int tw = getTextWidth( bodyLines[ i ], 1 );

                // Centres the bullet image, a 5-pixel gap and the heading together; each heading
                // takes the next image number from 147 on.
                x = (screenWidth - tw + 5 + getImageWidth( 147 )) / 2;

                drawImage( g, bullet + 147, x - 5, y + itemHeight / 2,
                    Graphics.VCENTER | Graphics.RIGHT );
                g.setColor( 0xe1c724 );
                drawText( g, bodyLines[ i ], x, y, Graphics.TOP | Graphics.LEFT, 1 );
                g.setColor( 0xffffff );
                bullet++;
            }
            else
            {

                drawText( g, bodyLines[ i ], screenWidth / 2, y,
                    Graphics.TOP | Graphics.HCENTER, 0 );
            }
            y += itemHeight;
        }
        // Resets the clip to the whole canvas.
        g.setClip( 0, 0, screenWidth, canvasHeight );
    }


    /**
     * Shows the news: the image scrolls as extra rows above the text, and the dialog widens to fit
     * the image.
     */
    private static void drawImageList( Graphics g )
    {
        drawBackground( g );
        int itemHeight = getGlyphHeight( 0 ) + 1;
        boolean needScroll = false;
        // The image takes as many text lines as its height needs
        int imageLines = image == null ?
            0 : ( image.getHeight() + itemHeight ) / itemHeight;
        // A 40-pixel image with 13-pixel rows takes (40 + 13) / 13 = 4 rows, one more than its
        // whole rows.
        int allItems = bodyLines.length + imageLines;
        int totalItems = allItems;
        int listHeight = 1 + totalItems * itemHeight;

        if( listHeight > MainScreen.listHeight )
        {
            needScroll = true;
            int maxVisibleItems = (MainScreen.listHeight - 1) / itemHeight;
            listHeight = 1 + maxVisibleItems * itemHeight;
            totalItems = maxVisibleItems;


            if( scrollTop + maxVisibleItems > allItems )
                scrollTop = allItems - maxVisibleItems;
        }
        else
            scrollTop = 0;

        int y = getCenteredY( listHeight );
        int width = dialogWidth();
        if( image != null )
            width = Math.max( width, image.getWidth() );
        int x = ( screenWidth - width ) / 2;

        drawDialog( g, x, y, width, listHeight, title );

        // Draw scrollbar
        if( needScroll )
            drawScrollbar( g, x + width, y, listHeight,
                scrollTop, totalItems, allItems );

        // Draw menu items
        y += 1;
        // While part of the image is still in view, it is clipped to the dialog and moved up by
        // scrollTop rows, and the text starts below the image rows still showing.
        if( image != null && scrollTop < imageLines )
        {
            g.setClip( x, y, width, listHeight );
            g.drawImage( image, screenWidth / 2,
                y - scrollTop * itemHeight + itemHeight * imageLines / 2,
                Graphics.VCENTER | Graphics.HCENTER );
            y += (imageLines - scrollTop) * itemHeight;
            g.setClip( 0, 0, screenWidth, canvasHeight );
        }
        g.setColor( 0xffffff );
        // The text index is the row minus imageLines: with 4 image rows and scrollTop 6, the first
        // line drawn is bodyLines[2].
        for( int i = Math.max( 0, scrollTop - imageLines );
                 i < scrollTop + totalItems - imageLines; i++ )
        {
            // Draw item label
            drawText( g, bodyLines[ i ], screenWidth / 2, y,
                Graphics.TOP | Graphics.HCENTER, 0 );
            y += itemHeight;
        }
    }


    /**
     * Stops the news player but keeps it, so tick can close it before starting another; errors are
     * ignored.
     */
    private static void stopNewsMusic()
    {
        try
        {
            if( newsPlayer != null )
                newsPlayer.stop();
        }
        catch( Exception e )
        {}
    }


    /**
     * Give access to the current form's fields and its shared OK and back commands.
     */
    static TextField[] getInputFields(){ return inputFields; }

    static Command getPositiveCommand(){ return positiveCommand; }

    static Command getNegativeCommand(){ return negativeCommand; }

}
