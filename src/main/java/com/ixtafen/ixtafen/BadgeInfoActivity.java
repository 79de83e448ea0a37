/*
 * Shows the info panel for one of two badges over a background bitmap placed in the static field
 * before launch; the intent's "type" extra picks which panel becomes visible.
 */
package com.ixtafen.ixtafen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BadgeInfoActivity extends BaseActivity {

    static public Bitmap backgroundImage;

    public ImageView backgroundImageView;
    public LinearLayout badgeHonesty;
    public LinearLayout badgeSupreme;

    public int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        setContentView(R.layout.activity_badge_info);

        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        backgroundImageView.setImageBitmap(backgroundImage);

        badgeHonesty = (LinearLayout)findViewById(R.id.badge_info_honesty);
        badgeSupreme = (LinearLayout)findViewById(R.id.badge_info_supreme);

        // A missing extra defaults to 0, which shows the honesty panel; any other value, not just
        // 1, shows the supreme panel.
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            badgeHonesty.setVisibility(View.VISIBLE);
        }
        else {
            badgeSupreme.setVisibility(View.VISIBLE);
        }

    }

}
