/*
 * Shows the game's Android dialogs (choice dialogs with up to three buttons, text entry, name
 * entry and a loading spinner) and hands back the answer. prepareDialog fills the shared static
 * fields, then runOnUiAndWait takes one of two paths. Either it posts a message to handler, whose
 * dispatchMessage builds the dialog on that handler's thread while the caller spins on waiting
 * until a button click clears it and sets result. Or it builds the dialog at once, and the click
 * reaches the game later as an EventQueue event through notifyDismiss.
 */
package app.input;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import game.mythdefense.GameManager;
import game.mythdefense.Localization;
import smpxg.mythdefense_free.R;

public class DialogHelper {
	// dialog types handled by showDialog / dispatchMessage
	private static final int MSG_BUILD_TEXTENTRY_DIALOG = 0;
	private static final int MSG_BUILD_DIALOG = 1;
	private static final int MSG_BUILD_TEXTINPUT_DIALOG = 3;
	/**
	 * The loading-dialog messages are handled only in dispatchMessage, so they work only when
	 * posted to handler.
	 */
	private static final int MSG_SHOW_LOADING_DIALOG = 4;
	private static final int MSG_DISMISS_LOADING_DIALOG = 5;

	// button results
	private static final int DLGRESULT_OPTION_1 = 0;
	/**
	 * The positive, neutral and negative buttons store these in result; it is -1 before the first
	 * click.
	 */
	private static final int DLGRESULT_OPTION_2 = 1;
	private static final int DLGRESULT_OPTION_CANCEL = 2;

	// sources passed to notifyDismiss
	private static final int DISMISS_TEXT_INPUT_DIALOG = 1;
	private static final int DISMISS_CHOICE_DIALOG = 2;

	private static final int DISMISS_MODE_EXIT = 1;

	/**
	 * result and waiting are set by button callbacks and read by the caller of runOnUiAndWait,
	 * which spins on another thread: volatile, so it sees the answer.
	 */
	private static volatile int result = -1;
	private static volatile boolean waiting;
	private static int dismissMode;

	/**
	 * Exit mode on a choice dialog calls GameManager.exit and posts no event. Any other mode is
	 * reset to 0. argText is the text typed into a choice dialog (null when it has no entry field);
	 * it reaches the game with the text-input event, as GameView's dialogs send theirs.
	 */
	private static void notifyDismiss( int argWhat, String argText ) {
		switch ( argWhat ) {
			case DISMISS_CHOICE_DIALOG:
				if ( dismissMode == DISMISS_MODE_EXIT ) {
					GameManager.exit();
					return;
				}
				dismissMode = 0;
				break;

			default:
				break;
		}
		if ( EventQueue.instance != null )
			EventQueue.instance.pushText( argText, 0 );
	}

	/**
	 * Inputs for the next dialog, written by prepareDialog and read when the dialog is built,
	 * which in blocking mode happens later on the handler's thread.
	 */
	private static String title = "", message = "", defaultText = "";
	private static String buttonLabels[] = new String[3];

	/**
	 * Blocking: returns the clicked button's code 0, 1 or 2. Non-blocking: shows the dialog on the
	 * calling thread and returns at once with whatever result already holds; the answer comes
	 * later as an event.
	 */
	private static int runOnUiAndWait( int action, boolean isBlocking ) {
		waiting = true;
		if ( isBlocking ) {
			handler.sendEmptyMessage( action );
			while ( waiting )
				Thread.yield();
		} else {
			showDialog( action, isBlocking );
		}

		return result;
	}

	private static Handler handler;

	/**
	 * Must run on a thread with a Looper, normally the UI thread, since new Handler() binds to it
	 * and blocking dialogs are built there.
	 */
	public static void reset() {
		createHandler();
		buttonLabels = new String[3];
	}

	/**
	 * For example, labels "OK", "" and "Cancel" in blocking mode show two buttons and return 0 or
	 * 2.
	 */
	public static int showChoiceDialog( String argTitle, String argMessage, String argButton1,
			String argButton2, String argButton3, boolean argIsBlocking ) {
		dismissMode = 0;
		return prepareDialog( argTitle, argMessage, argButton1, argButton2, argButton3, argIsBlocking );
	}

	/**
	 * Type 0 adds an entry field preset to defaultText with message as its label; any other type
	 * shows message as plain text. isBlocking decides whether clicks also go to notifyDismiss.
	 */
	public static void showDialog( int type, final boolean isBlocking ) {
		AlertDialog.Builder b;
		EditText input = null;
		switch ( type ) {
			case MSG_BUILD_TEXTENTRY_DIALOG:
				b = new AlertDialog.Builder( GameContext.context );
				// various elements
				LayoutInflater factory = LayoutInflater.from( GameContext.context );
				View view = null;

				try {
					view = factory.inflate( R.layout.alert_dialog_text_entry, null );
				} catch ( Exception e ) {
					e.printStackTrace();
				}

				// elements
				final TextView label = (TextView) view.findViewById( R.id.profilename_view );
				input = (EditText) view.findViewById( R.id.profilename_edit );
				input.addTextChangedListener( new TextWatcher() {
					@Override
					public void onTextChanged( CharSequence s, int start, int before, int count ) {
					}

					@Override
					public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
					}

					// Cuts the text to 32 characters and deletes each '^'; each replace on s runs
					// this watcher again, so "a^^b" ends as "ab".
					@Override
					public void afterTextChanged( Editable s ) {
						if ( s.toString().length() > 32 ) {
							s.replace( 32, s.toString().length(), "" );
						}

						for ( int i = 0; i < s.toString().length(); i++ ) {
							char c = s.charAt( i );
							switch ( c ) {
								case '^':
									s.replace( i, i + 1, "" );
									break;
							}
						}

					}
				} );

				label.setText( message );
				input.setText( defaultText );

				b.setView( view );
				break;

			default:
				b = new AlertDialog.Builder( GameContext.context );
				b.setMessage( message );
				break;
		}

