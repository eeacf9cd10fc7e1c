/*
 * Stand-in for the MuPDF viewer activity, a PDF renderer that no package registry serves. It does
 * not render: it only shows which file it was asked to open (the intent's data).
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(String.valueOf(getIntent().getData()));
        setContentView(text);
    }
}
