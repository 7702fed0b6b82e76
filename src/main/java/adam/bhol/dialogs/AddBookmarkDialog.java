/*
 * Collects a bookmark from the user and inserts it through the bookmark content provider. The
 * arguments supply the starting name and topic, which are shown for editing, and the current page.
 * The positive button writes the edited title and topic, plus a page picked by radio button, as
 * one row.
 */
package adam.bhol.dialogs;

import adam.bhol.R;
import adam.bhol.provider.BookmarkProvider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

public class AddBookmarkDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The fragment must be created with arguments holding "name", "topic" and "page"; "page"
		// is read only when saving.
		final String name = getArguments().getString("name");
		final int topic = getArguments().getInt("topic");
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        
        // The "switchColor2" preference defaults to true, so the inverted background is used
        // unless the user turns it off.
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("switchColor2", true);
        
		if (lightTheme)
			builder.setInverseBackgroundForced(true);
		
		final View view = inflater.inflate(R.layout.add_bookmark, (ViewGroup)
				getActivity().findViewById(R.id.addbookmark_dialog));
        final EditText nameField = (EditText)view.findViewById(R.id.bookmark_name);
        final EditText topicField = (EditText)view.findViewById(R.id.bookmark_topic);
        
        nameField.setText(name);
        topicField.setText("" + topic);
        
		builder.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.add_bookmark, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {       
		            	// An empty title stops here with a toast, and nothing is inserted.
		            	if (nameField.getText().length() == 0) {
		    				Toast.makeText(getActivity(), R.string.empty_bookmark_name, Toast.LENGTH_SHORT).show();
		    				return;
		    			}
		            	
		            	ContentValues values = new ContentValues();
		            	values.put("title", nameField.getText().toString());
		            	// The topic is stored as the field's text, so a user edit replaces the
		            	// topic passed in.
		            	values.put("topic", topicField.getText().toString());
		            	
		            	// First page stores 1, current page stores the "page" argument, and with
		            	// neither checked 50000 is stored.
		            	if (((RadioButton)view.findViewById(R.id.first_page)).isChecked())
		            		values.put("page", 1);
		            	else if (((RadioButton)view.findViewById(R.id.current_page)).isChecked())
		            		values.put("page", getArguments().getInt("page"));
		            	else
		            		values.put("page", 50000);
		            	
		    			getActivity().getContentResolver().insert(BookmarkProvider.CONTENT_URI, values);
		        		dialog.dismiss();
		            }
		        })
		        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }   
		        });

        return builder.create(); 
	}
}
