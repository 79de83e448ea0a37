/*
 * Shows a pair of tappable tabs, "initiated" and "received", each with an unread badge, inflated
 * from a layout into this LinearLayout. Every constructor calls commonInit, which finds the views
 * and routes taps on both tab containers to onClick. onClick plays the top-tabs sound, tells the
 * listener which tab was chosen and restyles both tabs so the chosen one is white and enlarged.
 * The badge setters only toggle visibility, and onMeasure sizes the view from the two tab widths.
 */
package com.ixtafen.ixtafen.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ixtafen.ixtafen.R;

public class IxtaFenTopTabs extends LinearLayout implements View.OnClickListener {

    /**
     * Receives 1 for the initiated tab and 2 for the received tab, not zero-based indices.
     */
    public interface IxtaFenTopTabsListener {
        void didClickOnTopTab(int index);
    }

    public IxtaFenTopTabsListener listener;

    /**
     * Must be called before the first tab tap, because onClick calls the listener without checking
     * it.
     */
    public void setListener(IxtaFenTopTabsListener listener) {
        this.listener = listener;
    }

    public Context cxt;
    public View mainView;

    public MagicTextView tab1;
    public MagicTextView tab2;

    public LinearLayout tab1Container;
    public LinearLayout tab2Container;

    public FrameLayout tab1Unread;
    public FrameLayout tab2Unread;

    public IxtaFenTopTabs(Context context) {
        super(context);
        commonInit(context);
    }

    public IxtaFenTopTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public IxtaFenTopTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    /**
     * Stores the context for playing the sound and for the dp conversion in onMeasure, and
     * inflates the layout with this view as parent so the tabs become its children.
     */
    public void commonInit(Context cxt) {
        this.cxt = cxt;
        LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.activity_dashboard_toptabs, this);

        tab1 = (MagicTextView) mainView.findViewById(R.id.tab_initiated);
        tab2 = (MagicTextView) mainView.findViewById(R.id.tab_received);

        tab1Container = (LinearLayout) mainView.findViewById(R.id.tab_initiated_container);
        tab2Container = (LinearLayout) mainView.findViewById(R.id.tab_received_container);

        tab1Unread = (FrameLayout) mainView.findViewById(R.id.tab_initiated_unread);
        tab2Unread = (FrameLayout) mainView.findViewById(R.id.tab_received_unread);

        // Taps are taken on the containers, whose IDs onClick uses to tell the tabs apart.
        tab1Container.setOnClickListener(this);
        tab2Container.setOnClickListener(this);
    }

    /**
     * Any count above zero shows the badge; zero or a negative count hides it and gives up its
     * space (GONE).
     */
    public void setInitiatedUnread(int value) {
        if (value > 0) {
            tab1Unread.setVisibility(VISIBLE);
        }
        else {
            tab1Unread.setVisibility(GONE);
        }
    }

    public void setReceivedUnread(int value) {
        if (value > 0) {
            tab2Unread.setVisibility(VISIBLE);
        }
        else {
            tab2Unread.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        IxtaFenSoundHelper.playTopTabsSound(cxt);
        // The sound plays before the switch, so it plays for any view routed here.
        switch (view.getId()) {
            // The listener is told first, then the chosen tab's text turns white and the other's
            // grey.
            case R.id.tab_initiated_container:
                listener.didClickOnTopTab(1);
                tab1.setTextColor(Color.WHITE);
                tab2.setTextColor(0xff999999);
                // Each container gets separate X and Y animations over 100 ms: the chosen one
                // grows to 1.6 times its size and the other shrinks to 0.9.
                ViewPropertyAnimator.animate(tab1Container).setDuration(100).scaleX(1.6f);
                ViewPropertyAnimator.animate(tab1Container).setDuration(100).scaleY(1.6f);
                ViewPropertyAnimator.animate(tab2Container).setDuration(100).scaleX(0.9f);
                ViewPropertyAnimator.animate(tab2Container).setDuration(100).scaleY(0.9f);
                break;
            case R.id.tab_received_container:
                listener.didClickOnTopTab(2);
                tab2.setTextColor(Color.WHITE);
                tab1.setTextColor(0xff999999);
                ViewPropertyAnimator.animate(tab2Container).setDuration(100).scaleX(1.6f);
                ViewPropertyAnimator.animate(tab2Container).setDuration(100).scaleY(1.6f);
                ViewPropertyAnimator.animate(tab1Container).setDuration(100).scaleX(0.9f);
                ViewPropertyAnimator.animate(tab1Container).setDuration(100).scaleY(0.9f);
                break;
        }
    }

    /**
     * The width is the two tab labels' measured widths plus whatever AppState.convertDpToPixel
     * returns for 50, and the height is that of the inflated layout. For example, labels of 120
     * and 80 px and a conversion result of 100 give a width of 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = tab1.getMeasuredWidth() + tab2.getMeasuredWidth() + (int)AppState.convertDpToPixel(50, cxt);
        setMeasuredDimension(width, mainView.getMeasuredHeight());
    }
}
