/*
 * Launches MainActivity through Host, waits for the login screen, prints every visible text of its
 * window and writes a PNG screenshot to target/start.png. Native graphics mode and the fixed
 * 360×640 dp xhdpi qualifiers make the drawing produce real pixels at a known density. Host.close
 * runs in finally, so the host is shut down even when the wait or the file write fails.
 */
package net.caldenor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.activities.MainActivity;

/**
 * Starts the app from its launcher, with the stand-ins of stubs/, prints the texts of the screen it
 * reaches and saves a screenshot of it: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.TunBuilder.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            MainActivity main = host.launch();
            host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_place) instanceof LoginFragment);
            View screen = main.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(screen, texts);
            System.out.println("Screen of " + main.getClass().getSimpleName() + ":\n" + texts);

            // The bitmap takes the decor view's laid-out width and height, so the window must
            // already be laid out, which waiting for the login screen allows. Drawing the decor
            // view renders the whole window, not only the fragment.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            host.close();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. A TextView with empty text is listed by its hint in brackets, and a missing hint
     * prints as [null].
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            texts.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
