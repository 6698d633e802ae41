/*
 * Builds the about screen in code rather than from a layout: one padded TextView holding the app
 * name, a line break and the about text.
 */
package com.ei.bmicalc;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * {@link android.app.Activity activity} that shows what the app is, opened from the options menu.
 */
public class AboutActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		// The name comes first, so the about test can check that the text starts with it.
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_text));
		setContentView(text);
	}
}
