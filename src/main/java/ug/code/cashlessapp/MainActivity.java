/*
 * Shows one of two fragments in R.id.container: each button builds a fresh fragment, and show
 * replaces whatever the container holds. Home is placed only on a first start.
 */
package ug.code.cashlessapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ug.code.cashlessapp.fragment.HomeFragment;
import ug.code.cashlessapp.fragment.PayFragment;

/**
 * Hosts the Home screen, shown first, and the Pay screen, each behind its own button.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new HomeFragment());
            }
        });
        findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new PayFragment());
            }
        });
        // On recreation the fragment manager has already put back the fragment that was showing,
        // so adding Home here would pull a user on Pay back to Home.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
