/*
 * Preference dialog showing a single-choice list built from paired title and description string
 * arrays. A caller sets the checked row with setSelectedIndex and registers a listener. On OK, the
 * checked position is read back from the dialog's list and stored before the listener runs. Cancel
 * forwards the click and leaves the index as it was.
 */
package com.lanrerex.app.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import app.ui.choice.ChoiceItem;
import app.ui.choice.ChoiceListAdapter;

import com.albebex.vvm.R;

import java.util.Vector;

public class CM_NotificationDialogPreference extends DialogPreference
{
	private int selectedIndex;
	private DialogInterface.OnClickListener clickListener;

	public CM_NotificationDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}

	public void setOnDialogClickListener(DialogInterface.OnClickListener listener)
	{
		clickListener = listener;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		Context context = getContext();
		Vector<ChoiceItem> list = new Vector<ChoiceItem>();

		String[] titles = context.getResources().getStringArray(R.array.notification_preference_titles);
		String[] descriptions = context.getResources().getStringArray(R.array.notification_preference_descriptions);

		// Each title is paired with the description at the same index, so the descriptions array
		// must be at least as long as the titles array or this loop throws.
		for (int i = 0; i < titles.length; i++)
			list.add(new ChoiceItem(titles[i], descriptions[i]));

		// With a null item listener, tapping a row only checks it, and nothing is stored until OK
		// is pressed.
		builder.setSingleChoiceItems(new ChoiceListAdapter(context, list), selectedIndex, null);

		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The checked position is saved only when a listener is set; without one, OK
				// leaves selectedIndex unchanged.
				if (clickListener != null)
				{
					ListView lw = ((AlertDialog) dialog).getListView();
					int newSelectedIndex = lw.getCheckedItemPosition();
					setSelectedIndex(newSelectedIndex);
					clickListener.onClick(dialog, which);
				}
			}
		});

		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (clickListener != null)
				{
					clickListener.onClick(dialog, which);
				}
			}

		});
	}
}
