/*
 * Shows a progress dialog whose ProgressBar is inflated only in onCreate. Until then, each setter
 * stores its value in a pending field; onCreate inflates the spinner or horizontal layout, replays
 * the pending values through the same setters, and from then on every setter acts on the bar
 * directly. In horizontal style, each change that passes through sendProgressUpdate posts one
 * message to a handler, which redraws the "progress/max" and percent texts. onStart and onStop
 * share the started flag, so the parent's onStop runs only after a matching onStart.
 */
package ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import app.audio2.BrandTheme;
import app.recipients.StyleableIds;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog2
{
	// 0: spinner, 1: horizontal
	private int style = 0;
	
	/**
	 * Percent formatter with no fraction digits, so a ratio of 0.456 is shown as "46%".
	 */
	private NumberFormat percentFormat;
	private String progressFormat;
	/**
	 * Created only in onCreate for horizontal style; until then it is null, and sendProgressUpdate
	 * posts nothing.
	 */
	private Handler progressHandler;
	
	/**
	 * This class has lazy initiallization. The Progress bar is only inflated
	 * in onCreate. Because the bar does not yet exist,
	 * we have to save all properties are set until we actually inflate the view.
	 * 
	 * At that point, the pending properties will set in this timeframe.
	 */
	private int pendingMax;
	private int pendingProgress;
	private int pendingSecondaryProgress;
	private CharSequence pendingMessage;
	private boolean pendingIndeterminate;
	private int pendingIncrement;
	private int pendingSecondaryIncrement;
	private Drawable pendingProgressDrawable;
	private Drawable pendingIndeterminateDrawable;
	
	public ProgressDialog(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		// Filled with the current progress and max, for example "3/10".
		progressFormat = "%1d/%2d";
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}

    /**
     * Only posts a message when none is already queued, so a burst of setProgress calls causes a
     * single redraw that reads the latest bar values.
     */
    private void sendProgressUpdate()
    {
        if (style == 1)
        {
            if (progressHandler != null && !progressHandler.hasMessages(0))
            {
                progressHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Setters pass through to the ProgressBar.
     * When the ProgressBar does not exist yet, this class pends
     * the properties (until onCreate). Then when onCreate is called
     * the ProgressBar object is created and the pending properties
     * are set in this timeframe. With that, all future calls to
     * setters operate on the ProgressBar. 
     */    
    
    public void incrementProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementProgressBy(diff);
			sendProgressUpdate();
		}
		else
		{
			// Increments made before onCreate add up, so two calls with 5 each are replayed as one
			// increment of 10.
			pendingIncrement += diff;
		}
	}

    public void incrementSecondaryProgressBy(int diff)
	{
		 if (progressBar != null)
		{
			progressBar.incrementSecondaryProgressBy(diff);
			sendProgressUpdate();
		}
		 else
		{
			pendingSecondaryIncrement += diff;
		}
	}

	public void setIndeterminate(boolean indeterminate)
	{
		if (progressBar != null)
			progressBar.setIndeterminate(indeterminate);
		 else
			pendingIndeterminate = indeterminate;
	}

	public void setIndeterminateDrawable(Drawable d)
	{
		if (progressBar != null)
			progressBar.setIndeterminateDrawable(d);
		else
			pendingIndeterminateDrawable = d;
	}

	public void setMax(int max)
	{
		if (progressBar != null)
		{
			progressBar.setMax(max);
			sendProgressUpdate();
		}
		else
		{
			// The value is held until onCreate, which applies it only if it is greater than zero.
			pendingMax = max;
		}
	}

	public void setProgress(int value)
	{
		if (progressBar != null)
		{
			progressBar.setProgress(value);
			sendProgressUpdate();
		}
		else
		{
			pendingProgress = value;
		}
	}

	public void setProgressDrawable(Drawable d)
	{
		if (progressBar != null)
			progressBar.setProgressDrawable(d);
		else
			pendingProgressDrawable = d;
	}

	public void setSecondaryProgress(int secondaryProgress)
	{
		if (progressBar != null)
		{
			progressBar.setSecondaryProgress(secondaryProgress);
			sendProgressUpdate();
		}
		else
		{
			pendingSecondaryProgress = secondaryProgress;
		}
	}

	/**
	 * Dereferences progressBar without a check, so it may only be called after the bar exists;
	 * onCreate calls it right after inflating the layout.
	 */
	public void applyTint()
	{
		int tintColor;
		
		// Theme value 2 selects the dark primary color and any other value selects the normal
		// primary color; the same color tints both the indeterminate and the determinate
		// drawables.
		if (VnoteManager.getInstance().resolveTheme() == 2)
		{
			tintColor = BrandTheme.getPrimaryDarkColor(getContext());
		} 
		else
		{
			tintColor = BrandTheme.getPrimaryColor(getContext());
		}
		
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(tintColor));
		progressBar.setProgressTintList(ColorStateList.valueOf(tintColor));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view;
		
		// The attribute array is not read here; it is recycled once the layout and tint are in
		// place.
		TypedArray a = getContext().obtainStyledAttributes(
                null, StyleableIds.alertDialogAttrs, R.attr.alertDialogTheme_attr, 0);

		if(style == 1)
		{
	        // The handler reads progress and max from the bar when it runs, so it needs
	        // progressBar and both text views; they are assigned just below, before any message
	        // can be sent.
	        progressHandler = new Handler() 
	        {
	            @Override
	            public void handleMessage(Message msg)
	            {
	            	super.handleMessage(msg);
					
					int progress = progressBar.getProgress();
					int max = progressBar.getMax();
					
					if (progressFormat != null) 
					{
						String format = progressFormat;
						progressNumberView.setText(String.format(format, progress, max));
					}
					else
					{
						progressNumberView.setText("");
					}
					
					if (percentFormat != null)
					{
						// For example, progress 3 with max 4 gives 0.75, which is formatted as
						// "75%" in bold.
						double percent = (double) progress / (double) max;
						SpannableString html = new SpannableString(percentFormat.format(percent));
						html.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, html.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						progressPercentView.setText(html);
					}
					else 
					{
						progressPercentView.setText("");
					}
				
	            }
	        };
			
	        view = inflater.inflate(R.layout.progress_dialog_horizontal, null);
	        
	        progressBar = view.findViewById(R.id.progress);
	        
			progressNumberView = view.findViewById(R.id.progress_number);
	        progressPercentView = view.findViewById(R.id.progress_percent);

	        setDialogView(view);
		}
		else
		{
			view = inflater.inflate(R.layout.progress_dialog, null);
			
			progressBar = view.findViewById(R.id.progress);
			messageView = view.findViewById(R.id.message);
			
			setDialogView(view);
		}
		
		applyTint();
		
		a.recycle();
		
		// Max is replayed before progress so the bar does not clamp progress against its default
		// max. Pending values of zero or less are skipped, and pending increments are added after
		// the absolute values.
		if (pendingMax > 0)
		{
			setMax(pendingMax);
		}
		
		if (pendingProgress > 0)
		{
			setProgress(pendingProgress);
		}
		
		if (pendingSecondaryProgress > 0)
		{
			setSecondaryProgress(pendingSecondaryProgress);
		}
		
		if (pendingIncrement > 0)
		{
			incrementProgressBy(pendingIncrement);
		}
		
		if (pendingSecondaryIncrement > 0)
		{
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
		
		if (pendingProgressDrawable != null)
		{
			setProgressDrawable(pendingProgressDrawable);
		}
		
		if (pendingIndeterminateDrawable != null)
		{
			setIndeterminateDrawable(pendingIndeterminateDrawable);
		}
		
		if (pendingMessage != null)
		{
			setMessage(pendingMessage);
		}
		
		// Indeterminate is always replayed, even when false, unlike the numeric values guarded by
		// greater-than-zero checks above.
		setIndeterminate(pendingIndeterminate);
		
		/*
		 * Initialize state of progress bar.
		 */
		sendProgressUpdate();
		
		// The dialog view and pending state are set up before the parent's onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Dismisses the dialog when its window is detached.
		dismiss();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop()
	{
		// Without this guard, a stop that was not preceded by onStart would still reach the
		// parent's onStop.
		if (started)
		{
			super.onStop();
			started = false;
		}
	}

	@Override
	public void setMessage(CharSequence message)
	{
		// A message set before onCreate is held and replayed there. After onCreate, horizontal
		// style hands it to the parent dialog, and the spinner layout puts it in its own message
		// view.
		if (progressBar != null)
		{
			if (style == 1)
			{
				super.setMessage(message);
			}
			else
			{
				messageView.setText(message);
			}
		} 
		else
		{
			pendingMessage = message;
		}
	}
	
	/*************************************************************************
	 * Member Variables
	 *************************************************************************/
	private boolean started;
	
	/**
	 * Null until onCreate; every setter tests it to choose between acting on the bar and storing a
	 * pending value.
	 */
	private ProgressBar progressBar;
	private TextView messageView;
	
	private TextView progressNumberView;
	private TextView progressPercentView;
}
