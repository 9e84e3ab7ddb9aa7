/*
 * Shows the chat messages of one race chat room and posts new ones through a SolManager, which is
 * taken from the hosting RaceActivity in onCreateView unless setManager supplied one first.
 * Between onStart and onStop the fragment is registered as a NewChatMessagesListener and chat
 * auto-updates run. Each event's messages are posted to the main looper and inserted at the top of
 * the list. Picking another room in the spinner clears the list and switches the manager's room.
 * The manager must be present before onCreateView and onStart run, since both call it without a
 * null check.
 */
package org.valvilor.solclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.ChatRoom;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.NewChatMessagesEvent;
import org.valvilor.mgr.event.NewChatMessagesListener;
import org.valvilor.solclient.R;
import org.valvilor.solclient.RaceActivity;

/**
 * Fragment that displays and allows the user to post chat messages
 */
public class ChatFragment extends Fragment implements NewChatMessagesListener{
    /**
     * Holds the shown messages, newest batch first; it is created in onCreateView, so it is null
     * until the view exists.
     */
    private StableArrayAdapter adapter;
    private SolManager manager;
    private Logger log = Logger.getLogger(this.getClass().getName());
    private EditText messageText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onStart() {
        super.onStart();
        // Registration and auto-updates are paired with their removal in onStop, so events only
        // reach this fragment while it is started.
        manager.addNewChatMessagesListener(this);
        manager.startChatAutoUpdates();
    }

    public void onStop() {
        manager.removeNewChatMessagesListener(this);
        manager.stopChatAutoUpdates();
        super.onStop();
    }

    @Override
    public void newChatMessages(final NewChatMessagesEvent e) {
        // The adapter is changed only inside the posted Runnable, so list updates run on the UI
        // thread whichever thread delivers the event.
        Handler mainHandler = new Handler(getActivity().getMainLooper());

	    Runnable myRunnable = new Runnable() {
	    	@Override
			public void run() {
	    		updateChatList(e.getChatMessages());
	    	}
	    };

	    mainHandler.post(myRunnable);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);

        // A manager already given through setManager is kept; otherwise it is read from the
        // activity, and a host that is not a RaceActivity leaves it unset.
        if (manager == null && getActivity() instanceof RaceActivity) {
            manager = ((RaceActivity) getActivity()).getSolManager();
        }

        final Spinner spinner = (Spinner) view.findViewById(R.id.chatRoomSpinner);
        final ArrayAdapter<ChatRoom> chatRoomAdapter = new ArrayAdapter<ChatRoom>(getActivity(),
                android.R.layout.simple_list_item_1, manager.getRaceDetails().getChatRooms());
        spinner.setAdapter(chatRoomAdapter);
        // The current room is selected before the listener is attached; when the spinner later
        // reports that same selection, the equals check below ignores it.
        spinner.setSelection(chatRoomAdapter.getPosition(manager.getChatRoom()));
        manager.resetChatUpdateTime();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                    long id) {
                final ChatRoom chatRoom = chatRoomAdapter.getItem(pos);
                // Only a real change of room clears the list, so reselecting the current room
                // keeps the messages already shown.
                if (!chatRoom.equals(manager.getChatRoom())) {
                    Handler mainHandler = new Handler(getActivity().getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before switching rooms keeps the old room's messages out of
                            // the new room's list; messages for the new room come in later events.
                            adapter.clear();
                            manager.setChatRoom(chatRoom);
                        }
                    };
                    mainHandler.post(myRunnable);                
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }

        });

        ListView lv = (ListView) view.findViewById(R.id.messagesListView);
        adapter = new StableArrayAdapter(getActivity(), R.layout.chat_list_row);
        lv.setAdapter(adapter);

        messageText = (EditText) view.findViewById(R.id.chatMessageText);
        messageText.setGravity(Gravity.TOP | Gravity.LEFT);

        Button sendButton = (Button) view.findViewById(R.id.chatSendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                log.info("Send Chat!");
                // The text is read from the field and passed to the manager before the field is
                // emptied on the next line.
                manager.sendChatMessage(messageText.getEditableText().toString());
                messageText.setText("");
            }
        });

        return view;
    }
    
    /**
     * Walks the batch from last to first and inserts each at index 0, so the batch keeps its order
     * above the older rows; batch [a, b, c] over [x] gives c, then b, then a, ending as [a, b, c,
     * x].
     */
    private void updateChatList(List<ChatMessage> messages) {
    	for (int i = messages.size() - 1; i >= 0; i--) {
    		adapter.insert(messages.get(i), 0);
    	}
    
    }
        
    private static class StableArrayAdapter extends ArrayAdapter<ChatMessage> {

        /**
         * Static, so all instances share one inflater; each constructor call replaces it with one
         * from its own context.
         */
        private static LayoutInflater inflater = null;
        
        public StableArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, new ArrayList<ChatMessage>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("SimpleDateFormat")
		@Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ChatMessage chatMessage = getItem(position);

            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.chat_list_row, null);
            }

            // Set the name of the chat message user.
            TextView name = (TextView) convertView.findViewById(R.id.chat_row_name);
            name.setText(chatMessage.name);
            
            // Set the chat message time.
            TextView time = (TextView) convertView.findViewById(R.id.chat_row_time);
            // Month/day/two-digit-year with a 24-hour clock; a new formatter is built for every
            // row.
            time.setText(new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(chatMessage.time));

            // Set the chat message text.
            TextView message = (TextView) convertView.findViewById(R.id.chat_text_row);
            message.setText(chatMessage.message);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            ChatMessage item = getItem(position);
            // The id is the message time in epoch milliseconds; together with hasStableIds it lets
            // the list track rows as new ones are inserted at the top.
            return item.getTime().getTime();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        
    }

	public SolManager getManager() {
		return manager;
	}

	/**
	 * Lets the caller supply the manager when the host activity cannot; it must be called before
	 * onCreateView to take effect there.
	 */
	public void setManager(SolManager manager) {
		this.manager = manager;
	}
   
}
