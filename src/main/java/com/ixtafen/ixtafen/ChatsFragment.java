/*
 * Lists chat threads from the local database for one of two tabs, filtered by a search string.
 * loadData posts the unread counts of both tabs on the EventBus for the tab bar, replaces the
 * chats list and tells the adapter to redraw. onResume calls it with an empty search. The listener
 * handles row clicks, long clicks and search text changes, and it is registered on the EventBus
 * only between onCreateView and onDestroyView.
 */
package com.ixtafen.ixtafen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtafen.ixtafen.adapters.ChatsFragmentAdapter;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.listeners.ChatsFragmentListener;
import com.ixtafen.ixtafen.util.RobotoFontEditText;
import com.ixtafen.ixtafen.util.IxtaFenEventBusEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatsFragment extends Fragment {

    public ListView listView;

    public ChatsFragmentAdapter adapter;
    public ChatsFragmentListener listener;

    public RobotoFontEditText searchField;

    /**
     * loadData replaces the whole list instead of editing it in place.
     */
    public ArrayList<HashMap<String, String>> chats = new ArrayList<HashMap<String, String>>();

    /**
     * Tab 1 loads threads fetched with flag "0", and any other value loads flag "1"; the fragment
     * starts on tab 1.
     */
    public int selectedTab = 1;

    public static int CONTACT_RESULT = 1004;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().supportInvalidateOptionsMenu();

        View view = inflater.inflate(R.layout.fragment_chats, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        searchField = (RobotoFontEditText) view.findViewById(R.id.search_field);

        adapter = new ChatsFragmentAdapter(ChatsFragment.this);
        listener = new ChatsFragmentListener(ChatsFragment.this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(listener);
        searchField.addTextChangedListener(listener);

        // Registering here and unregistering in onDestroyView ties the subscription to the view's
        // lifetime, so the listener of a destroyed view stops receiving events and each new view
        // registers its own listener.
        EventBus.getDefault().register(listener);

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty search reloads the whole tab each time the fragment returns to the foreground.
        loadData("");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

    }

    public void loadData(String search) {
        String[] unreads = DatabaseAdapter.getUnreadsInBothTabs();
        // Unreads are counted for both tabs before the selected tab's threads are fetched, so the
        // indicator stays correct whichever tab is shown.
        EventBus.getDefault().post(new IxtaFenEventBusEvents.TopTabsUpdateUnreadIndicator(unreads));
        if (selectedTab == 1) {
            chats = DatabaseAdapter.fetchAllThreads("0", search);
        }
        else {
            chats = DatabaseAdapter.fetchAllThreads("1", search);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
