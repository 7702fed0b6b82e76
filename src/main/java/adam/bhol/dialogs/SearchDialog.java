/*
 * Asks for a search string and opens ForumDisplayer with it for the forum given in the arguments.
 * One positive handler serves both the dialog's button and the Enter key. Pressing the button with
 * a blank query only closes the dialog.
 */
package adam.bhol.dialogs;

import adam.bhol.R;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.util.BholUtil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final EditText search = new EditText(getActivity());
		
		final OnClickListener positive = new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {     
            	
            	if (search.getText().length() != 0) {
	        		Intent intent = new Intent(getActivity(), ForumDisplayer.class);
	        		// "forum" and "sticky" are copied unchanged from this fragment's arguments;
	        		// the query travels both inside the title and on its own as "search".
	        		intent.putExtra("forum", getArguments().getInt("forum"));
	        		intent.putExtra("title", "\u05d7\u05d9\u05e4\u05d5\u05e9: " + search.getText());
	        		intent.putExtra("sticky", getArguments().getBoolean("sticky"));
	        		intent.putExtra("search", search.getText().toString());
	        		startActivity(intent);
            	}
            	
            	// May be called with a null dialog from the key listener
            	if (dialog != null)
            		dialog.dismiss();
            }
        };
        
        final OnClickListener negative = new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	if (dialog != null)
            		dialog.cancel();
            }   
        };
        
        // The EditText built above is the whole content of the dialog.
        Dialog dialog = BholUtil.createCustomDialog(getActivity(), search, R.string.search, R.drawable.ic_menu_search, R.string.search, R.string.cancel_button, positive, negative);
        
        dialog.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				boolean retVal = false;
				
				// Any other key returns false and keeps its normal handling, including typing into
				// the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					// Search once per key press, not on both down and up
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						positive.onClick(null, 0);
					// Enter is consumed on both down and up, so it never reaches the text field.
					retVal = true;
			    }
				
				return retVal;
			}

        });
        
        return dialog;
	}
}
