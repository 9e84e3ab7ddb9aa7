package org.valvilor.solclient.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.valvilor.dto.Command;
import org.valvilor.dto.CourseType;
import org.valvilor.solclient.R;

/**
 * Dialog to add, update or delete a single course command
 * 
 */
public class EditCommandDialog extends Dialog
{
    private boolean delete = false;
    /**
     * Starts true, so closing with Back or by touching outside reads as cancelled. Only Update and
     * Delete clear it.
     */
    private boolean cancelled = true;
    private Activity activity;
    private Command command;

    private Spinner typeSpinner;
    private TextView timeText;
    private TextView dateText;
    private TextView courseText;
    private Button updateButton;
    private Button cancelButton;
    private Button deleteButton;

    public EditCommandDialog(Activity activity, Command command)
    {
        super(activity);
        this.activity = activity;
        this.command = command;
    }

    public boolean getDelete()
    {
        return delete;
    }

    public boolean getCancelled()
    {
        return cancelled;
    }

    public Command getCommand()
    {
        return command;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_command_dialog);

        // Create all the GUI elements
        typeSpinner = (Spinner)findViewById(R.id.dcCourseType);
        ArrayAdapter<CourseType> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, CourseType.values());
        typeSpinner.setAdapter(adapter);
        timeText = (TextView)findViewById(R.id.dcTimeText);
        dateText = (TextView)findViewById(R.id.dcDateText);
        courseText = (TextView)findViewById(R.id.dcCourseText);
        updateButton = (Button)findViewById(R.id.dcUpdateButton);
        cancelButton = (Button)findViewById(R.id.dcCancelButton);
        deleteButton = (Button)findViewById(R.id.dcDeleteButton);
        // Update button stores the command and closes the dialog if the input is valid
        updateButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cleared only when the input is valid, so Cancel or Back after refused input
                // still reads as cancelled.
                cancelled = !updateCommandFromGui();
                if (!cancelled)
                    dismiss(); // Only close when the command was updated
            }
        });
        // Cancel button just shuts dialog
        cancelButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss(); // cancelled stays true
            }
        });
        // Delete button sets the delete flag to true and then closes the dialog
        deleteButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelled = false;
                delete = true;
                dismiss();
            }
        });
        updateGuiFromCommand(); // update the display with the command
    }

    /**
     * Update the GUI to display the command
     */
    private void updateGuiFromCommand()
    {
        // An id of 0 marks a new command, so the button reads Add and there is nothing to delete.
        if (command.id == 0)
        {
            updateButton.setText("Add");
            deleteButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            updateButton.setText("Update");
            deleteButton.setVisibility(View.VISIBLE);
        }
        // US symbols make the decimal separator '.', which Double.valueOf accepts when reading the
        // text back. Values of 1000 or more also get a ',' grouping mark.
        DecimalFormat df = new DecimalFormat("#,###,###,##0.00", new DecimalFormatSymbols(Locale.US));
        // Time and date use the default locale, matching the combined pattern used to parse them
        // in updateCommandFromGui.
        timeText.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(command.time));
        dateText.setText(new SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(command.time));
        // The spinner lists CourseType.values() in order, so the ordinal is the item's position.
        typeSpinner.setSelection(command.type.ordinal());
        courseText.setText(df.format(command.course));
    }

    /**
     * Take the values in the GUI and update the command object.
     * 
     * @return true if valid and successful update, otherwise false.
     */
    private boolean updateCommandFromGui()
    {
        // Fields go into a new Command so the current one is left untouched if any parse fails.
        // The id is copied so an update keeps its identity.
        Command updated = new Command();
        try
        {
            updated.type = (CourseType)typeSpinner.getSelectedItem();
            updated.course = Double.valueOf(courseText.getText().toString());
            // A two-digit year is read within the 80 years before and 20 years after the format's
            // creation.
            updated.time = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.getDefault()).parse((dateText.getText() + " " + timeText.getText()));
            updated.id = command.id;
            // Compared with the time of the tap. Returning false keeps the dialog open.
            if (updated.time.before(new Date()))
                return false; // commands can't be scheduled in the past
            command = updated;
            return true;
        }
        catch (Exception ex)
        {
            // Any parse failure, including an empty field, just returns false and keeps the dialog
            // open.
            ex.printStackTrace();
        }
        return false;
    }
}
