/*
 * Builds the screen for starting a chat with one contact from a map of strings passed as the
 * "data" extra, covering the name, rejection count, last block reason and photo. Clicks on the
 * revealed-info text, the credibility type, and the start and help buttons all go to one
 * ChatInitiationActivityListener. The sub-screens answer through onActivityResult under the two
 * request codes declared here, and those answers update the labels and credibilityTypeInt. A
 * tooltip points at the revealed-info text the first time the screen is shown.
 */
package com.ixtafen.ixtafen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.ixtafen.ixtafen.listeners.ChatInitiationActivityListener;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.PicassoRoundImageView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class ChatInitiationActivity extends BaseActivity {

    /**
     * onActivityResult matches these request codes, so the credibility-boost and revealed-info
     * screens must be started for a result with these values.
     */
    public static final int CREDIBILITY_BOOST_RESULT = 1001;
    public static final int REVEALED_INFO_RESULT = 1002;

    public TextView initiationLastReason;
    public TextView initiationLastReasonLabel;
    public TextView initiationUserName;
    public TextView initiationRejections;
    public TextView initiationInfo;
    public TextView initiationInfoLabel;
    public TextView credibilityType;
    /**
     * Stays 0 until a badge is bought; the credibility-boost result sets it to 1 or 2 to match the
     * badge named in credibilityType.
     */
    public int credibilityTypeInt = 0;
    public TextView initiationMsg;
    public ImageView initiationPic;
    public ImageButton initiationStart;
    public ImageButton initiationHelp;

    public ToolTipRelativeLayout toolTip;

    public ChatInitiationActivityListener listener;

    public HashMap<String, String> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_initiation);

        // The extra is a HashMap of strings serialized into the intent; every value is read as a
        // string, and the numeric ones are parsed below.
        data = (HashMap<String, String>) getIntent().getSerializableExtra("data");

        listener = new ChatInitiationActivityListener(this);

        initiationUserName = (TextView) findViewById(R.id.initiation_username);
        initiationRejections = (TextView) findViewById(R.id.initiation_rejections);
        initiationLastReasonLabel = (TextView) findViewById(R.id.initiation_last_reason_label);
        initiationLastReason = (TextView) findViewById(R.id.initiation_last_reason);

        initiationInfo = (TextView) findViewById(R.id.initiation_info);
        credibilityType = (TextView) findViewById(R.id.credibility_type);
        initiationInfoLabel = (TextView) findViewById(R.id.initiation_info_label);

        initiationMsg = (TextView) findViewById(R.id.initiation_msg);
        initiationPic = (ImageView) findViewById(R.id.initiation_pic);
        initiationStart = (ImageButton) findViewById(R.id.initiation_start);
        initiationHelp = (ImageButton) findViewById(R.id.initiation_help);

        toolTip = (ToolTipRelativeLayout) findViewById(R.id.tool_tip);

        initiationInfo.setPaintFlags(initiationInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        credibilityType.setPaintFlags(credibilityType.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The shown flag is set and synchronized to the phone right away, so the tooltip is not
        // repeated on later visits.
        if (!AppState.getAppState().isInitiation_bubble_shown) {
            ToolTip revealInfoTip = new ToolTip()
                    .withText("Click here to reveal just a little about yourself to build trust!")
                    .withColor(0xE6000000)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.NONE)
                    .withTextColor(0xFFFFFFFF);
            revealInfoTip.withTypeface(Typeface.createFromAsset(getAssets(), "ProximaNovaCond-Light.ttf"));
            toolTip.showToolTipForView(revealInfoTip, initiationInfo);
            AppState.getAppState().isInitiation_bubble_shown = true;
            AppState.getAppState().synchronizeSettingsToPhone(this);
        }


        initiationUserName.setText(data.get("contact_first_name") + " " + data.get("contact_last_name"));
        initiationRejections.setText(data.get("blocked"));

        // The rejection count picks the message. With "0" only "Good luck!" is shown, while any
        // other count, such as "2", adds that the contact won't know the message is from this user
        // again.
        if (Integer.parseInt(data.get("blocked")) == 0) {
            initiationMsg.setText("Good luck!");
        }
        else {
            initiationMsg.setText("Good luck! "+data.get("contact_first_name")+" won’t know that\nit’s from you again!");
        }

        // A missing reason hides both the label and the value; otherwise the stored number indexes
        // AppState.BLOCK_TYPES, so "1" shows BLOCK_TYPES[1].
        if (data.get("last_block_reason") == null) {
            initiationLastReason.setVisibility(View.INVISIBLE);
            initiationLastReasonLabel.setVisibility(View.INVISIBLE);
        }
        else {
            initiationLastReason.setText(AppState.BLOCK_TYPES[Integer.parseInt(data.get("last_block_reason"))]);
        }

        // The photo is rounded by PicassoRoundImageView; if it fails to load, the default profile
        // drawable is shown instead.
        Picasso.with(this)
                .load(data.get("contact_pic"))
                .transform(new PicassoRoundImageView())
                .error(R.drawable.default_profile_pic)
                .into(initiationPic);

        try {
            // The first of the user's networks is offered as the default revealed info; when
            // user_networks is empty the label reads "None".
            if (AppState.getAppState().user_networks.length() > 0) {
                initiationInfo.setText(AppState.getAppState().user_networks.getString(0));
            }
            else {
                initiationInfo.setText("None");
            }
            initiationInfo.setOnClickListener(listener);
        }
        catch (Exception e) {}
        credibilityType.setOnClickListener(listener);

        initiationStart.setOnClickListener(listener);
        initiationHelp.setOnClickListener(listener);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK answers change the screen; a cancelled sub-screen leaves the labels as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CREDIBILITY_BOOST_RESULT:
                    // The boost screen returns "1" or "2" as a string; any other value changes
                    // nothing.
                    String type = data.getStringExtra("type");
                    if (type.equalsIgnoreCase("1")) {
                        credibilityTypeInt = 1;
                        credibilityType.setText("Badge of Honesty");
                    }
                    else if (type.equalsIgnoreCase("2")) {
                        credibilityTypeInt = 2;
                        credibilityType.setText("Supreme Badge of Golden Heart");
                    }
                    break;
                case REVEALED_INFO_RESULT:
                    // The revealed-info screen returns the chosen text in the "info" extra, which
                    // replaces the default network name.
                    initiationInfo.setText(data.getStringExtra("info"));
                    break;
            }
        }
    }

}
