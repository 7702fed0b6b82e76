/*
 * Lets the user pick a page between 1 and numPages, from a spinner or by typing its number, and
 * jumps the hosting activity there. The spinner and the text field mirror each other: typing moves
 * the spinner, and each spinner selection rewrites the text and records the page. The positive
 * button hands that page to the activity, which must implement PageDisplayer, and marks the dialog
 * as not cancelled.
 */
package adam.bhol.dialogs;

import adam.bhol.R;
import adam.bhol.paging.PageDisplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class GoToPageDialog extends DialogFragment {

	/**
	 * One-based page last chosen in the spinner; 0 until the spinner reports its first selection.
	 */
	protected int page;
	protected int numPages;
	/**
	 * Set only by the positive button, so isCancelled() stays true after the cancel button or any
	 * other dismissal.
	 */
	private boolean notCancelled;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		numPages = getArguments().getInt("numPages");
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("switchColor2", true);
        
		if (lightTheme)
			builder.setInverseBackgroundForced(true);
		
		// Shows the page numbers 1..numPages
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {

			@Override
			public int getCount() {
				// The adapter holds no items; its size and labels come from numPages, so position
				// p shows p + 1.
				return numPages;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				TextView item;
				
				if (convertView != null)
					item = (TextView)convertView;
				else
					item = new TextView(getActivity());
				item.setText("" + (position + 1));
				return item;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				
				TextView item;
				
				if (convertView != null)
					item = (TextView)convertView;
				else
					item = new TextView(getActivity());
				item.setText("" + (position + 1));
				return item;
			}
		};
		
		final View view = inflater.inflate(R.layout.gotopage_dialog, (ViewGroup)
				getActivity().findViewById(R.id.goto_dialog));
		final Spinner spinner = (Spinner)view.findViewById(R.id.pageSpinner);
		spinner.setAdapter(spinnerArrayAdapter);
		// Pages are one-based while spinner positions start at 0, so page 5 selects position 4.
		spinner.setSelection(getArguments().getInt("page") - 1);
		
		final EditText text = (EditText)view.findViewById(R.id.pageText);
		text.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				try {
					
					// Typing "4" selects position 3. Empty or non-numeric text throws, the
					// exception is ignored, and the spinner stays as it is, as it does for a
					// number outside 1..numPages.
					int position = Integer.parseInt(text.getText().toString()) - 1;
					
					// Only a different, in-range position is applied; with 10 pages, typing 12
					// gives position 11 and is ignored.
					if (spinner.getSelectedItemPosition() != position && position >= 0 && position < numPages)
						spinner.setSelection(position);
					
				} catch (RuntimeException e) {}
				
				// Returning false leaves the key for the EditText to handle normally.
				return false;
			}
		});
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				text.setText("" + (position + 1));
				page = position + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		builder.setView(view).setCancelable(false)
				.setPositiveButton(R.string.gotopage, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {     
		            	
		            	// Set before dismissing, so anything that checks isCancelled() during the
		            	// dismissal already reads false.
		            	notCancelled = true;
		        		dialog.dismiss();
		        		((PageDisplayer)getActivity()).setPage(page);
		        		((PageDisplayer)getActivity()).refresh();
		            }
		        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        });

        return builder.create(); 
	}
	
	public boolean isCancelled() {
		
		return !notCancelled;
	}
}
