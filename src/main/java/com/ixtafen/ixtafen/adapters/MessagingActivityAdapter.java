/*
 * Binds each entry of the hosting activity's messages list to a chat row built from
 * item_messaging. For each row it chooses between the user's own bubble, the other person's bubble
 * and a centred status line. Each message is a map of strings keyed by message_from, message_type,
 * message_on, message_text and attachment fields, and message_from is compared case-insensitively
 * with the user's jid from AppState to decide whose message it is. Binding also writes back into
 * the activity: status rows set threadStatus and call blockCommunication, and the typing indicator
 * on the last row follows activity.isTyping.
 */
package com.ixtafen.ixtafen.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.ixtafen.ixtafen.MessagingActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.PicassoMessagingImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MessagingActivityAdapter extends BaseAdapter {

    public MessagingActivity activity;

    /**
     * Caches a row's child views in the view tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        RelativeLayout messageMineContainer,messageSomeoneContainer,messageStatusTextContainer;
        ImageView messageMineImage,messageSomeoneImage,messageStatusTextLock; 
        TextView messageMineText,messageStatusText,messageSomeoneText,messageMineDate,messageSomeoneDate; 
        LinearLayout messageTyping,messageTypingB1,messageTypingB2,messageTypingB3,messageSeparator; 
    }

    public MessagingActivityAdapter(MessagingActivity activity_) {
        activity = activity_;
    }

    /**
     * The count follows activity.messages directly, so the list must not change without the
     * adapter being told, as usual for a BaseAdapter.
     */
    public int getCount() {
        return activity.messages.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0; 
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder viewHolder;
            // A recycled view without a tag was not built here, so it is inflated afresh rather
            // than cast to ViewHolder.
            if (convertView == null || (convertView != null && convertView.getTag() == null)) {
                LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.item_messaging, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.messageMineContainer = (RelativeLayout) convertView.findViewById(R.id.message_mine_container);
                viewHolder.messageSomeoneContainer = (RelativeLayout) convertView.findViewById(R.id.message_someone_container);
                viewHolder.messageStatusTextContainer = (RelativeLayout) convertView.findViewById(R.id.message_type_status_container);
  
                viewHolder.messageMineImage = (ImageView) convertView.findViewById(R.id.message_mine_image);
                viewHolder.messageSomeoneImage = (ImageView) convertView.findViewById(R.id.message_someone_image);  
                viewHolder.messageStatusTextLock = (ImageView) convertView.findViewById(R.id.message_type_status_lock);                
 
                viewHolder.messageMineText = (TextView) convertView.findViewById(R.id.message_mine_text); 
                viewHolder.messageSomeoneText = (TextView) convertView.findViewById(R.id.message_someone_text); 
                viewHolder.messageStatusText = (TextView) convertView.findViewById(R.id.message_type_status); 
                    
                viewHolder.messageMineDate = (TextView) convertView.findViewById(R.id.message_mine_date);
                viewHolder.messageSomeoneDate = (TextView) convertView.findViewById(R.id.message_someone_date);
                viewHolder.messageTyping = (LinearLayout) convertView.findViewById(R.id.message_typing);   
                viewHolder.messageTypingB1 = (LinearLayout) convertView.findViewById(R.id.message_typing_b1);
                viewHolder.messageTypingB2 = (LinearLayout) convertView.findViewById(R.id.message_typing_b2);
                viewHolder.messageTypingB3 = (LinearLayout) convertView.findViewById(R.id.message_typing_b3); 
                viewHolder.messageSeparator = (LinearLayout) convertView.findViewById(R.id.message_separator); 
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            
            HashMap<String, String> message = activity.messages.get(position);
            // Every optional part starts hidden because rows are recycled; each branch below turns
            // on only what its message needs.
            viewHolder.messageMineContainer.setVisibility(View.GONE); 
            viewHolder.messageSomeoneContainer.setVisibility(View.GONE); 
            viewHolder.messageStatusTextContainer.setVisibility(View.GONE);
            viewHolder.messageTyping.setVisibility(View.GONE);              
            viewHolder.messageStatusTextLock.setVisibility(View.GONE);
          
          // The separator under the user's own messages is tinted by type: type 3 gives a black
          // line at alpha 26 of 255 (about 10%), type 2 a white line at the same alpha, and any
          // other type none.
          if(message.get("message_from").equalsIgnoreCase(AppState.getAppState().user_jid)){            
            if(Integer.parseInt(message.get("message_type")) == 3){
              viewHolder.messageSeparator.setBackgroundColor(Color.argb(26, 0, 0, 0));
            }else if(Integer.parseInt(message.get("message_type")) == 2){              
              viewHolder.messageSeparator.setBackgroundColor(Color.argb(26, 255, 255, 255)); 
            }else{
              viewHolder.messageSeparator.setBackgroundColor(Color.TRANSPARENT); 
            }
          }else{   
            viewHolder.messageSeparator.setBackgroundColor(Color.TRANSPARENT); 
            // For the other person's messages, a dark separator appears only where the next
            // message has a different sender, which marks the end of a run; the last row never
            // gets one.
            if(position < activity.messages.size()-1){
              HashMap<String, String> nextMessage = activity.messages.get(position+1);           
              if(!message.get("message_from").equalsIgnoreCase(nextMessage.get("message_from"))){
                viewHolder.messageSeparator.setBackgroundColor(Color.argb(26, 0, 0, 0)); 
              }
            } 
          }
            
            // The typing dots appear only on the last row while the activity reports that the
            // other side is typing. All three dots run the same 400 ms bounce and fade, started 0,
            // 200 and 400 ms apart, so they pulse in sequence.
            if(position == activity.messages.size()-1 && activity.isTyping){ 
              viewHolder.messageTyping.setVisibility(View.VISIBLE); 
              AnimatorSet set = getAnimationSet(viewHolder.messageTypingB1);     
              set.setDuration(400).start();

              AnimatorSet set2 = getAnimationSet(viewHolder.messageTypingB2);
              set2.setStartDelay(200);
              set2.setDuration(400).start();

              AnimatorSet set3 = getAnimationSet(viewHolder.messageTypingB3);
              set3.setStartDelay(400);
              set3.setDuration(400).start();
            } 
            
          
          
          
            // message_on holds epoch milliseconds as a string. The pattern gives a 12-hour time
            // with an AM/PM marker, such as 09:05 PM.
            Date msgDate = new Date((Long.parseLong(message.get("message_on"))));
            String date = DateFormat.format("hh:mm aa", msgDate).toString();          
            String text = message.get("message_text");
          
            // Types 4 and 5 are events whose message_text is a JSON object. They show as a centred
            // status line instead of a bubble, and the formatted date is not used for them.
            if (Integer.parseInt(message.get("message_type")) == 4 || Integer.parseInt(message.get("message_type")) == 5) {
                JSONObject jsonObj = new JSONObject(text);
                if(Integer.parseInt(message.get("message_type")) == 4){
                  // Both values are stored as JSON strings. tilalreason indexes
                  // AppState.BLOCK_TYPES, so a value outside that array throws and ends in the
                  // catch below, which returns the row with nothing shown in it.
                  int tilalstatus = Integer.parseInt(jsonObj.getString("tilalstatus")); 
                  int tilalreason = Integer.parseInt(jsonObj.getString("tilalreason"));                  
                  // Statuses 2 and 3 pick the text. For any other status the raw JSON text stays
                  // in place unless the own-message check below replaces it.
                  if(tilalstatus==2){
                    text = "The other person has deleted\nthis conversation.";
                  }else if(tilalstatus==3){
                    text = "You have been rejected\nReason: "+AppState.BLOCK_TYPES[tilalreason]+"\nPlease redeem yourself to\ntalk to this person again";
                  }
                  
                  // When the user sent the event, this text replaces whichever text was chosen
                  // above.
                  if(message.get("message_from").equalsIgnoreCase(AppState.getAppState().user_jid)){ 
                    text = "This conversation is now closed."; 
                  }
                  // Binding a closing event locks the conversation in the activity and records its
                  // status there. Scrolling this row into view again repeats both calls.
                  activity.blockCommunication(1);
                  activity.threadStatus = tilalstatus; 
                  viewHolder.messageStatusTextLock.setVisibility(View.VISIBLE); 
                }else if(Integer.parseInt(message.get("message_type")) == 5){
                  // activity.name is inserted as is. Only the own-message branch reads tilalnick
                  // from the JSON.
                  text = activity.name+" has just given you a nickname.";
                  if(message.get("message_from").equalsIgnoreCase(AppState.getAppState().user_jid)){ 
                    text = "You have given this person a nickname \""+jsonObj.getString("tilalnick")+"\"";    
                  }
                } 
              
              viewHolder.messageStatusTextContainer.setVisibility(View.VISIBLE); 
              viewHolder.messageStatusText.setText(text); 
            } else { 
              if (message.get("message_from").equalsIgnoreCase(AppState.getAppState().user_jid)) {
                viewHolder.messageMineDate.setText(date);
                viewHolder.messageMineContainer.setVisibility(View.VISIBLE); 
                // An own attachment counts as present when it has a server file name or a local
                // raw path. Text and image both start hidden, and only attachment type "1" turns
                // the image on, so any other type leaves the bubble showing just the date.
                if(!message.get("message_attachment").equalsIgnoreCase("") || message.get("message_attachment_raw")!=null){ 
                  viewHolder.messageMineText.setVisibility(View.GONE); 
                  viewHolder.messageMineImage.setVisibility(View.GONE);
                  if(message.get("message_attachment_type").equalsIgnoreCase("1")){
                      viewHolder.messageMineImage.setVisibility(View.VISIBLE); 
                      if(message.get("message_attachment_raw")!=null){
                        //selected image from gallery, not uploaded to servers yet
                        Picasso.with(activity).load(new File(message.get("message_attachment_raw"))).resize(220, 220).centerCrop().transform(new PicassoMessagingImageView()).into(viewHolder.messageMineImage);
                      }else{
                        //already uploaded to server, loading from internet
                        Picasso.with(activity).load(AppState.attachmentImageURL+message.get("message_attachment")).resize(220, 220).centerCrop().transform(new PicassoMessagingImageView()).into(viewHolder.messageMineImage);        
                      }
                  } 
                }else{
                  viewHolder.messageMineText.setVisibility(View.VISIBLE); 
                  viewHolder.messageMineImage.setVisibility(View.GONE); 
                  viewHolder.messageMineText.setText(text);   
                } 
              } else {
                // Set on every bind of a row from the other person, so it becomes true as soon as
                // one such row is drawn; nothing here resets it.
                activity.shownAutoInvitePopup = true;
                viewHolder.messageSomeoneContainer.setVisibility(View.VISIBLE); 
                viewHolder.messageSomeoneDate.setText(date); 
                // Unlike own rows, only message_attachment is checked here, so received images are
                // always loaded from AppState.attachmentImageURL.
                if(!message.get("message_attachment").equalsIgnoreCase("")){ 
                  viewHolder.messageSomeoneText.setVisibility(View.GONE); 
                  viewHolder.messageSomeoneImage.setVisibility(View.GONE);
                  if(message.get("message_attachment_type").equalsIgnoreCase("1")){
                      viewHolder.messageSomeoneImage.setVisibility(View.VISIBLE);   
                      Picasso.with(activity).load(AppState.attachmentImageURL+message.get("message_attachment")).resize(220, 220).centerCrop().transform(new PicassoMessagingImageView()).into(viewHolder.messageSomeoneImage);        
                  } 
                }else{
                  viewHolder.messageSomeoneText.setVisibility(View.VISIBLE); 
                  viewHolder.messageSomeoneImage.setVisibility(View.GONE); 
                  viewHolder.messageSomeoneText.setText(text);   
                } 
              } 
            }
            
            // Any threadStatus other than 1, including one set while binding an earlier status
            // row, makes every later row bind call blockCommunication(1) again.
            if(activity.threadStatus!=1){
              activity.blockCommunication(1);
            }

            return convertView;
        } catch (Exception e) {
            // Any parse, JSON or missing-key failure while binding returns the row as bound so far.
            e.printStackTrace();
            return convertView;
        }
    }

  /**
   * Builds one typing dot's animation: a move in translationY from -20 to 0 and a fade from fully
   * visible to clear. Both repeat forever and reverse each cycle, so the dot bobs and blinks. The
   * caller sets the duration and start delay on the returned set.
   */
  public static AnimatorSet getAnimationSet(View view){     
      ObjectAnimator bounce = ObjectAnimator.ofFloat(view, "translationY", -20f, 0);
      bounce.setRepeatCount(ValueAnimator.INFINITE);
      bounce.setRepeatMode(ValueAnimator.REVERSE);
      bounce.start();
      
      ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 1f, 0);
      fade.setRepeatCount(ValueAnimator.INFINITE);
      fade.setRepeatMode(ValueAnimator.REVERSE);
      fade.start();

      AnimatorSet set = new AnimatorSet();
      set.playTogether(bounce,fade);
     
      return set;
    }  
}