		b.setIcon( R.drawable.icon_small );
		b.setTitle( title );
		// Back presses and outside taps do not close it, so only a button click clears waiting.
		b.setCancelable( false );

		final EditText inputField = input;
		b.setPositiveButton( buttonLabels[0], new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, final int whichButton ) {
				String text = null;
				if ( inputField != null )
					text = inputField.getText().toString();
				result = DLGRESULT_OPTION_1;
				waiting = false;
				// Typed text is handed on in blocking mode too, as the caller gets only result.
				if ( !isBlocking || text != null )
					notifyDismiss( DISMISS_CHOICE_DIALOG, text );
			}
		} );

		// Labels 2 and 3 must be non-null; an empty one leaves that button out.
		if ( buttonLabels[1].length() != 0 ) {
			b.setNeutralButton( buttonLabels[1], new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, final int whichButton ) {
					result = DLGRESULT_OPTION_2;
					waiting = false;
					if ( !isBlocking )
						notifyDismiss( DISMISS_CHOICE_DIALOG, null );
				}
			} );
		}

		if ( buttonLabels[2].length() != 0 ) {
			b.setNegativeButton( buttonLabels[2], new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, final int whichButton ) {
					result = DLGRESULT_OPTION_CANCEL;
					waiting = false;
					if ( !isBlocking )
						notifyDismiss( DISMISS_CHOICE_DIALOG, null );
				}
			} );
		}

		b.show();

	}

	private static int prepareDialog( String t, String m, String button1, String button2,
			String button3, boolean isBlocking ) {
		title = t;
		message = m;
		buttonLabels[0] = button1;
		buttonLabels[1] = button2;
		buttonLabels[2] = button3;

		return runOnUiAndWait( MSG_BUILD_DIALOG, isBlocking );
	}

	private static void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage( Message msg ) {
				// Qualified: inside the Handler the bare name is Handler.dispatchMessage, which
				// calls handleMessage again without end.
				DialogHelper.dispatchMessage( msg );
			}
		};
	}

	/**
	 * Runs on the handler's thread. The spinner lives in GameManager.loadingDialog so the dismiss
	 * message can find it; dismissing with none open does nothing. The name dialog gets message as
	 * its label and title as the field's starting text.
	 */
	private static void dispatchMessage( Message msg ) {
		switch ( msg.what ) {
			case MSG_SHOW_LOADING_DIALOG:
				GameManager.loadingDialog = ProgressDialog.show( GameContext.context, "", message, true, false );
				break;

			case MSG_DISMISS_LOADING_DIALOG:
				if ( GameManager.loadingDialog != null ) {
					GameManager.loadingDialog.dismiss();
					GameManager.loadingDialog = null;
				}
				break;

			case MSG_BUILD_TEXTINPUT_DIALOG:
				showTextInputDialog( message, title, true );
				break;

			default:
				showDialog( msg.what, true );
				break;
		}
	}

	/**
	 * GameManager.hasSave is true from show until the confirm click sets it false.
	 */
	private static void showTextInputDialog( String dialogText, String title, final boolean isBlocking ) {
		AlertDialog.Builder b;
		b = new AlertDialog.Builder( GameContext.context );
		// various elements
		LayoutInflater factory = LayoutInflater.from( GameContext.context );
		View view = null;

		try {
			view = factory.inflate( R.layout.alert_dialog_text_entry, null );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// elements
		final TextView label = (TextView) view.findViewById( R.id.profilename_view );
		final EditText input = (EditText) view.findViewById( R.id.profilename_edit );
		// Accepts an edit only while the text is under 16 characters or when it replaces the range
		// 0..16. Lower case is upper-cased, A-Z and 1-9 are kept and all else is dropped: typing
		// "ab0c!" adds "ABC".
		input.setFilters( new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter( CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend ) {

				String result = "";
				boolean valid = ( dstart == 0 && dend == 16 );
				valid |= dest.toString().length() < 16;

				if ( valid ) {
					for ( int i = 0; i < source.length(); i++ ) {
						char c = source.charAt( i );
						if ( c >= 'a' && c <= 'z' ) {
							result = result + Character.toUpperCase( c );
						} else if ( ( c >= 'A' && c <= 'Z' ) || ( c >= '1' && c <= '9' ) ) {
							result += c;
						}
					}

					return result;
				}
				return "";
			}
		} } );

		label.setText( dialogText );
		input.setText( title );
		b.setView( view );

		b.setIcon( R.drawable.alert_dialog_icon );
		b.setTitle( "Myth Defense" );
		b.setCancelable( false );

		b.setPositiveButton( Localization.getString( 334 ), new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, final int whichButton ) {
				GameManager.hasSave = false;

				// The name goes to the game as typed text (event 13, read by takeText), in blocking
				// mode too, as the caller gets no text; it is queued before the caller goes on.
				if ( EventQueue.instance != null )
					EventQueue.instance.pushTyped( input.getText().toString() );

				waiting = false;

				if ( !isBlocking )
					notifyDismiss( DISMISS_TEXT_INPUT_DIALOG, null );
			}
		} );

		GameManager.hasSave = true;
		// waiting is raised here as well, so a blocking caller keeps spinning until the confirm
		// click.
		waiting = true;
		b.show();
	}
}
