/*
 * Shows a modal popup as its own full-screen window over a BaseActivity, with a title and a
 * vertical stack of buttons over a blurred snapshot of the activity. The constructor inflates the
 * layout and finds the views; show() fills in the title and buttons, adds the window and fades it
 * in; onClick removes the window on the first tap. A button tap plays the button sound through
 * IxtaFenSoundHelper and reports the button's position to the listener. The dismissed flag is
 * shared by every tap and is never cleared, so each instance can be shown and dismissed once.
 */
package com.ixtafen.ixtafen.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ixtafen.ixtafen.BaseActivity;
import com.ixtafen.ixtafen.R;

public class IxtaFenPopup extends FrameLayout implements View.OnClickListener {

    /**
     * Chooses the layout in show(): BOTTOM pins the panel to the screen bottom on a translucent
     * black backing and gives the first button a different background; CENTER keeps the inflated
     * layout.
     */
    public enum Position{
        POSITION_CENTER,
        POSITION_BOTTOM
    }

    public MagicTextView titleText;
    public LinearLayout buttonsContainer;
    public ImageView backgroundView;
    public BaseActivity activity;
    public View mainView;
    public LinearLayout popupView;

    public IxtaFenPopupListener listener;

    public WindowManager wm;
    /**
     * Set on the first tap so the window is removed once even if more taps arrive before it
     * disappears.
     */
    public boolean dismissed = false;

    /**
     * Receives the zero-based index of the tapped button, counted in the order the labels were
     * passed to show().
     */
    public interface IxtaFenPopupListener {
        void didClickOnPopupButton(int buttonIndex);
    }

    /**
     * The context is cast to BaseActivity, so any other context throws ClassCastException here;
     * the activity also supplies blur() and the window manager used in show().
     */
    public IxtaFenPopup(Context context, IxtaFenPopupListener listener) {
        super(context);
        activity = (BaseActivity) context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.ixtafen_poup, this);
        backgroundView = (ImageView) mainView.findViewById(R.id.pop_background_view);
        titleText = (MagicTextView) mainView.findViewById(R.id.popup_title);
        buttonsContainer = (LinearLayout) mainView.findViewById(R.id.popup_buttons);
        popupView = (LinearLayout) mainView.findViewById(R.id.popup_view);
        // Tapping the blurred backdrop dismisses the popup without telling the listener.
        backgroundView.setOnClickListener(this);

        wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show(String title, Position position, String ... buttons) {
        // The backdrop is a blurred capture of the activity's decor view at the moment show()
        // runs.
        backgroundView.setImageBitmap(activity.blur(activity.getWindow().getDecorView()));
        // The title must not be null; an empty title hides the title view rather than leaving a
        // blank gap.
        if (title.length() <= 0) {
            titleText.setVisibility(GONE);
        }
        titleText.setText(title);
        // Buttons are appended to the container, so calling show() again on the same instance
        // would add a second set.
        for (int index = 0 ; index < buttons.length ; index++) {
            RobotoFontButton button = new RobotoFontButton(activity);
            button.setText(buttons[index]);
            // With BOTTOM, button 0 gets the general theme and the rest the green one; with CENTER
            // every button is green.
            if (position == Position.POSITION_BOTTOM && index == 0) {
                button.setBackgroundResource(R.drawable.general_theme_button);
            }
            else {
                button.setBackgroundResource(R.drawable.green_theme_button);
            }
            button.setTextColor(Color.WHITE);
            // The boxed index is read back in onClick and sent to the listener.
            button.setTag(index);
            button.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 15;
            buttonsContainer.addView(button, layoutParams);
        }

        // A full-screen application window with a transparent pixel format, so the blurred image
        // and the translucent backing set the look.
        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSPARENT);

        // The view starts invisible for the fade-in; setAlpha exists from Honeycomb on, and
        // earlier releases get the same effect from a zero-length animation that holds alpha 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setAlpha(0.0f);
        }
        else {
            AlphaAnimation animation1 = new AlphaAnimation(0.0f, 0.0f);
            animation1.setDuration(0);
            animation1.setFillAfter(true);
            startAnimation(animation1);
        }
        // Changes the gravity on the panel's existing FrameLayout params, so the panel sits at the
        // bottom instead of its inflated position.
        if (position == Position.POSITION_BOTTOM) {
            FrameLayout.LayoutParams layoutParams = (LayoutParams) popupView.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            popupView.setLayoutParams(layoutParams);
            popupView.setBackgroundColor(0xBB000000);
        }
        // The window must be added before the animation, which fades the view from 0 to 1 over 300
        // ms.
        wm.addView(this, params);
        ViewPropertyAnimator.animate(this).setDuration(300).alpha(1.0f);
    }

    @Override
    public void onClick(View view) {
        // The first tap, on a button or on the background, removes the window; later taps are
        // ignored. Only button taps play a sound and report their tag index.
        if (dismissed)
            return;
        dismissed = true;
        // Every view other than the backdrop is one of the generated buttons.
        if (view.getId() != R.id.pop_background_view) {
            IxtaFenSoundHelper.playButtonSound(activity);
            listener.didClickOnPopupButton((Integer) view.getTag());
        }
        // Removes the whole popup window from the window manager it was added to in show().
        wm.removeView(IxtaFenPopup.this);
    }
}
