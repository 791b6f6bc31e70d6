package com.velradex.dont.touch.my.phone.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velradex.dont.touch.my.phone.R;

/**
 * Help screen: a title and a scrolling text explaining how the app is used.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
