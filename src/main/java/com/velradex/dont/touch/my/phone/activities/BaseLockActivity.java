package com.velradex.dont.touch.my.phone.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen of the pattern lock module: sets the layout given by the subclass, then lets it look
 * up its views, create its presenter and bind its click listeners, in that order.
 */
public abstract class BaseLockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initViews(savedInstanceState);
        initPresenter();
        bindClickListeners();
    }

    public abstract int getLayoutResId();

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initPresenter();

    protected abstract void bindClickListeners();
}
