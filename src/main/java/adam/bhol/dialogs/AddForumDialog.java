/*
 * Lets the user define a forum by name and number, either typed or picked from a predefined list,
 * and saves it. The hosting activity must implement ForumAddedListener. After validation, the
 * forum is written through ForumsDAO and then passed to that listener. The DAO is opened and
 * closed around that one write.
 */
package adam.bhol.dialogs;

import adam.bhol.R;
import adam.bhol.model.Forum;
import adam.bhol.provider.ForumsDAO;
import adam.bhol.util.BholUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class AddForumDialog extends DialogFragment {

	/**
	 * Callback the hosting activity implements to learn about each forum saved by this dialog.
	 */
	public interface ForumAddedListener {
		
		void forumAdded(Forum forum);	
	}
	
	private ForumAddedListener listener;
	private ForumsDAO dao;
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
        try {
        	// Fails at attach time with a clearer message when the activity lacks the callback,
        	// since the positive button relies on it.
        	listener = (ForumAddedListener) activity;
        } catch (ClassCastException e) {
        	
            throw new ClassCastException(activity.toString() 
                    + " must implement ForumAddedListener");
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Created here but opened only inside the positive handler, right before the insert.
		dao = new ForumsDAO(getActivity());
		
        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		
		View addforum = inflater.inflate(R.layout.add_forum, (ViewGroup)
				getActivity().findViewById(R.id.addforum_dialog));
		
        final EditText forum = (EditText)addforum.findViewById(R.id.forum_name);
        final EditText number = (EditText)addforum.findViewById(R.id.forum_number);
        final CheckBox showStickyCB = (CheckBox)addforum.findViewById(R.id.showSticky);
        final CheckBox moderatorCB = (CheckBox)addforum.findViewById(R.id.forumModerator);
		
		final OnClickListener positive = new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {     
            	
    			String name = forum.getText().toString();
    			boolean showSticky = showStickyCB.isChecked();
    			boolean moderator = moderatorCB.isChecked();
    			int num = 0;
    			
    			try {
    				// Empty, non-numeric or out-of-int-range text throws here. Because the number
    				// is checked before the name, only the number message appears when both are
    				// invalid.
    				num = Integer.parseInt(number.getText().toString());
    			} catch (NumberFormatException e) {
    				
    				Toast.makeText(getActivity(), R.string.num_not_empty, Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			if (name.equals("")) {
    				Toast.makeText(getActivity(), R.string.name_not_empty, Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			dao.open();
    			// The id is passed as 0; the other fields come from the form.
    			Forum newforum = new Forum(0L, name, num, showSticky, moderator, "2001/01/01 00:00");
    			dao.addForum(newforum);
    			// The listener receives the same object that was just added, while the DAO is
    			// still open.
    			listener.forumAdded(newforum);
    	        dao.close();
        		dialog.dismiss();
            }
        };
        
        final OnClickListener negative = new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }   
        };
        
        Spinner forums = (Spinner)addforum.findViewById(R.id.forums_names);
        forums.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The first entry is a placeholder, not a forum
				if (position == 0)
					return;
				
				// The two arrays are read in parallel, so entry i of forums_names must match entry
				// i of forums_values. Picking entry 3 copies index 3 of both arrays into the
				// fields, which stay editable.
				forum.setText(getResources().getStringArray(R.array.forums_names)[position]);
				number.setText(getResources().getStringArray(R.array.forums_values)[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });

		return BholUtil.createCustomDialog(getActivity(), addforum, R.string.add_forum, R.drawable.ic_menu_add_forums, R.string.add_forum, R.string.cancel_button, positive, negative);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	    // Only delegates to the superclass.
	    super.onDismiss(dialog);
	}
}
