/*
 * Feeds a ViewPager of help pages. Each page is inflated from item_help_activity and filled from
 * the same index of three parallel static arrays: a screenshot drawable, a title and a body text.
 * instantiateItem adds the built view to the container and returns that view as the page key, and
 * destroyItem removes the same view again.
 */
package com.ixtafen.ixtafen.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.MagicTextView;

public class HelpActivityAdapter extends PagerAdapter {
    private Context cxt;

    /**
     * The page count comes from this array, so titles and texts must hold at least as many
     * entries, or instantiateItem throws for the extra positions.
     */
    public static int[] images = new int[]{
        R.drawable.screen1,
        R.drawable.screen2,        
        R.drawable.screen4,         
        R.drawable.screen5,         
    };

    public static String[] titles = new String[]{        
        "Please read this!",
        "",        
        "Reject a conversation",
        "Redeem yourself"
    };

    public static String[] texts = new String[]{
        "A IxtaFen is an anonymous message,\n" +
        "question, chat, or confession.\n" +
        "You can ixtafen anyone in\n" +
        "your phonebook. They won't\n" +
        "know that its from you.",
        
        "Recipients will be able to see\n" +
        "and respond to your soulgaps if\n" +
        "they have downloaded the app.\n" +
        "If not, your messages will be\n" +
        "emailed to them anonymously.",
        
      "\u2026if you think the sender is\n" +
        "annoying. They won\u2019t be able to\n" +
        "bother you again for a while.",
      
        "\u2026if your anonymous message is rejected.\n" +
        "Complete the redemption task and\n" +
        "you can start all over again!"
      
    };
    /**
     * The context is kept only to fetch the layout inflater when pages are built.
     */
    public HelpActivityAdapter(Context context) {
        cxt = context;
      
    }
    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This works because instantiateItem returns the inflated page view itself as the key
        // object.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      LayoutInflater li = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent; the view is attached to the container further down, just before
      // it is returned.
      View v = li.inflate(R.layout.item_help_activity, null, false);
      ImageView image = (ImageView) v.findViewById(R.id.help_image);
      MagicTextView title = (MagicTextView)v.findViewById(R.id.help_title);
      MagicTextView text = (MagicTextView)v.findViewById(R.id.help_text);
      image.setImageResource(images[position]);
    title.setText(titles[position]);
    text.setText(texts[position]);
      
      // Page 1 has an empty title, so its title view is removed from the layout instead of leaving
      // a blank gap.
      if(position==1){
        title.setVisibility(View.GONE);
      }
      
      container.addView(v);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so removing it undoes the addView
        // made there.
        container.removeView((View) object);
    }
}
