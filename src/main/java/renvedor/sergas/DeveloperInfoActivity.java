package renvedor.sergas;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the developer information, opened from the settings.
 */
public class DeveloperInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_info);
    }
}
