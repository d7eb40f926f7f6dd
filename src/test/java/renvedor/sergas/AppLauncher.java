package renvedor.sergas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.ServidorCitas;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the server stand-in, then the launcher activity, SplashScreen,
 * and the MainActivity it asks for. Saves what each shows under target/screens/. Not part of the
 * default test set: run it with mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ServidorCitas servidor = ServidorCitas.arrancar();
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            save(splash, "splash.png");
            ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
            Intent main = shadowOf(splash).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            ShadowLooper.idleMainLooper();
            save(activity, "main.png");
        } finally {
            servidor.parar();
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
