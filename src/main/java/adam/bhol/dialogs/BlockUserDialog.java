/*
 * Edits which kinds of content from one user are blocked. The arguments give the user's id, "num",
 * display name and the current state of three flags. Saving passes all three checkbox states to
 * the application's updateUser and, when the messages flag changed, also calls refreshBlocked.
 */
package adam.bhol.dialogs;

import adam.bhol.BHOLApplication;
import adam.bhol.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class BlockUserDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Arguments must contain "id", "num" and "name", plus the booleans "replies", "topics" and
		// "messages"; a missing boolean reads as false.
		final int user_id = getArguments().getInt("id");
		final String num = getArguments().getString("num");
		final String name = getArguments().getString("name");
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(name);
        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("switchColor2", true);
        
		if (lightTheme)
			builder.setInverseBackgroundForced(true);
		
		final View view = inflater.inflate(R.layout.block_dialog, (ViewGroup)
				getActivity().findViewById(R.id.blockuser_dialog));
		
		final CheckBox blockReplies = (CheckBox)view.findViewById(R.id.blockReplies);
		final CheckBox blockTopics = (CheckBox)view.findViewById(R.id.blockTopics);
		final CheckBox blockMessages = (CheckBox)view.findViewById(R.id.blockMessages);
		
		blockReplies.setChecked(getArguments().getBoolean("replies"));
		blockTopics.setChecked(getArguments().getBoolean("topics"));
		blockMessages.setChecked(getArguments().getBoolean("messages"));
		
		builder.setView(view).setCancelable(false)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {     
		            	
		            	// All three flags are written on every save, including ones the user left
		            	// alone.
		            	BHOLApplication.instance.updateUser(user_id, num, blockReplies.isChecked(), blockTopics.isChecked(), blockMessages.isChecked());
		            	
		            	// Compares against the flag the dialog opened with. Turning messages from
		            	// false to true, or back, triggers the refresh, while changing only
		            	// replies or topics does not.
		            	if (blockMessages.isChecked() != getArguments().getBoolean("messages"))
		            		BHOLApplication.instance.refreshBlocked(num);
		            	
		        		dialog.dismiss();
		            }
		        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });

        return builder.create(); 
	}
}
