/*
 * Builds the first activity, prints the text of every visible text view in depth-first order, then
 * renders the whole window into a bitmap and saves it as a PNG; it asserts nothing and only
 * reports.
 */
package ktc.taxi.user;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (left out of the plain test run): the host's part only. It starts the
 * API server stand-in on 127.0.0.1, points the app's settings at it, launches SelectUserType, prints
 * what the first screen shows and writes a picture of it to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("API server stand-in: " + api);
        // setup() runs create, start, resume and visible, so the decor view is laid out and has
        // the non-zero size that createBitmap needs.
        SelectUserType first = Robolectric.buildActivity(SelectUserType.class).setup().get();
        View root = first.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/first-screen.png");
    }

    private static void print(View v) {
        // isShown() needs this view and every ancestor to be visible; buttons and edit fields are
        // TextView subclasses, so they print too, under their own class names.
        if (v.isShown() && v instanceof TextView) {
            System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
