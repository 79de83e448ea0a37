/*
 * Shows one chat thread with a single contact and lets the user send text and pictures, report the
 * contact, or open an invite screen. The header is built in onCreate from intent extras, and the
 * message list is reloaded from DatabaseAdapter in onResume and after each matching event from the
 * chat service. Events reach XMPPCoreReceivedAction on any thread and are replayed on the main
 * thread through the shared handler. Input is enabled on connect and the invite item hidden on
 * disconnect. A picked image is shown at once as a local placeholder, uploaded, and its returned
 * URL is sent as a message.
 */
package com.ixtafen.ixtafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.ixtafen.ixtafen.adapters.MessagingActivityAdapter;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.listeners.MessagingActivityListener;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.PicassoRoundImageView;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;
import com.ixtafen.ixtafen.util.WebServiceSocket;
import com.ixtafen.ixtafen.util.WebServiceSocketListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MessagingActivity extends BaseActivity implements IxtafenXMPPCore.IxtafenXMPPCoreListener
{

	/**
	 * Intent extra keys, read in onCreate and written again when the invite screen is started.
	 */
	public static String KEY_CHAT_MSG = "chat_message" , KEY_CHAT_WITH = "chat_with" , KEY_THREAD="thread" , KEY_INFO = "info" , KEY_OWNER = "owner" , KEY_NAME = "name" , KEY_PIC = "pic" , KEY_STATUS = "status";
	/**
	 * Request codes that onActivityResult switches on to tell a returned info edit from a picked
	 * image.
	 */
	public static final int INFO_RESULT = 1002 , IMAGE_PICKER_RESULT = 1003;
	/**
	 * info carries a trailing badge digit that shownInfo drops; newInfo holds an edited info
	 * string until the service is available to send it.
	 */
	public  String chatWith , thread_id , name , info , shownInfo , newInfo = null , pic;
	public boolean isOwn;
	public ListView listView;
	public TextView title , subtitle;
	public ImageView actionBarPic;
	public EditText messageText;
	public ImageView messageSend , messagePic;
	public ProgressBar progressBar;
	public MessagingActivityAdapter adapter;
	public MessagingActivityListener listener;
	/**
	 * threadStatus defaults to 1 when the extra is missing, and only 1 lets unblockCommunication
	 * enable input.
	 */
	public int badgeType , threadStatus;
	public LinearLayout dummyActionBar , msgConnecting;
	public RelativeLayout containerView;
	/**
	 * Rows keyed by column name such as message_text and message_order; the list is replaced, not
	 * edited, on each reload from the database.
	 */
	public ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
	public MenuItem menuInvite;
	public ImageButton hiddenMenuInvite;
	public ToolTipRelativeLayout toolTip;
	/**
	 * isTyping is set by chat-state events and reset when a new message arrives;
	 * shownAutoInvitePopup makes the invite tooltip appear at most once per activity instance.
	 */
	public boolean isTyping = false , shownAutoInvitePopup = false;
	/**
	 * Built when the activity is constructed, which happens on the main thread, so runnables
	 * posted to it can touch views.
	 */
	public Handler handle = new Handler();
	public EditText inviteEmailAddress , invitePhoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);

		  getSupportActionBar().setIcon(android.R.color.transparent);
		  
		setContentView(R.layout.activity_messaging);

		  chatWith = getIntent().getStringExtra(KEY_CHAT_WITH);
		  thread_id = getIntent().getStringExtra(KEY_THREAD);
		  name = getIntent().getStringExtra(KEY_NAME);
		  info = getIntent().getStringExtra(KEY_INFO);
		  pic = getIntent().getStringExtra(KEY_PIC);
		  isOwn = getIntent().getBooleanExtra(KEY_OWNER, false);
		  threadStatus = getIntent().getIntExtra(KEY_STATUS, 1);

		  // info must be non-empty and end in a digit, which becomes the badge type; for example
		  // "Office Wifi2" gives badgeType 2 and shownInfo "Office Wifi", while "1" gives
		  // badgeType 1 and an empty shownInfo.
		  badgeType = Integer.parseInt(info.substring( info.length() - 1 ));
		  shownInfo = "";
		  if(info.length() > 1)
		  {
			  shownInfo = info.substring(0, info.length() - 1 );
		  }
		  LayoutInflater inflater = (LayoutInflater)
		            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View actionView ;
		  // Threads the user started get a different header layout, which shows the contact
		  // picture instead of network info and a badge.
		  if(isOwn)
		  {
			  actionView = inflater.inflate(R.layout.actionbar_chat_screen_initiation, null);
		  }
		  else
		  {
			  actionView = inflater.inflate(R.layout.actionbar_chat_screen, null);
		  }
		  title = (TextView)actionView.findViewById(R.id.actionbar_title);
		  subtitle = (TextView)actionView.findViewById(R.id.actionbar_subtitle);
		  actionBarPic = (ImageView)actionView.findViewById(R.id.actionbar_pic);
		  
		  getSupportActionBar().setDisplayShowTitleEnabled(false);
		  getSupportActionBar().setDisplayShowHomeEnabled(false);
		  getSupportActionBar().setDisplayShowCustomEnabled(true);
		  getSupportActionBar().setCustomView(actionView);
		  
		  title.setText(name);
		  
		  if(!isOwn)
		  {
			  if(shownInfo.trim().length() > 0)
			  {
				  subtitle.setText(shownInfo);
			  }
			  else
			  {
				  subtitle.setText("No network information");
			  }
			  // Badge 1 and 2 pick their own drawables; any other digit, including the 0 appended
			  // after an info edit, falls back to the launcher icon.
			  if(badgeType==1)
			  {
				  actionBarPic.setImageResource(R.drawable.badge_honesty);
			  }
			  else if(badgeType==2)
			  {
				  actionBarPic.setImageResource(R.drawable.badge_supereme);
			  }
			  else
			  {
				  actionBarPic.setImageResource(R.drawable.ic_launcher);
			  }
		  }
		  else
		  {
			  // Loads the picture URL with a rounding transform and shows the default profile
			  // image if the load fails.
			  Picasso.with(this).load(pic).transform(new PicassoRoundImageView()).error(R.drawable.default_profile_pic)
			  .into(actionBarPic);
		  }
		  
		  listView = (ListView)findViewById(R.id.listView);
		  messageText = (EditText)findViewById(R.id.message_text);
		  messageSend = (ImageView)findViewById(R.id.message_button);
		  messagePic = (ImageView)findViewById(R.id.message_pic);
		  progressBar = (ProgressBar)findViewById(R.id.progressBar);
		  dummyActionBar = (LinearLayout)findViewById(R.id.dummy_actionbar);
		  msgConnecting = (LinearLayout)findViewById(R.id.msg_connecting);
		  containerView = (RelativeLayout)findViewById(R.id.container_view);
		  hiddenMenuInvite = (ImageButton)findViewById(R.id.invite_button);
		  toolTip = (ToolTipRelativeLayout)findViewById(R.id.tool_tip);
				
		  // The adapter and the listener both receive the activity itself, so they can reach its
		  // public fields such as messages and isTyping.
		  adapter = new MessagingActivityAdapter(this);
		  listener = new MessagingActivityListener(this , this);
		  
		  messageSend.setOnClickListener(listener);
		  messagePic.setOnClickListener(listener);
		  messageText.addTextChangedListener(listener);
		  messageText.setOnFocusChangeListener(listener);
		  listView.setAdapter(adapter);
		  listView.setOnItemClickListener(listener);
		  listView.setOnItemLongClickListener(listener);
		  actionBarPic.setOnClickListener(listener);
		  
		  // Mode 0 leaves the inputs as they are and only hides the invite item, which is still
		  // null this early in onCreate.
		  blockCommunication(0);
		  
		  // Posted so it runs after the list has been laid out; with no rows it asks for position
		  // -1.
		  listView.post(new Runnable() { 
			    @Override
			    public void run() { 
			                    // Select the last row so it will scroll into view...
			    			listView.setSelection(adapter.getCount() - 1);
			    }
			});
		  
		}
	/**
	 * Mode 1 disables the text box, send button and picture button; every mode hides the invite
	 * item if the menu exists.
	 */
	public void blockCommunication(int mode)
	{
		if(mode==1)
		{
			messageSend.setEnabled(false);
			messageText.setEnabled(false);
			messagePic.setEnabled(false);
		}
		if(menuInvite!=null)
		{
			menuInvite.setVisible(false);
		}
	}
	public void unblockCommunication()
	{
		// Input stays disabled for any thread status other than 1, so a closed thread remains
		// read-only after a reconnect.
		if(threadStatus==1)
		{
			messageSend.setEnabled(true);
			messageText.setEnabled(true);
			messagePic.setEnabled(true);
			if(menuInvite!=null)
			{
				HashMap<String , String> friend = DatabaseAdapter.fetchContactDetails(chatWith);
				// The invite item is shown while fewer than five friends use the app; from five on
				// it is shown only if this contact's contact_on_app is "0". For example, 3 friends
				// shows it for anyone, and 7 friends shows it only for a contact not on the app.
				if(DatabaseAdapter.getNumberOfFriendsOnApp() < 5 || ( DatabaseAdapter.getNumberOfFriendsOnApp() >=5 && friend.get("contact_on_app").equalsIgnoreCase("0") ) )
				{
					menuInvite.setVisible(true);
				}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		doBindService();
		// Reloading on every resume picks up messages stored while the screen was paused.
		messages = DatabaseAdapter.fetchAllMessagesInThread(thread_id);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sends chat state "1" before unbinding, since the connection is gone afterwards; the
		// chat-state handler treats any value but "0" as not typing.
		if(xmppCore!=null) xmppCore.sendChatState(chatWith, "1" ,thread_id);
		doUnbindService();
		// Marks the thread read after leaving, so messages that arrived while it was visible are
		// not left unread.
		DatabaseAdapter.updateReadStatus(thread_id);
	}
	@Override
	protected void serviceBecameAvailable() {
		super.serviceBecameAvailable();
		// An info edit returned from another screen is held until the service is bound; it is then
		// saved, the message box contents are sent, and the pending value is cleared so it runs
		// once.
		if(newInfo!=null)
		{
			DatabaseAdapter.updateThreadInfo(thread_id, newInfo);
			sendMessage();
			newInfo = null;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        if(isOwn)
        {
    	// Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_messaging_initiated, menu);
            this.menuInvite = menu.findItem(R.id.menu_invite);
            // Hidden first, then shown under the same five-friend rule as unblockCommunication;
            // only threads the user started have this menu.
            this.menuInvite.setVisible(false);
            HashMap<String , String> friend = DatabaseAdapter.fetchContactDetails(chatWith);
            if(DatabaseAdapter.getNumberOfFriendsOnApp() < 5 || ( DatabaseAdapter.getNumberOfFriendsOnApp() >=5 && friend.get("contact_on_app").equalsIgnoreCase("0") ) )
            {
            	this.menuInvite.setVisible(true);
            }
        }
        return true;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) 
	    { 
	        case INFO_RESULT:
	            try
	            {
	            	// The appended "0" keeps the trailing badge digit that onCreate expects, so
	            	// "Office" becomes "Office0"; an exception, such as from a null intent, is
	            	// only logged.
	            	newInfo = imageReturnedIntent.getStringExtra("info") + "0";
	            	info = newInfo;
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            }
	            break;
	        case IMAGE_PICKER_RESULT:
	        	if(resultCode == RESULT_OK)
	        	{
	        		try
	        		{
	        			progressBar.setVisibility(View.VISIBLE);
	        			//Uploading image to server
	        			Uri selectedImage = imageReturnedIntent.getData();
	        			String filePathColumn = AppState.getRealPathFromURI(selectedImage, this);
	        			//Adding this image in the list before receiving confirmation from server
	        			HashMap<String, String> map = new HashMap<String, String>();
	        			// The placeholder row uses the local file path as message_attachment_raw
	        			// and type 6 so it can be drawn before the server returns a URL.
	        			map.put("message_on", System.currentTimeMillis() + "");
	        			map.put("message_attachment", "");
	        			map.put("message_attachment_type", "1");
	        			map.put("message_attachment_raw", filePathColumn);
	        			map.put("message_text", "");
	        			map.put("message_type", "6");
	        			// The next order is one past the last row's message_order, or 0 for an
	        			// empty thread; after a row with order 41 this gives 42.
	        			map.put("message_order", (messages.size() > 0?(Long.parseLong(  messages.get(messages.size()-1).get("message_order")) +1):0) +"");
	        			map.put("message_from", AppState.getAppState().user_jid);
	        			messages.add(map);
	        			adapter.notifyDataSetChanged();
	        			WebServiceSocket socket = new WebServiceSocket(filePathColumn, "pic");
	        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        			// Request code 7 with no extra pairs; the file path and the "pic" field
	        			// name were given to the socket's constructor.
	        			socket.fetch(7, nameValuePairs);
	        			socket.setWebServiceCommunicatorListener(new WebServiceSocketListener() {
	        				
	        				@Override
	        				public void onConnectionDone(int answerCode, String answerText)
	        				{
	        					try
	        					{
	        						JSONObject res = new JSONObject(answerText);
	        						String status = res.getString("status");
	        						if(status.equalsIgnoreCase("success"))
	        						{
	        							String url = res.getString("url");
	        							// The uploaded URL goes out as an attachment with type
	        							// flag "1" and fixed text "123"; the order is recomputed
	        							// here from the list as it stands when the upload
	        							// finishes.
	        							xmppCore.sendMessage("123", chatWith, thread_id, "6", info, url, "1", isOwn, 
	        									(messages.size() > 0?(Long.parseLong(  messages.get(messages.size()-1).get("message_order")) +1):0) +"");
	        							progressBar.setVisibility(View.GONE);
	        							return;
	        						}
	        					}
	        					catch(Exception e)
	        					{
	        						e.printStackTrace();
	        					}
	        					// The upload failed: the placeholder is taken off and the user is told.
	        					progressBar.setVisibility(View.GONE);
	        					// Removes the exact map object added above, so rows reloaded in
	        					// the meantime are not matched.
	        					messages.remove(map);
	        					adapter.notifyDataSetChanged();
	        					Toast.makeText(MessagingActivity.this, "The image could not be sent. Please try again.", Toast.LENGTH_LONG).show();
	        				}
	        			});
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
    }
	}
	public void sendMessage()
	{
		// Sends the message box contents as type "6" with no attachment, then clears the box;
		// xmppCore must already be bound.
		xmppCore.sendMessage(messageText.getText().toString(), chatWith, thread_id, "6", info , "", "0" , isOwn, 
				(messages.size() > 0?(Long.parseLong(  messages.get(messages.size()-1).get("message_order")) +1):0) +"");
		messageText.setText("");
	}
	/**
	 * Starting hidden activity
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
        case R.id.menu_invite:
        	String msg = "";
        	String add = "";
	        // Joins every message_text with newlines, so rows "hi", "ok" and "bye" become
	        // "hi\nok\nbye"; an empty thread gives an empty string.
	        for (int i = 0; i < messages.size(); i++) 
	        {
	        	msg += add + messages.get(i).get("message_text");
	        	add = "\n";
	        }
        	Intent intent = new Intent(this, InviteMethodsActivity.class);
			// The blurred snapshot of the current window is handed over through a static field,
			// not through the intent.
			InviteMethodsActivity.backgroundImage = blur(getWindow().getDecorView());
			intent.putExtra(KEY_CHAT_WITH, chatWith);//Receiver jid
			intent.putExtra(KEY_CHAT_MSG, msg);//all the messages of the thread combined
			intent.putExtra(KEY_THREAD, thread_id);//thread_id
			intent.putExtra(KEY_NAME, name);//Receiver name
			intent.putExtra(KEY_INFO, info);//info
			intent.putExtra("type", 1);
			startActivity(intent);
        }
        // Every item, the invite item included, is also passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void XMPPCoreReceivedAction(final String action, final HashMap<String, String> data) {
		// Service callbacks may arrive off the main thread, so each event is handled inside a
		// runnable posted to the handler.
		handle.post(new Runnable() {
		      @Override
		      public void run() {
		        if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_MESSAGE))
				{
					// An event for another thread only plays the general message sound; one for
					// this thread reloads the list, clears typing and plays the bubble sound.
					if(data.get("thread_id").equalsIgnoreCase(thread_id))
					{
						messages = DatabaseAdapter.fetchAllMessagesInThread(thread_id);
						isTyping = false;
						adapter.notifyDataSetChanged();
						IxtaFenSoundHelper.playBubbleSound(MessagingActivity.this);
						if(!shownAutoInvitePopup)
						{
							shownAutoInvitePopup = true;
							HashMap<String , String> friend = DatabaseAdapter.fetchContactDetails(chatWith);
							int number = DatabaseAdapter.getNumberOfFriendsOnApp();
							String tipText;
							if(number < 5)
							{
								tipText = "Not sure if " + friend.get("contact_first_name") + " has downloaded the app? Click here after you’re done messaging.";
							}
							else
							{
								tipText = "Click here after you’re done messaging.";
							}
							// Uses the same five-friend rule as the invite menu, but here
							// contact_on_app is parsed as an integer, so any value of 0 or below
							// counts as not on the app.
							if(number < 5 || ( number >=5 && Integer.parseInt(friend.get("contact_on_app")) <= 0) )
							{
								ToolTip inviteTip = new ToolTip()
									    .withText(tipText)
									    .withColor(0xe6000000)
									    .withShadow()
									    .withAnimationType(ToolTip.AnimationType.FROM_TOP)
									    .withTextColor(Color.WHITE);
								inviteTip.withTypeface(Typeface.createFromAsset(getAssets(),"ProximaNovaCond-Light.ttf"));
								// The tooltip is pinned to the hidden invite button, which stands
								// in the layout where the menu item appears.
								toolTip.showToolTipForView(inviteTip, hiddenMenuInvite);
							}
						}
					}
					else
					{
						IxtaFenSoundHelper.playMessageSound(MessagingActivity.this);
					}
				}
				else if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_PRESENCE))
				{
					if(!isOwn)
					{
						// Presence events only rewrite the subtitle with the stored network info,
						// and only when it is non-blank.
						if(shownInfo.trim().length() > 0)
						{
							subtitle.setText(shownInfo);
						}
					}
				}
				else if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_CHAT_STATE))
				{
					if(data.get("thread_id").equalsIgnoreCase(thread_id))
					{
						// State "0" means the contact is typing; any other value clears it.
						if(data.get("state").equalsIgnoreCase("0"))
						{
							isTyping = true;
						}
						else
						{
							isTyping = false;
						}
					}
					// Redraws even for other threads, as the adapter reads isTyping when it builds
					// rows.
					adapter.notifyDataSetChanged();
				}
				else if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_MESSAGE_READ))
				{
					// Read receipts are matched by sender, not by thread, and then this thread is
					// reloaded.
					if(data.get("from").equalsIgnoreCase(chatWith))
					{
						messages = DatabaseAdapter.fetchAllMessagesInThread(thread_id);
						adapter.notifyDataSetChanged();
					}
				}
				else if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_MESSAGE_SENT))
				{
					messages = DatabaseAdapter.fetchAllMessagesInThread(thread_id);
					adapter.notifyDataSetChanged();
				}
				else if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_CONNECTED))
				{
					unblockCommunication();
				}
				else if(action.equalsIgnoreCase(IxtafenXMPPCore.XMPP_CORE_EVENT_DISCONNECTED))
				{
					blockCommunication(0);
				}
		      }});
	}
	public void showRejectDialog() 
	{
		// Index 0 of BLOCK_TYPES is skipped, so with four types the dialog lists types 1 to 3.
		String [] reasons = new String[AppState.BLOCK_TYPES.length-1];
		for(int i=1;i<AppState.BLOCK_TYPES.length;i++)
		{
			reasons[i - 1] = AppState.BLOCK_TYPES[i];
		}
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(reasons, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("tilalstatus", "3");
					// The list position is shifted by one to map back to BLOCK_TYPES; choosing the
					// first entry sends reason 1.
					json.put("tilalreason", which + 1);
					xmppCore.sendMessage(json.toString(), chatWith, thread_id, "4", 
							info, "", "0", isOwn, 
							(messages.size() > 0?(Long.parseLong(  messages.get(messages.size()-1).get("message_order")) +1):0) +"");
					// The thread is closed locally right after the report message, and the last
					// argument records which side started it, "0" for own threads.
					DatabaseAdapter.closeThreadWith(chatWith, 0, -2, thread_id , (isOwn?"0":"1"));
					Toast.makeText(MessagingActivity.this, "Thank you. Your report is submitted and this person has been flagged in our system." , Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{
					Toast.makeText(MessagingActivity.this, "Your report could not be sent. Please try again.", Toast.LENGTH_LONG).show();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public String actionModeCopyText = "";
	public android.support.v7.view.ActionMode actionMode;
	/**
	 * Contextual bar offering copy for the text stored in actionModeCopyText.
	 */
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback() 
	{
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_copy, menu);
			return true;
		}
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			// Returning false reports that the menu needed no update.
			return false;
		}
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			boolean result = false;
			switch (item.getItemId()) 
			{
			case R.id.menu_copy:
				AppState.copyToClipboard(MessagingActivity.this, actionModeCopyText);
				// Finishing the mode closes the bar once the text has been copied.
				mode.finish();
				result = true;
				break;
			}
			return result;
		}
		public void onDestroyActionMode(ActionMode mode) 
		{
			// Clears the stored mode once the bar closes.
			actionMode = null;
		}
	};
	
}
