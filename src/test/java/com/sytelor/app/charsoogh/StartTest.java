/*
 * Checks two things after startApp: an ad title served by the stub server shows on the home
 * screen, and the session's index text names categories.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertTrue;

import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.Session;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTest {
    @Test
    public void startsOnTheHomeScreenWithTheServersData() {
        MainActivity main = startApp();
        List<String> shown = texts(main.getWindow().getDecorView());
        // Passing the shown list as the message prints every visible text when the title is
        // missing.
        assertTrue(shown.toString(), shown.contains("آپارتمان ۸۰ متری نوساز"));
        assertTrue(new Session(main).getIndex().contains("categories"));
    }
}
