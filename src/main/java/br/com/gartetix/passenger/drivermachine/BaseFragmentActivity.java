/*
 * Base activity that fetches the FirebaseAnalytics instance in onCreate, so every subclass can log
 * through mFirebaseAnalytics once its own onCreate has called super.
 */
package br.com.gartetix.passenger.drivermachine;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base das telas do app.
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Null until onCreate runs, so subclasses must not use it before calling super.onCreate.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
