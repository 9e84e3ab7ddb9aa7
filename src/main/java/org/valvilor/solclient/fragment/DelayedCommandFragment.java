/*
 * Lists the delayed course-change commands returned by the SolManager and lets the user add, edit
 * or delete them through EditCommandDialog. The list is reloaded from the manager in onStart, by
 * the reload button, and after any dialog that closes without being cancelled. An edit is carried
 * out as a deletion followed, unless the dialog's delete flag is set, by a new changeCourse with
 * the dialog's command. Adding builds a default command and sends it through changeCourse. No
 * listener is registered with the manager, so the list changes only on these triggers.
 */
package org.valvilor.solclient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.valvilor.dto.Command;
import org.valvilor.dto.CourseType;
import org.valvilor.mgr.SolManager;
import org.valvilor.solclient.R;
import org.valvilor.solclient.RaceActivity;
import org.valvilor.solclient.dialog.EditCommandDialog;

/**
 * Fragment that displays the current list of delayed course change commands
 * and allows viewing and editing of them
 */
public class DelayedCommandFragment extends Fragment {
	private StableArrayAdapter adapter;
	private SolManager manager;
    private Logger log = Logger.getLogger(this.getClass().getName());

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onStart() {
        super.onStart();
        // onStart follows onCreateView, so the adapter exists by the time the list is filled here.
        refreshDcList();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dc_fragment, container, false);

        // A manager set through setManager is kept; otherwise the RaceActivity's manager is used.
        if (manager == null && getActivity() instanceof RaceActivity) {
            manager = ((RaceActivity) getActivity()).getSolManager();
        }
        
        ListView lv = (ListView) view.findViewById(R.id.dcsListView);
        adapter = new StableArrayAdapter(getActivity(), R.layout.dc_list_row);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Command item = (Command) parent.getItemAtPosition(position);
                final EditCommandDialog ecd = new EditCommandDialog(getActivity(), item);
                ecd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener fires for every way the dialog closes, so the
                        // cancelled flag decides whether anything is sent.
                        if (!ecd.getCancelled()) {
                            final Command cmd = ecd.getCommand();
                            // The dialog's command is deleted first; when delete was not chosen it
                            // is sent again through changeCourse, which turns an edit into a
                            // delete plus a new command.
                            manager.deleteCommand(cmd);
                            if (!ecd.getDelete()) {
                                manager.changeCourse(cmd);
                            }
                            // Reloading from the manager shows the list as the manager now reports
                            // it rather than patching local rows.
                            refreshDcList();
                        }
                    }
                });
                ecd.show();
            }            
        });
        
        Button addButton = (Button) view.findViewById(R.id.dcAddBtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults for a new command are course 0.0, the current time and type cc; the
                // user changes them in the dialog before changeCourse is called.
                Command cmd = new Command();
                cmd.course = 0.0;
                cmd.time = new Date();
                cmd.type = CourseType.cc;
                final EditCommandDialog ecd = new EditCommandDialog(getActivity(), cmd);
                ecd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!ecd.getCancelled()) {
                            manager.changeCourse(ecd.getCommand());
                            refreshDcList();
                        }
                    }
                });
                ecd.show();                
            }
        });
        
        Button reloadButton = (Button) view.findViewById(R.id.dcReloadBtn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDcList();
            }
        });
        return view;
    }
    
    private void refreshDcList() {
        // Clearing first and then adding the manager's full list replaces every row; an empty list
        // from the manager leaves the view empty.
        adapter.clear();
        adapter.addAll(loadDcList());
    }
    
    private List<Command> loadDcList() {
    	return manager.getUpdatedCommands();
    }
    
    private static class StableArrayAdapter extends ArrayAdapter<Command> {

        /**
         * Static, so every adapter instance shares the inflater set by the most recent
         * constructor.
         */
        private static LayoutInflater inflater = null;
        
        public StableArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, new ArrayList<Command>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // US symbols fix the separators regardless of device locale: 1234.5 is shown as
            // "1,234.50", and 0 as "0.00".
            DecimalFormat df = new DecimalFormat("#,###,###,##0.00", new DecimalFormatSymbols(Locale.US));
            Command command = getItem(position);

            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.dc_list_row, null);
            }

            // Set the date.
            TextView date = (TextView) convertView.findViewById(R.id.dc_row_date);
            // Date and time of the same command are split into two columns, formatted with
            // separate patterns.
            date.setText(new SimpleDateFormat("MM/dd/yy").format(command.time));
            
            // Set the time.
            TextView time = (TextView) convertView.findViewById(R.id.dc_row_time);
            time.setText(new SimpleDateFormat("HH:mm:ss").format(command.time));
            
            // Set the type.
            TextView type = (TextView) convertView.findViewById(R.id.dc_row_type);
            // The enum constant's name is shown as is, so a type of cc appears as "cc".
            type.setText(command.type.name());

            // Set the value 
            TextView value = (TextView) convertView.findViewById(R.id.dc_row_value);
            value.setText(df.format(command.course));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            Command item = getItem(position);
            // The command's own id field backs hasStableIds, so rows keep their identity across
            // reloads.
            return item.id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        
    }

	public SolManager getManager() {
		return manager;
	}

	public void setManager(SolManager manager) {
		this.manager = manager;
	}
    

}
