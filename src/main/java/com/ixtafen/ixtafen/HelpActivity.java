/*
 * Shows the help pages from HelpActivityAdapter in a swipeable pager.
 */
package com.ixtafen.ixtafen;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.ixtafen.ixtafen.adapters.HelpActivityAdapter;

/**
 * Help pages, swiped through in a ViewPager.
 */
public class HelpActivity extends BaseActivity {

    public ViewPager pager;
    public HelpActivityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        pager = (ViewPager) findViewById(R.id.help_pager);
        adapter = new HelpActivityAdapter(this);
        pager.setAdapter(adapter);
    }

}
