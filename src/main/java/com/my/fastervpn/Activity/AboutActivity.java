/*
 * Fills four text views from the static company fields in Setting and gives a back label that
 * behaves like the back key.
 */
package com.my.fastervpn.Activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;

/**
 * The company details that LoadAbout read from the server at start.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textViewCompany = findViewById(R.id.tv_about_company);
        TextView textViewEmail = findViewById(R.id.tv_about_email);
        TextView textViewWebsite = findViewById(R.id.tv_about_website);
        TextView textViewContact = findViewById(R.id.tv_about_contact);
        TextView textViewBack = findViewById(R.id.about_back);

        // The values are read once in onCreate, so a later change in Setting shows only after the
        // screen is opened again.
        textViewCompany.setText(Setting.company);
        textViewEmail.setText(Setting.email);
        textViewWebsite.setText(Setting.website);
        textViewContact.setText(Setting.contact);
        // The label calls onBackPressed, so it leaves the screen the same way the system back key
        // does.
        textViewBack.setOnClickListener(v -> onBackPressed());
    }
}
