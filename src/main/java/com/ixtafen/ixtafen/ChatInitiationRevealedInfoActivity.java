/*
 * Lets the user choose or add the information revealed to a contact. The adapter supplies the list
 * rows. A single ChatInitiationRevealedInfoActivityListener takes the help and add clicks as well
 * as item clicks and long clicks. Both receive this activity in their constructors, through which
 * they can reach its public views such as infoField and infoListView.
 */
package com.ixtafen.ixtafen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtafen.ixtafen.adapters.ChatInitiationRevealedInfoActivityAdapter;
import com.ixtafen.ixtafen.listeners.ChatInitiationRevealedInfoActivityListener;
import com.ixtafen.ixtafen.util.RobotoFontEditText;

public class ChatInitiationRevealedInfoActivity extends BaseActivity {

    static public Bitmap backgroundImage;

    public ImageView backgroundImageView;

    public ChatInitiationRevealedInfoActivityAdapter adapter;
    public ChatInitiationRevealedInfoActivityListener listener;

    public ImageButton infoHelp;
    public ImageButton infoAdd;
    public RobotoFontEditText infoField;
    public ListView infoListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        setContentView(R.layout.activity_chat_initiation_revealed_info);

        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        backgroundImageView.setImageBitmap(backgroundImage);

        // The adapter and listener need only this activity, so they are built before the views are
        // found; the list gets its adapter before any click listener is attached.
        adapter = new ChatInitiationRevealedInfoActivityAdapter(this);
        listener = new ChatInitiationRevealedInfoActivityListener(this);

        infoHelp = (ImageButton) findViewById(R.id.initiation_help);
        infoAdd = (ImageButton) findViewById(R.id.info_add);
        infoField = (RobotoFontEditText) findViewById(R.id.info_field);
        infoListView = (ListView) findViewById(R.id.info_listview);

        infoListView.setAdapter(adapter);

        infoHelp.setOnClickListener(listener);
        infoAdd.setOnClickListener(listener);
        infoListView.setOnItemClickListener(listener);
        infoListView.setOnItemLongClickListener(listener);

    }

}
