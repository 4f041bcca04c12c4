/*
 * Runs MainActivity under Robolectric on a store copied from a fixture file, checks that the list
 * shows six items with the expected first name, and renders the whole window to a PNG under
 * target. Native graphics mode makes drawing produce real pixels. The picture is written for
 * inspection only and is not asserted on.
 */
package com.torvabex.mobilecredential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start: MainActivity on the sample store of stubs/, its screen saved as a picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsNotificationList() throws IOException {
        // store is the temporary path that AppTestBase hands to the push library, so this copy
        // becomes the app's data.
        Files.copy(Paths.get("stubs/sample-notifications.txt"), store);
        start();

        assertTrue(fragment.isVisible());
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Front door", text(0, R.id.tv_name));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which is only non-zero after the layout run
        // during start.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + picture.getAbsolutePath());
    }
}
