/*
 * Polls the main looper every 50 ms, for at most 30 seconds, until the card list or the loading
 * message is visible, then lays the window out at 480 by 800 pixels. Printing walks the views
 * depth-first, skipping hidden subtrees and empty texts, and shows a spinner as its selected item.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import welmetro.polcon.ParentActivity;
import welmetro.polcon.R;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test (the README's start command runs it, the test command does not):
 * HostApplication starts the stand-in server; this builds ParentActivity under Robolectric, runs
 * its main looper until the posts feed has loaded or failed, prints the texts that the screen
 * shows and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ParentActivity activity = Robolectric.setupActivity(ParentActivity.class);
        View list = activity.findViewById(R.id.card_recycler_view);
        View failed = activity.findViewById(R.id.loadingmessage);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && list.getVisibility() != View.VISIBLE && failed.getVisibility() != View.VISIBLE; ) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + " ▾]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
