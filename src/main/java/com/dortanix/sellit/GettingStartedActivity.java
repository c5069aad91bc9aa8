package com.dortanix.sellit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * First-run screen opened by LaunchScreenActivity while pref FIRST_TIME is true. "Get started"
 * clears the flag and opens MainActivity, so later launches go straight there.
 */
public class GettingStartedActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getting_started_layout);

        Button startButton = (Button) findViewById(R.id.getting_started_button);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("FIRST_TIME", false).commit();

                // Same flags LaunchScreenActivity uses when it opens MainActivity itself.
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
