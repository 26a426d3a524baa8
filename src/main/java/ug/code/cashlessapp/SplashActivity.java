package ug.code.cashlessapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ug.code.cashlessapp.app.Profile;

/**
 * The launcher: opens MainActivity when the signed-in user has a profile record.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Profile(this).checkUser();
    }
}
