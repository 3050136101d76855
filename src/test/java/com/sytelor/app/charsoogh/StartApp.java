/*
 * Runs as a JUnit test at the screen size set in @Config. startApp from AppTest gives the
 * MainActivity, whose decor view is walked by texts for printing. When native graphics are on, the
 * same view is drawn into a bitmap.
 */
package com.sytelor.app.charsoogh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sytelor.app.charsoogh.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README: mvn test -Pstart): starts the stub server, launches the app, waits for the home screen,
 * prints its texts and saves a picture of it where Robolectric's native graphics exist for the machine.
 */
@Config(qualifiers = "w360dp-h740dp")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity main = startApp();
        View screen = main.getWindow().getDecorView();
        System.out.println("MainActivity shows:");
        for (String text : texts(screen)) System.out.println("  " + text);
        // Only the exact value NATIVE goes on. When the property is unset or holds any other mode,
        // the test returns here without writing a file and without failing.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("No picture: Robolectric's native graphics are not there for " + System.getProperty("os.arch"));
            return;
        }
        // The bitmap takes the decor view's laid-out size, which the qualifier in @Config sets. A
        // zero width or height would make createBitmap throw. ARGB_8888 keeps full colour and
        // alpha at four bytes a pixel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored. Try-with-resources closes the stream
            // even when compress throws.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }
}
