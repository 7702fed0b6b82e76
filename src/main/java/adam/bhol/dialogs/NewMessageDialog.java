/*
 * Asks for recipients and opens PostMessageActivity to write a new message to them. The recipients
 * are read from the inflated layout only when the positive button is pressed, and passed as the
 * "author" extra with an empty "title". Cancelling just closes the dialog.
 */
package adam.bhol.dialogs;

import adam.bhol.PostMessageActivity;
import adam.bhol.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class NewMessageDialog extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        
        // With the "switchColor2" preference unset this defaults to true, giving the inverted
        // background.
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("switchColor2", true);
        
		if (lightTheme)
			builder.setInverseBackgroundForced(true);
		
		final View view = inflater.inflate(R.layout.forward, (ViewGroup)
				getActivity().findViewById(R.id.forward_dialog));
        
		builder.setView(view).setCancelable(false)
				.setPositiveButton(R.string.write_message, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	
						Intent intent = new Intent(getActivity(), PostMessageActivity.class);
						intent.putExtra("title", "");
						// The recipients text is passed exactly as typed, including an empty
						// string when the field is blank.
						intent.putExtra("author", ((EditText)view.findViewById(R.id.recipients)).getText().toString());
						startActivity(intent);
						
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
