/*
 * Shows a centred message telling the user to correct the phone's date, built in code without a
 * layout.
 */
package com.ixtafen.ixtafen;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown by the XMPP core when the phone's date differs from the server's.
 */
public class IncorrectDateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        // Padding is 40 raw pixels, not density-independent units.
        text.setPadding(40, 40, 40, 40);
        text.setText("The date on your phone is incorrect. Please set the correct date and time, then open IxtaFen again.");
        setContentView(text);
    }

}
