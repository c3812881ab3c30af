package me.welretor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start command (see the README): runs the app under Robolectric from its launcher activity and reads commands
 * from standard input, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String HELP = "commands: screen | tap TEXT-OR-ID | type TEXT-OR-ID = TEXT | back | menu TITLE-OR-ID"
            + " | drawer ENTRY | wait | png FILE | quit";

    @Test
    public void run() throws Exception {
        Server.ensureStarted();
        Phone phone = new Phone().launch();
        System.out.println(HELP);
        System.out.println(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "tap":
                        phone.tap(arg);
                        break;
                    case "drawer":
                        phone.drawer(arg);
                        break;
                    case "type":
                        String[] parts = arg.split("\\s*=\\s*", 2);
                        phone.type(parts[0], parts.length > 1 ? parts[1] : "");
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "menu":
                        phone.menu(arg);
                        break;
                    case "wait":
                        phone.settle();
                        break;
                    case "png":
                        phone.png(new File(arg));
                        System.out.println("saved " + arg);
                        break;
                    case "screen":
                    case "":
                        break;
                    default:
                        System.out.println(HELP);
                }
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("! " + e.getMessage() + (cause == e ? "" : " (" + cause + " at " + cause.getStackTrace()[0] + ")"));
            }
            System.out.println(phone.screen());
        }
    }
}
