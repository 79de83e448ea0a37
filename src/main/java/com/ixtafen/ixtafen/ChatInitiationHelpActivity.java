/*
 * Shows a help page that repeats the intent's "message" extra twice, once plainly and once after a
 * masked "***: " sender prefix, over a background bitmap taken from the static field.
 */
package com.ixtafen.ixtafen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class ChatInitiationHelpActivity extends BaseActivity {

    /**
     * Must be set before the activity starts; it is applied after the texts, and a null value
     * leaves the background blank.
     */
    static public Bitmap backgroundImage;

    public ImageView backgroundImageView;

    public TextView lastMessage1;
    public TextView lastMessage2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        setContentView(R.layout.activity_chat_initiation_help);

        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);

        lastMessage1 = (TextView) findViewById(R.id.chat_last_msg);
        lastMessage2 = (TextView) findViewById(R.id.chat_last_msg2);

        lastMessage1.setText(getIntent().getStringExtra("message"));
        lastMessage2.setText("***: " + getIntent().getStringExtra("message"));

        backgroundImageView.setImageBitmap(backgroundImage);

    }

}
