/*
 * Fills the list of blocked conversations held by the hosting fragment, with one row per map in
 * fragment.redemptions. Each row shows the contact's name, picture, block reason and block count,
 * plus up to two ways to reopen the conversation. thread_reason_category and block_count decide
 * which offers appear and which in-app product and price the purchase button carries. Both buttons
 * hand the row's thread_jid back to the fragment, which performs the share or the purchase.
 */
package com.ixtafen.ixtafen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.RedemptionsFragment;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;
import com.ixtafen.ixtafen.util.PicassoRoundImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class RedemptionsFragmentAdapter extends BaseAdapter {

    public RedemptionsFragment fragment;
    /**
     * Caches a row's child views in the view tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView redemptionName,redemptionReason,redemptionBlockCount,redemptionOneLabel,redemptionTwoLabel;
        Button redemptionOneButton,redemptionTwoButton;
        ImageView redemptionPic;
        LinearLayout redemptionTwoContainer;
    }


    public RedemptionsFragmentAdapter(RedemptionsFragment frag) {
        fragment = frag;
    }

    /**
     * The count follows fragment.redemptions directly, so each position maps to one map in that
     * list.
     */
    public int getCount() {
        return fragment.redemptions.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null || (convertView != null && convertView.getTag() == null)) {
            convertView = ((LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_redemptions, null);
            viewHolder = new ViewHolder();
            viewHolder.redemptionName = (TextView) convertView.findViewById(R.id.redemption_name);                 
            viewHolder.redemptionReason = (TextView) convertView.findViewById(R.id.redemption_reason);
          
            viewHolder.redemptionBlockCount = (TextView) convertView.findViewById(R.id.redemption_block_count); 
            viewHolder.redemptionOneLabel = (TextView) convertView.

                findViewById(R.id.redemption_one_label); 
            viewHolder.redemptionTwoLabel = (TextView) convertView.findViewById(R.id.redemption_two_label); 
            viewHolder.redemptionOneButton = (Button) convertView.

                findViewById(R.id.redemption_one_button); 
            viewHolder.redemptionTwoButton = (Button) convertView.findViewById(R.id.redemption_two_button);   
            viewHolder.redemptionPic = (ImageView) convertView.findViewById(R.id.redemption_pic);  
            viewHolder.redemptionTwoContainer = (LinearLayout) convertView.findViewById(R.id.redemption_two_container);
          
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }  
      
       final HashMap<String, String> current = fragment.redemptions.get(position);
      
        // A missing first or last name shows as the word null, because string concatenation turns
        // a null reference into that text.
        viewHolder.redemptionName.setText(current.get("contact_first_name")+" "+current.get("contact_last_name"));
        // thread_reason must parse to a valid index into AppState.BLOCK_TYPES. Nothing in this
        // method catches a bad value, so one ends the bind with an exception.
        viewHolder.redemptionReason.setText(AppState.BLOCK_TYPES[Integer.parseInt(current.get("thread_reason"))]);

      
        viewHolder.redemptionBlockCount.setText(current.get("block_count"));

      
        // Loads contact_pic as a round image; the default profile picture shows if the load fails.
        Picasso.with(fragment.getActivity()).load(current.get("contact_pic")).transform(new PicassoRoundImageView()).error(R.drawable.default_profile_pic).into(viewHolder.redemptionPic);
      
        // These stay empty if the category is none of 1, 2 or 3. The row then shows blank labels,
        // the button reads "Buy credit " and a purchase passes an empty product id.
        String firstLabelText = "";
        String secondLabelText = "";
        String buttonTwoText = "";
        String product_id = "";

        // Formats thread_open_date, held as epoch milliseconds, as day, short month name, year and
        // 12-hour time with an AM/PM marker.
        SimpleDateFormat openDateFormatter = new SimpleDateFormat("dd MMM yyyy hh:mmaa");

        // recycled rows may have these hidden from a previous item
        viewHolder.redemptionOneButton.setVisibility(View.VISIBLE);
        viewHolder.redemptionTwoContainer.setVisibility(View.VISIBLE);

        // Category 1 offers sharing only, so the purchase block is hidden.
        if(current.get("thread_reason_category").equalsIgnoreCase("1")){
          firstLabelText = "To speak to this person again immediately, share IxtaFen with friends";    
          viewHolder.redemptionTwoContainer.setVisibility(View.GONE);
        }

        else if(current.get("thread_reason_category").equalsIgnoreCase("2")){
          // every third block: wait until the open date, or buy credit
          if(Integer.parseInt(current.get("block_count")) % 3 ==0){
            firstLabelText = "To speak to this person again, wait until "+openDateFormatter.format(new Date(Long.parseLong(current.get("thread_open_date"))));
            // On the wait branch, the price rises with the block count: 3 gives $0.99, 6 gives
            // $1.99, and 9 or more gives $2.99. A count of 0 also passes the modulo test, and
            // since 0/3 is 0 it lands on $2.99.
            if( Integer.parseInt(current.get("block_count"))/3 == 1 ){
              secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
              buttonTwoText = "$0.99";
              product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_099;
            }else{
              if(Integer.parseInt(current.get("block_count"))/3 == 2){
                secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
                buttonTwoText = "$1.99";
                product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_199;
              }else{
                secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
                buttonTwoText = "$2.99";
                product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_299;
              }
            }
            // During a timed wait the share offer is hidden, so only the purchase remains.
            viewHolder.redemptionOneButton.setVisibility(View.GONE);
          }else{
            // otherwise: share the app, or buy credit
            firstLabelText = "To speak to this person again immediately, share IxtaFen with friends";
            // Off the multiples of three, counts 1 and 2 cost $0.99, counts 4 and 5 cost $1.99,
            // and 7 and above cost $2.99.
            if( Integer.parseInt(current.get("block_count")) < 3 ){
              secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
              buttonTwoText = "$0.99";
              product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_099; 
            }else if( Integer.parseInt(current.get("block_count")) < 6){
              secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
              buttonTwoText = "$1.99";
              product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_199;
            }else{
              secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
              buttonTwoText = "$2.99";
              product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_299;
            } 
          }
        }        
        else if(current.get("thread_reason_category").equalsIgnoreCase("3")){
          // Category 3 always waits for the open date, and the top-priced credit is the only way
          // to skip the wait.
          firstLabelText = "To speak to this person again, wait until "+openDateFormatter.format(new Date(Long.parseLong(current.get("thread_open_date"))));    
          secondLabelText = "or, to speak again immediately, purchase redemption credit.";      
          buttonTwoText = "$2.99";
          product_id = InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_299;
          viewHolder.redemptionOneButton.setVisibility(View.GONE);
        }
      
        viewHolder.redemptionOneLabel.setText(firstLabelText);
        viewHolder.redemptionTwoLabel.setText(secondLabelText);
        // The price is appended to the button label, so a $1.99 offer reads "Buy credit $1.99".
        viewHolder.redemptionTwoButton.setText("Buy credit "+buttonTwoText);
              
        // Listeners are replaced on each bind, so a recycled row's buttons act on the map captured
        // for the current position.
        viewHolder.redemptionOneButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
           ((Button)v).setText("Sharing...");
           fragment.unlockJidBySharing(current.get("thread_jid"));
          }
        });
      
        // Copied into a final local because the listener below captures it, while product_id
        // itself is reassigned in the branches above.
        final String product_id_final = product_id;
        viewHolder.redemptionTwoButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            fragment.unlockJidByRedeem(current.get("thread_jid"),product_id_final);
          }
        });

        return convertView;
    }
}
