package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.uem.androidtv.R;

import app.util.PreferenceStore;

/**
 * The first screen of an enrolment: what the app is for, and a button that goes on to
 * EnrollmentActivity with the same extras.
 */
public class IntroScreenActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown once: later launches go straight to the server entry.
        PreferenceStore.getInstance(this).putBoolean("isIntroScreenOpened", true);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.intro_message);
        layout.addView(message);
        Button getStarted = new Button(this);
        getStarted.setText(R.string.get_started);
        getStarted.setOnClickListener(view -> {
            startActivity(new Intent(this, EnrollmentActivity.class).putExtras(getIntent()));
            finish();
        });
        layout.addView(getStarted);
        setContentView(layout);
    }
}
