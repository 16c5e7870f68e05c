/*
 * Shows a feedback form where the user types a message, picks an issue type from a list dialog and
 * sends both to the server through RESTManager. issueSelected is shared state: showDialog sets it,
 * the button listener checks it, and the send thread posts it along with the typed text. The
 * keyboard action, the send button and the issue field all go through one click listener. A send
 * first hides the keyboard and calls showLoading on the UI thread. The network call then runs on a
 * background thread, and every view update goes back through runOnUiThread, ending with
 * hideLoading.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.service.RESTManager;

public class FeedbackActivity extends BaseFragmentActivity {
	private EditText edtText, edtFeedback;
	private ProgressBar loading;
	private LinearLayout layout_btn_feedback;

	/**
	 * -1 means no issue has been chosen yet, and sending is refused until the list dialog stores
	 * the tapped item's 0-based index here.
	 */
	private int issueSelected = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_feedback);
        
        MMApplication.getInstance().setActivityPositionSelected(9);
        
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.feedback_title));
        
        MMApplication.getInstance().sendGoogleAnalyticsTrack("Contacto");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop () {
		super.onStop();
	}
	

	@Override
	public void initComponents() {
		// Any exception while looking up views or loading the font assets is only logged, so the
		// remaining assignments and listener setup after the failing line are skipped.
		try {
			super.initComponents();
			edtText = (EditText)findViewById(R.id.edtText);
			edtFeedback = (EditText)findViewById(R.id.edtFeedback);
			loading = (ProgressBar)findViewById(R.id.loading_spinner);
			layout_btn_feedback = (LinearLayout)findViewById(R.id.layout_btn_feedback);
			
			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
			((TextView)findViewById(R.id.txtFeedbackButton)).setTypeface(typeface);
			((TextView)findViewById(R.id.txtTitle)).setTypeface(typeface);
			edtFeedback.setTypeface(typeface);
			
			typeface = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
			edtText.setTypeface(typeface);
			((TextView)findViewById(R.id.txtBetter)).setTypeface(typeface);
			
			
			// Enviar el comentario al pulsar la acción del teclado en el campo "Texto"
			this.edtText.setImeActionLabel(getString(R.string.feedback_btn), KeyEvent.KEYCODE_ENTER);        
			// The keyboard action reuses the button listener and passes layout_btn_feedback, so
			// the switch takes the send branch. Returning false leaves the event to the default
			// editor handling.
			this.edtText.setOnEditorActionListener(new TextView.OnEditorActionListener() {            
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {	
	            	btnOnClickListener.onClick(layout_btn_feedback);
	            	return false;
	            }        
	        });
			
			
			// A tap on edtFeedback reaches the R.id.edtFeedback case, which opens the issue list
			// instead of sending.
			edtFeedback.setOnClickListener(btnOnClickListener);
	        layout_btn_feedback.setOnClickListener(btnOnClickListener);
			
	        		
		} catch (Exception e) {
			Log.e("MokMok", "Feedback init --> " + e.getMessage());
		}
	}
	
	/**
	 * Each URLSpan is replaced by a URLSpanNoUnderline over the same start and end with the same
	 * URL. The text must already be a Spannable, or the cast throws ClassCastException.
	 */
	private void stripUnderlines(TextView textView) {
		Spannable s = (Spannable)textView.getText();
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	      int start = s.getSpanStart(span);
	      int end = s.getSpanEnd(span);
	      s.removeSpan(span);
	      span = new URLSpanNoUnderline(span.getURL());
	      s.setSpan(span, start, end, 0);
	    }
	    textView.setText(s);
	}

	
	@Override
	public void onBackPressed() {
		// Back calls the base class's closeApp instead of the default finish behaviour.
		closeApp();
	}

	
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
	            case R.id.layout_btn_feedback:
	            	try {
	            		// Both conditions are required. If text is typed but issueSelected is
	            		// still -1, the feedback_blank toast is shown and nothing is sent.
	            		if ((edtText.getText().length() > 0) && (issueSelected >= 0))
	            			execSend(); 
	            		else {
	            			Context context = getApplicationContext();
	            			CharSequence text = getResources().getString(R.string.feedback_blank);
	            			int duration = Toast.LENGTH_SHORT;

	            			Toast toast = Toast.makeText(context, text, duration);
	            			toast.show();
	            		}
	            		
	            	} catch (Exception e) {
	            		// This restores the button and hides the spinner if anything throws after
	            		// showLoading may already have run.
	            		hideLoading();
	            	}
	                break;
	                
	            case R.id.edtFeedback:
	            	showDialog();
	                break;	               
	        }
		}  
	};
	
	
	public void showDialog() {
		
		// Setup the alert builder
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    // Add a list
	    builder.setItems(R.array.feedback_items, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int item) {
		               // The same feedback_items array supplies the list and the label shown here,
		               // so the stored index and the displayed text always match.
		               issueSelected = item;
		               
		               String[] items = getResources().getStringArray(R.array.feedback_items);
		               edtFeedback.setText(items[item]);
	           }
	    });

	    AlertDialog alert = builder.create();
	    alert.show();
	} 

	
	
	private class URLSpanNoUnderline extends URLSpan { 
		public URLSpanNoUnderline(String url) { 
			super(url); 
		}
		
		@Override
		public void updateDrawState(TextPaint ds) { 
			// super sets the normal link drawing first, and only the underline is then turned off.
			super.updateDrawState(ds); 
			ds.setUnderlineText(false);
		}
	}
	
	
	
	private void execSend() {
		// The soft keyboard is hidden before the spinner appears, so the result dialog is not
		// covered by it.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
 		imm.hideSoftInputFromWindow(edtText.getWindowToken(), 0);
 		
 		// Disable the send button and show the loading spinner
	   	showLoading();
	   	
	   	// Send the feedback to the server
	   	sendFeedback();
	}
	
	
	private void sendFeedback() {
        // The REST call runs off the UI thread, so the screen stays responsive, and every view
        // change below is posted back with runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	// The message defaults to the error text, so a negative result such as -1
                	// shows the error dialog even though nothing was thrown.
                	String messageDialog = getString(R.string.feedback_error);
	                
                	Integer result = RESTManager.sendFeedback(edtText.getText().toString(), issueSelected);
	                
	                // A non-negative result counts as sent, and the typed text is cleared. If the
	                // call throws, the error is logged and an error dialog is shown.
	                if (result >= 0) {
	                	messageDialog = getString(R.string.feedback_sent);
	                	runOnUiThread(new Runnable() {
	                	    @Override
	                	    public void run() {      
	                	    	edtText.setText("");
	                	    }
	                	});
	                	
	                	Log.i("MokMok", "Feedback Sent");
	                }
	                
	                // A final copy is needed so the anonymous Runnable can capture the chosen
	                // message.
	                final String messageDialogF = messageDialog;
	                runOnUiThread(new Runnable() {
	              	  @Override
	              	  public void run() {      
	              		  AlertDialog.Builder alt_bld = new AlertDialog.Builder(FeedbackActivity.this);
	              		  alt_bld.setMessage(messageDialogF).setCancelable(true)
	              		  .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	              			  @Override
	              			  public void onClick(DialogInterface dialog, int id) {
	              			  //action for ok
	              				dialog.cancel();
	              				}
	              		  		});
	              		  
	              		  AlertDialog alert = alt_bld.create();
	              		  alert.show();
	              	   }
				    });
	            } catch (Exception e){
	            	Log.e("MokMok", "SendFeedback error: " + e.getMessage());
	            	runOnUiThread(new Runnable() {
	              	  @Override
	              	  public void run() {      
	              		  new AlertDialog.Builder(FeedbackActivity.this)
	              		  .setMessage(getString(R.string.feedback_error)).setCancelable(true)
	              		  .setPositiveButton(getString(R.string.ok), null)
	              		  .create().show();
	              	   }
				    });
			    } finally {	            	
	            	// Execute in UI Thread
	            	runOnUiThread(new Runnable() {
	              	  @Override
	              	  public void run() {      
	              		// This runs from finally, so the spinner is hidden and the button
	              		// re-enabled after success, after a negative result and after an
	              		// exception.
	              		hideLoading();
	              	   }
				    });
			    }
            }
        });
        t.start();
	}
	
	
	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
		layout_btn_feedback.setEnabled(false);
	}
	
	public void hideLoading() {
		loading.setVisibility(View.GONE);
		layout_btn_feedback.setEnabled(true);
	}
}
