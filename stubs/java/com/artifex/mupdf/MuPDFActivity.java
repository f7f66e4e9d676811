/*
 * Stand-in for the MuPDF viewer activity, for running under Robolectric here: it renders nothing
 * and shows which file it was asked to open (the path of the intent's data), whether that file
 * exists and its size in bytes.
 */
package com.artifex.mupdf;

import java.io.File;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = new File(getIntent().getData().getPath());
		TextView textView = new TextView(this);
		if (file.exists()) {
			textView.setText(file.getPath() + "\nexists, " + file.length() + " bytes");
		} else {
			textView.setText(file.getPath() + "\ndoes not exist");
		}
		setContentView(textView);
	}
}
