package com.quavelio.souqy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // The toolbar becomes the action bar only if the layout has one; otherwise
        // getSupportActionBar below returns whatever bar the theme gives, possibly null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);
            // The title is the about_dialog_title format string with the app name substituted into
            // it.
            actionBar.a(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView v = (TextView) findViewById(R.id.app_version);
        if (v != null) {
            // The format string may carry HTML markup, so Html.fromHtml renders it before display.
            v.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
                    AppUtils.getVersionName(this))));
        }

        v = (TextView) findViewById(R.id.app_developer);
        if (v != null) {
            v.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Example Developer</b>")));
            // The visibility is set explicitly, so this line shows whatever visibility the layout
            // declares.
            v.setVisibility(View.VISIBLE);
        }

        v = (TextView) findViewById(R.id.build_version);
        if (v != null) {
            v.setText(getString(R.string.about_dialog_build_version, "5.0.12/446"));
        }

        v = (TextView) findViewById(R.id.copyright);
        if (v != null) {
            v.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        // The notice and separator are forced visible and the four views after them are forced
        // GONE, so those take no layout space whatever the layout says.
        View vg = findViewById(R.id.analytics_notice);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
        }

        vg = findViewById(R.id.about_separator);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
        }

        vg = findViewById(R.id.about_andromo);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }

        vg = findViewById(R.id.andromo_logo);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }

        vg = findViewById(R.id.andromo_banner);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }

        v = (TextView) findViewById(R.id.custom_text);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After finishing, the call still falls through to super, so the returned value is
        // whatever the base class decides.
        if (item.getItemId()== android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
