package renvedor.sergas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SplashScreen extends Activity {
	
	private ImageView splash;
	
	/**
	 * Delay in milliseconds before leaving the splash, about 3.1 seconds.
	 */
	private static int SPLASH_TIME_OUT = 3100;
	Boolean close = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        splash = (ImageView)findViewById(R.id.splash_img);
        Animation animacion = AnimationUtils.loadAnimation(this, R.anim.animation);
        animacion.reset();
        splash.startAnimation(animacion);

        // The posted task still runs after onStop; the close flag stops it from launching the main
        // screen while the user is away.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	if (!close)
            	{
	                Intent i = new Intent(SplashScreen.this, MainActivity.class);
	                startActivity(i);
            	}
                // The splash always finishes, whether or not the main activity was started.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Set when the splash leaves view, so the delayed task skips starting MainActivity.
		close = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back in view before the delay ran out, so the delayed task starts MainActivity again.
		close = false;
	}

}
