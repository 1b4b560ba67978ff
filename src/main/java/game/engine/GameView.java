/*
 * Hosts the game on an OpenGL surface view: the constructor builds the GameLoop, startGame
 * installs the renderer, and key, touch, focus and size callbacks feed the loop or GameManager
 * state. A Handler made on the constructing thread receives numeric messages from elsewhere in the
 * game and turns them into dialogs, progress spinners, profile restores and shutdown steps.
 * GameManager.hasSave is the shared flag that marks a dialog as open. While it or switchingLevel
 * is set, touch is dropped and back does nothing. The loop's ready flag follows window focus and
 * surface lifetime, and its active flag stays false until activateLoop runs.
 */
package game.engine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.input.EventQueue;
import game.mythdefense.GameManager;
import game.mythdefense.Localization;
import game.mythdefense.SaveManager.Progress;
import game.mythdefense.StringDecoder;
import smpxg.mythdefense_free.R;

public class GameView extends GLSurfaceView implements SurfaceHolder.Callback {

	/**
	 * The single loop made in the constructor; startGame queues it to the render thread and the
	 * input callbacks forward events to it.
	 */
	private GameLoop game=null;
	private SurfaceHolder surfaceHolder=null;
	/**
	 * Public so other threads can post to it directly; postEmptyMessage is the null-checked
	 * shortcut, and every message lands in handleGameMessage.
	 */
	public Handler handler=null;
	private boolean multiTouch=true;
	
	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper; since this runs
	 * from the constructor, messages are handled on the thread that built the view, which is also
	 * where the dialogs are created.
	 */
	private void createHandler()
	{
	    handler=new Handler() {

		    @Override public void handleMessage(Message msg) {

			    GameView.this.handleGameMessage(msg);
		    }
	    };
	}
	
	/**
	 * The holder is fetched before GameLoop is built with it, and the handler exists before the
	 * loop. The loop starts inactive; activateLoop turns it on.
	 */
	public GameView(Context p_context)
	{
		super(p_context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		surfaceHolder=this.getHolder();
		game=null;
		createHandler();
		game=new GameLoop(surfaceHolder,GameManager.activity);
		game.active=false;
		MathUtils.init();
		
	}
	
	/**
	 * Reads the hardware id field of Build by reflection through a decoded field name.
	 * Layer.quirkFlag is cleared only when that id equals one model string and the build info
	 * holds either of two markers.
	 */
	public static void applyDeviceQuirks()
	{
		//only call at startup, for device/OS quirks
		Build header=new Build();
		String s_hwid=StringDecoder.decodeString(265);
		String s_bld=Codec.getBuildInfo();
		try
		{
			// If the reflective lookup throws, the catch swallows it and the decoded default set
			// above stays in s_hwid.
			s_hwid=(String)(Build.class.getField(StringDecoder.decodeString(266)).get(header));
		} catch(Exception e) {}
		if(s_hwid.equals("MB200"))
		{
			// lastIndexOf != -1 serves as a contains test, so either marker may sit anywhere in
			// the build string.
			if(s_bld.lastIndexOf("091111")!=-1 || s_bld.lastIndexOf("1.3.18")!=-1)
			{
				Layer.quirkFlag=false;
			}
		}
	}
	
	/**
	 * Reads one byte stored under a fixed prefix plus the session key. Any non-zero return from
	 * readBytes gives 0, so a failed read and a stored 0 look the same. The byte is sign-extended
	 * on return, so a stored 0xFF comes back as -1.
	 */
	public static int readSavedState()
	{
		byte[] ba=new byte[1];
		ba[0]=0;
		int i=Codec.readBytes("_startrep"+Codec.getSessionKey(), ba);
		if(i!=0) return 0;
		return ba[0];
	}
	/**
	 * Writes under the same key that readSavedState reads, so the prefix and session key must stay
	 * in step between the two.
	 */
	public static void saveFlag(byte n)
	{
		byte[] ba=new byte[1];
		ba[0]=n;
		Codec.writeBytes("_startrep"+Codec.getSessionKey(), ba, 0, 1);
	}
	
	/**
	 * Drops the code when there is no handler. The message carries only what, so arg1 is 0 and obj
	 * is null, and none of the arg1 branches in handleGameMessage fire.
	 */
	public void postEmptyMessage(int handle_code)
	{
		if(handler!=null) handler.sendEmptyMessage(handle_code);
	}
	
	/**
	 * Returns the loop made in the constructor; no new loop is built.
	 */
	public GameLoop init()
	{
		return this.game;
	}
	
	public void activateLoop()
	{
		if(game!=null) game.active=true;
	}
	
	public void stopRenderer()
	{
		//tells the renderer to exit now.
		if(this.getRenderThread()==null) return;
		// Does nothing before a renderer is set, when there is no render thread yet.
		this.getRenderThread().requestExit();
	}
	
	public void markFocused()
	{
		// Writes the same ready flag that onWindowFocusChanged and surfaceDestroyed set, so the
		// latest call wins.
		if(game!=null) game.ready=true;
	}
	
	public void startGame()
	{
        // The renderer is stored in GameState.renderer before setRenderer installs it, and the
        // loop is queued only after that.
        GameState.renderer=new GameRenderer();
        this.setRenderer(GameState.renderer);
		this.queueEvent(game);
        
	}
	
	//methods below are event callback handlers
	@Override
	@TargetApi(12)
	public boolean onGenericMotionEvent(MotionEvent ev)
	{
		// Every path returns false, so generic motion events are never consumed here.
		if(game==null) return false;
		if(!GameManager.switchingLevel && !GameManager.hasSave && game!=null 
				&& game.isPaused())
		{
			return false;
		}
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent msg)
	{
		// Menu goes to the loop and is consumed on key down; the options menu itself opens on key
		// up.
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			this.game.onKeyDown(keyCode, msg);
			return true;
		}
		// Returning false leaves volume and call keys to the system.
		if(keyCode==KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode==KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode==KeyEvent.KEYCODE_CALL) return false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			return true;//block until key up.
		}
		// Other keys reach the loop only while it is not paused.
		if(this.game==null) return false;
        if(this.game!=null && game.isPaused()) return false;
		return this.game.onKeyDown(keyCode, msg);
	}
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent msg)
	{
		// The matching key down already went to the loop; here only the activity's options menu
		// opens.
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			GameManager.activity.openOptionsMenu();
			return true;
		}
		if(keyCode==KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode==KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode==KeyEvent.KEYCODE_CALL) return false;			
		if(this.game==null) return false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
		    // While a dialog is open or a level switch runs, back is swallowed with no effect. Otherwise
		    // it resumes a paused game and hides the sound manager, or else passes the key to the
		    // loop.
		    if(!GameManager.hasSave && !GameManager.switchingLevel)
		    {
		    	if(game==null) return true;
		    	if(game.isPaused())
		    	{
		    		// A paused game resumes through GameManager.onResume, and sound restarts only
		    		// if a sound manager exists.
		    		GameManager.onResume();
		    		if(GameManager.soundManager!=null) 
		    			GameManager.soundManager.resumeAll();
		    	}
		    	else
		    	{
		    		this.game.onKeyUp(keyCode, msg);
		    	}
		    }
			return true;
		}
		// Any other key goes to the loop even while paused, unlike onKeyDown, which drops keys
		// during a pause.
		return this.game.onKeyUp(keyCode, msg);
	}
		
	@Override
	public void onSizeChanged(int w,int h,int oldw,int oldh)
	{
		// Width and height are swapped when the surface is taller than wide, so the game always
		// sees landscape sizes: a 480x800 report becomes gw 800, gh 480.
		int gw=w;
		int gh=h;
		super.onSizeChanged(w, h, oldw, oldh);
		if(gh>gw)
		{
			gw=h;
			gh=w;
		}
		// inGame latches on the first size change, so only that call sets the surface and view
		// sizes; later resizes leave GameState unchanged.
		if(!GameManager.inGame)
		{
			GameManager.inGame=true;
			GameState.surfaceWidth=gw;
			GameState.surfaceHeight=gh;
			
            DisplayMetrics m=new DisplayMetrics();
            GameManager.activity.getWindowManager().getDefaultDisplay().getMetrics(m);
            // Stores the display density in dpi in GameManager.densityDpi.
            GameManager.densityDpi=m.densityDpi;
			
            if(GameManager.fixedView)
            {
            	//fixed 480x320 view centered on the surface
            	GameState.viewWidth=480;
            	GameState.viewHeight=320;
            	// The offsets center the fixed view: an 800x480 surface gives viewOffsetX
            	// (800-480)/2 = 160 and viewOffsetY (480-320)/2 = 80. A surface smaller than 480x320
            	// gives negative offsets.
            	GameState.viewOffsetX=(gw-GameState.viewWidth)/2;
            	GameState.viewOffsetY=(gh-GameState.viewHeight)/2;
            }
            else
            {
            	GameState.viewOffsetY=0;
    			GameState.viewOffsetX=0;
            	// Without a fixed view the whole surface is the view, with zero offsets.
            	GameState.viewWidth=GameState.surfaceWidth;
            	GameState.viewHeight=GameState.surfaceHeight;
            }
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if(game==null) return false;
		// Touch reaches the game only when no dialog is open, no level switch runs and the loop is not
		// paused. The sleep delays every such event by touchDelay milliseconds on the UI thread.
		if(!GameManager.switchingLevel && !GameManager.hasSave && game!=null 
				&& !game.isPaused())
		{
			try
			{
				Thread.sleep(GameManager.touchDelay);
			} catch (InterruptedException e1)
			{
				// An interrupted sleep is only logged, and the event is still handled.
				e1.printStackTrace();
			}
			return handleTouch(e);
		}
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(this.game!=null)
	    {
	    	// ready mirrors window focus, so the loop sees a loss of focus on its next check of
	    	// the flag.
	    	if(hasFocus==false)
	    	{
		        //lose focus code:
	    		game.ready=false;
		    }
		    else
		    {
		        //gain focus code:
		    	game.ready=true;
		    }
	    }
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
    {
		if(this.game!=null)
		{
			// ready is cleared before the base class handles the destroyed surface.
			game.ready=false;
		}
		// The render thread learns of it too and stops drawing until a new surface comes.
		super.surfaceDestroyed(holder);
    }
	
	/**
	 * hasSave is set while a dialog from this method is open and cleared by its buttons, so back
	 * and touch input are ignored meanwhile. The checks are separate ifs, not else-ifs, so one
	 * message whose what and arg1 both match runs both branches. Message 125 sets the started flag
	 * and posts 5, which reads it.
	 */
	public void handleGameMessage(Message msg)
	{

        if(msg.what==125)
        {
        	// After game over, started is forced false. Otherwise the loader thread reports
        	// whether the server holds a profile.
        	if(GameManager.gameOver) GameManager.started=false;
        	else
        	{
        		GameManager.started=GameManager.loaderThread.hasServerProfile();
        	}
        	// The server holds a profile for this player: an empty profile is offered the restore.
        	if(GameManager.started && GameManager.menu.isEmpty(GameManager.menu.currentSlot()))
        		postEmptyMessage(5);
        }
        // The restore prompt shows only while started is true, so a 5 that arrives after started
        // was cleared does nothing.
        if(msg.what==5 && GameManager.started)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(GameManager.activity);
            builder.setIcon(R.drawable.icon_small);
            builder.setTitle("Myth Defense");
            builder.setMessage(Localization.getString(352));
            builder.setCancelable(false);
            // The loop is paused while the prompt is open, and hasSave blocks input until a button
            // or message 121 clears it.
            if(GameManager.gameScene!=null)
            	if(GameManager.gameScene.init()!=null)
            	GameManager.gameScene.init().pause(); 
            GameManager.hasSave=true;
            builder.setPositiveButton(Localization.getString(336), new DialogInterface.OnClickListener() {
                
            	public void onClick(DialogInterface dialog, int whichButton)
                {
                	// The yes button queues the download and opens a spinner, which the 121, 122
                	// or 123 message dismisses later. Only 121 also clears hasSave.
                	GameManager.loaderThread.queueProfileDownload();
                	if(GameManager.activity!=null)
                	{
                		GameManager.loadingDialog=ProgressDialog.show(GameManager.activity, "", 
                				Localization.getString(355), false,false);
                	}
            	}
            });
            builder.setNegativeButton(Localization.getString(337), new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog, int whichButton) 
              {
                  // The no button resumes the loop and sends it answer code 5000 with no text.
                  if(GameManager.gameScene!=null)
                  	if(GameManager.gameScene.init()!=null)
                  	GameManager.gameScene.init().resume();
                  if(GameManager.gameScene.init()!=null)
                  	GameManager.gameScene.init().enqueueText(5000, null);
                  GameManager.hasSave=false;
              }
            });
            
            builder.show();
        
        }
        // 123 and 122 both end a download with a notice, differing in the notice id and the flag
        // passed to showNotice.
        if(msg.what==123)
        {
        	if(GameManager.loadingDialog!=null)
        	{
        		GameManager.loadingDialog.dismiss();
        	}
        	Codec.showNotice(356, false);
        }
        if(msg.what==122)
        {
        	if(GameManager.loadingDialog!=null)
        	{
        		GameManager.loadingDialog.dismiss();
        	}
        	Codec.showNotice(353, true);
        }
        if(msg.what==121)
        {
        	//loading complete.
        	if(GameManager.loadingDialog!=null)
        	{
        		GameManager.loadingDialog.dismiss();
        	}
        	if(GameManager.gameScene!=null)
        	{
        		if(GameManager.gameScene.init()!=null)
        		{
        			GameManager.gameScene.init().resume();
        		}
        	}
        	GameManager.hasSave=false;
        	// Both server slots are copied into the local menu slots first. compareSlots then
        	// picks one, that choice becomes the selected slot, and applySlot loads it.
        	GameManager.loaderThread.copyServerSlot0(GameManager.menu.getSlot(0));
        	GameManager.loaderThread.copyServerSlot1(GameManager.menu.getSlot(1));
        	Progress p=GameManager.menu.getProgress();
        	p.selectedSlot=GameManager.menu.compareSlots(GameManager.menu.getSlot(0), 
        			GameManager.menu.getSlot(1));
        	GameManager.menu.applySlot(GameManager.menu.getProgress().selectedSlot);
	        if(GameManager.gameScene.init()!=null)
	        {
	        	// The loop then receives text code 5001.
	        	GameManager.gameScene.init().enqueueText(5001, null);
	        }
        }
        // The arg1 codes are tested independently of what, so any message with arg1 5000 submits
        // the store whatever its what.
        if(msg.arg1==5000)
        {
        	GameManager.submitStore();
        }
        // 2000 shuts down in this order: pause, autosave progress, clear the dialog flag, then
        // exit. The save runs before GameManager.exit.
        if(msg.arg1==2000)
        {
        	GameManager.onPause();
        	GameManager.menu.autoSave();
        	GameManager.hasSave=false;
        	GameManager.exit();
        }
        if(msg.arg1==3000)
        {
        	// 3000 dismisses the spinner and also nulls it, which lets a later 4000 open a new
        	// one.
        	if(GameManager.loadingDialog!=null)
        	{
        		GameManager.loadingDialog.dismiss();
        		GameManager.loadingDialog=null;
        	}
        }
        if(msg.arg1==4000)
        {
        	//the obj field of the message carries the progress text.
        	if(GameManager.loadingDialog==null && GameManager.activity!=null)
        	{
        		if(msg.obj!=null)
        		{
	        		GameManager.loadingDialog=
	        				ProgressDialog.show(GameManager.activity, 
	        						"", (String)msg.obj, false,false);
        		}
        	}
        	
        }
        // 1000 carries a DialogRequest in obj and any other payload is ignored. kind picks the
        // dialog form, and code travels back to the loop through enqueueText.
        if(msg.arg1==1000)
        {
        	if(msg.obj==null || !(msg.obj instanceof DialogRequest))
        	{
        		return;
        	}
        	DialogRequest r=(DialogRequest)(msg.obj);
        	AlertDialog.Builder builder = null;
			if(GameManager.gameScene!=null)
			{
				// The loop is paused for every request except kind 6 with code 10, which shows
				// nothing.
				if(GameManager.gameScene.init()!=null && (r.kind!=6 || r.code!=10)) 
					GameManager.gameScene.init().pause(); 
			}
        	switch(r.kind)
        	{
        	// Kind 0: both buttons resume the loop and send back the same code with null text.
        	case 0:
                builder = new AlertDialog.Builder(GameManager.activity);
                builder.setIcon(R.drawable.icon_small);
                builder.setTitle("Myth Defense");
                builder.setMessage(r.message);
                final int answerId=r.code;
                final int answerValue=r.value;
                builder.setCancelable(false);
                builder.setPositiveButton(Localization.getString(336), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(GameManager.gameScene!=null)
                			if(GameManager.gameScene.init()!=null) GameManager.gameScene.init().resume();
                		if(GameManager.gameScene.init()!=null) 
                			GameManager.gameScene.init().enqueueText(answerId, null);
                		GameManager.hasSave=false;
                	}
                });
                builder.setNegativeButton(Localization.getString(337), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(GameManager.gameScene!=null)
                			if(GameManager.gameScene.init()!=null) GameManager.gameScene.init().resume();
                		if(GameManager.gameScene.init()!=null) 
                			GameManager.gameScene.init().enqueueText(answerId, null);
                		GameManager.hasSave=false;
                	}
                });
                break;
        	// Kind 1 is a notice whose single neutral button resumes the loop and echoes the code
        	// with null text.
        	case 1:
                builder = new AlertDialog.Builder(GameManager.activity);
                builder.setIcon(R.drawable.alert_dialog_icon);
                builder.setTitle("Myth Defense");
                builder.setMessage(r.message);
                builder.setCancelable(false);
                final int dialogId=r.code;
                builder.setNeutralButton(Localization.getString(334), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(GameManager.gameScene!=null)
                			if(GameManager.gameScene.init()!=null) GameManager.gameScene.init().resume();
                		if(GameManager.gameScene.init()!=null) 
                			GameManager.gameScene.init().enqueueText(dialogId, null);
                		GameManager.hasSave=false;
                	}
                });
                break;
        	// Kind 2 asks for free text in an inflated layout prefilled from r.text. The OK button
        	// returns the edited text with the code, and a second button returning null text is
        	// added only when buttonCount is above 1.
        	case 2:
        		final int entryId=r.code;
        		final int val=r.value;
        		builder = new AlertDialog.Builder(GameManager.activity);
        		LayoutInflater factory = LayoutInflater.from(GameManager.activity);
                View textEntryView;
				try
				{
					textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
				} catch (Exception e)
				{
					e.printStackTrace();
					textEntryView = null;
				}
                TextView tv=(TextView)textEntryView.findViewById(R.id.profilename_view);
                final EditText et=(EditText)textEntryView.findViewById(R.id.profilename_edit);
                et.addTextChangedListener(new TextWatcher() {
                  public void afterTextChanged(Editable s) 
                  {
                	//at most 12 characters, no '^'
                	String str=s.toString();
                	// Editing s inside afterTextChanged re-enters this watcher, and each change
                	// shortens the text, so the passes stop once it holds 12 characters or fewer
                	// with no caret. A 15-character paste keeps its first 12.
                	if(str.length()>12) 
                	{
                		s.replace(12, s.toString().length(), "");
                	}
                	for(int i=0;i<s.toString().length();i++)
                	{
                		if(s.charAt(i)=='^') s.replace(i, i+1, "");
                	}
                  }
                  public void beforeTextChanged(CharSequence s,int start, int count,int after)
                  {}
                  public void onTextChanged(CharSequence s, int start,int before, int count) 
                  {}
                });
    		    tv.setText(r.message);
                et.setText(r.text);
                
                builder.setView(textEntryView);
                builder.setIcon(R.drawable.icon_small);
                builder.setTitle("Myth Defense");
                builder.setCancelable(false);
                builder.setPositiveButton(Localization.getString(334), new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int whichButton) 
                   {
                    	if(GameManager.gameScene!=null)
                			if(GameManager.gameScene.init()!=null) GameManager.gameScene.init().resume(); 
                    	if(GameManager.gameScene.init()!=null)
                    		GameManager.gameScene.init().enqueueText(entryId, et.getText().toString());
                    	GameManager.hasSave=false;
                   }
                });
                if(r.buttonCount>1)
                {
	                builder.setNegativeButton(Localization.getString(335), 
	                		new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {
		                	if(GameManager.gameScene!=null)
		        				if(GameManager.gameScene.init()!=null) 
		        					GameManager.gameScene.init().resume(); 
		                	if(GameManager.gameScene.init()!=null)
		                		GameManager.gameScene.init().enqueueText(
		                				entryId, null);
		                	GameManager.hasSave=false;
		                }
		            });
                }
                break;
        	// Kind 3 asks for a player name. Its OK button queues the name on the loader thread
        	// and sends nothing back through enqueueText.
        	case 3:
        		builder = new AlertDialog.Builder(GameManager.activity);
        		LayoutInflater nameFactory = LayoutInflater.from(GameManager.activity);
                View nameEntryView;
				try
				{
					nameEntryView = nameFactory.inflate(
					    R.layout.alert_dialog_text_entry, null);
				} catch (Exception e)
				{
					e.printStackTrace();
					nameEntryView = null;
				}
                TextView nameView=(TextView)nameEntryView.findViewById(
                R.id.profilename_view);
                final EditText nameEdit=(EditText)nameEntryView.findViewById(
                		R.id.profilename_edit);
                nameEdit.addTextChangedListener(new TextWatcher() {
	                  public void afterTextChanged(Editable s) 
	                  {
	                	//at most 16 characters, upper-case letters and digits 1-9 only
	                	if(s.toString().length()>16)
	                	{
	                		s.delete(16, s.toString().length());
	                	}
	                	for(int i=0;i<s.toString().length();i++)
	                	{
	                		char ch=s.charAt(i);
	                		// Lower-case letters are upper-cased in place, and anything outside
	                		// A-Z and 1-9 is removed, including 0. Typing ab0c! leaves ABC.
	                		if(ch>='a' && ch<='z')
	                		{
	                			s.replace(i, i+1, ""+Character.toUpperCase(ch));
	                		}
	                		else if((ch<'A' || ch>'Z') && (ch<'1' || ch>'9'))
	                		{
	                			s.replace(i, i+1, "");
	                		}
	                	}
	                  }
	                  public void beforeTextChanged(CharSequence s,int start, int count,int after)
	                  {}
	                  public void onTextChanged(CharSequence s, int start,int before, int count) 
	                  {}
	                });
    		    nameView.setText(r.message);
                nameEdit.setText(r.text);
                
                builder.setView(nameEntryView);
                builder.setIcon(R.drawable.alert_dialog_icon);
                builder.setTitle("Myth Defense");
                builder.setCancelable(false);
                builder.setPositiveButton(Localization.getString(334), new DialogInterface.OnClickListener() 
                {
                   public void onClick(DialogInterface dialog, int whichButton) 
                   {
                    	if(GameManager.gameScene!=null)
                			if(GameManager.gameScene.init()!=null) GameManager.gameScene.init().resume(); 
                    	GameManager.hasSave=false;
                    	// The name is rebuilt by the same rules as the watcher and then cut to 16
                    	// characters, so the queued name follows those rules whatever the field
                    	// holds.
                    	String typed=nameEdit.getText().toString();
                    	String playerName="";
                    	for(int i=0;i<typed.length();i++)
                    	{
                    		char c=typed.charAt(i);
	                        if(c>='a' && c<='z')
	                        {
	                            playerName+=Character.toUpperCase(c);
	                        }
	                        else if((c>='A' && c<='Z') || (c>='1' && c<='9'))
	                        {
	                            playerName+=c;
	                        }
                        }
                    	if(playerName.length()>16) playerName=playerName.substring(0,16);
                    	GameManager.loaderThread.queueName(playerName);
                        }
                });
                break;
        	// Kind 4 is an exit prompt. With code 0, the autosave, renderer stop and loader wait
        	// happen at once while the dialog is built, and its single button finishes the
        	// activity. Any other code offers finish or stay.
        	case 4:
        		builder = new AlertDialog.Builder(GameManager.activity);
        		builder.setTitle("Myth Defense");
                builder.setMessage(r.message);
                builder.setCancelable(false);
                if(r.code==0)
                {
                	GameManager.menu.autoSave();
                	if(GameManager.gameScene!=null)
                	{
                		GameManager.gameScene.stopRenderer();
                	}
                	GameManager.waitForLoader();
                	builder.setNeutralButton(Localization.getString(334), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	if(GameManager.activity!=null) GameManager.activity.finish();
                        	GameManager.hasSave=false;
                        }
                    });
                }
                else
                {
	                builder.setPositiveButton(Localization.getString(338), new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	// Finishing saves first, stops the renderer and waits for the loader
	                    	// before finish, the same order the code 0 path uses.
	                    	GameManager.menu.autoSave();
	                    	if(GameManager.gameScene!=null)
	                    	{
	                    		GameManager.gameScene.stopRenderer();
	                    	}
	                    	GameManager.waitForLoader();
	                    	if(GameManager.activity!=null) GameManager.activity.finish();
	                    	GameManager.hasSave=false;
	                    }
	                });
	                builder.setNegativeButton(Localization.getString(339), new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	// Staying resumes the loop and sets scale and connected on the loader
	                    	// thread before clearing the dialog flag.
	                    	if(GameManager.gameScene!=null)
	                    		if(GameManager.gameScene.init()!=null) 
	                    			GameManager.gameScene.init().resume(); 
	                    	GameManager.loaderThread.scale=31.0f;
	                    	GameManager.loaderThread.connected=true;
	                    	GameManager.hasSave=false;
	                    }
	                });
                }
                break;
        	case 6:
        		//code 10 shows no dialog at all
        		if(r.code==10)
    			{
        			GameManager.hasSave=false;
        			msg.obj=null;
        			return;
        		}
        		builder = new AlertDialog.Builder(GameManager.activity);
        		builder.setIcon(R.drawable.alert_dialog_icon);
                builder.setTitle("Myth Defense");
                builder.setCancelable(false);
                final String url=r.message;
                // Codes 0 and 2 force an exit. The tutorial flag is cleared when an initializer
                // exists, then progress is saved, the renderer stopped and the loader awaited, all
                // before the dialog shows.
                if(r.code==0 || r.code==2)
                {
	                if(r.code==0)
	                {
	                	builder.setMessage(Localization.getString(326));
	                }
	                else
	                {
	                	builder.setMessage(Localization.getString(331));
	                }
                	if(GameManager.initializer!=null)
	                {
	                	Progress p1=GameManager.menu.getProgress();
	                	p1.tutorialDone=false;
	                }
	                GameManager.menu.autoSave();
	                if(GameManager.gameScene!=null)
	                {
	                	GameManager.gameScene.stopRenderer();
	                }
	                GameManager.waitForLoader();
	                builder.setNeutralButton(Localization.getString(327), new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	GameManager.hasSave=false;
	                    	try
	                    	{
	                    		// The page address is a decoded prefix plus r.message. Any failure
	                    		// to open it is swallowed, so the activity still finishes.
	                    		String url2=StringDecoder.decodeString(11)+url;
	                        	Intent dintent = new Intent(Intent.ACTION_VIEW);
	                        	dintent.setData(Uri.parse(url2));
	                        	GameManager.activity.startActivity(dintent);
	                    	} catch(Exception e) 
	                    	{
	                    	}
	                    	if(GameManager.activity!=null) GameManager.activity.finish();
	                    }
	                });
                }
                // Codes 1 and 3 give a choice. The positive button runs the same tutorial reset,
                // save, stop and wait steps as codes 0 and 2, but opens no page. The negative one
                // resumes the loop and adjusts the resource manager by -4.5.
                if(r.code==1 || r.code==3)
                {
                	if(r.code==1)
                	{
                		builder.setMessage(Localization.getString(328));
                	}
                	else
                	{
                		builder.setMessage(Localization.getString(332));
                	}
                	builder.setPositiveButton(Localization.getString(329), new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	if(GameManager.initializer!=null)
			                {
			                	Progress p1=GameManager.menu.getProgress();
			                	p1.tutorialDone=false;
			                }
			                GameManager.menu.autoSave();
		                	if(GameManager.gameScene!=null)
		                	{
		                		GameManager.gameScene.stopRenderer();
		                	}
		                	GameManager.waitForLoader();
		                	if(GameManager.activity!=null) GameManager.activity.finish();

		                	GameManager.hasSave=false;
		                }
		            });
		            builder.setNegativeButton(Localization.getString(330), new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                	if(GameManager.gameScene!=null)
		                		if(GameManager.gameScene.init()!=null) 
		                			GameManager.gameScene.init().resume(); 
		                	if(GameManager.resourceManager!=null) GameManager.resourceManager.adjust(-4.5f);
		                	GameManager.hasSave=false;
		                }
		            });
                	
                }
            	break;
        	}
        	// hasSave is set only when a builder exists, and each dialog's buttons clear it again.
        	if(builder!=null)
        	{
            	GameManager.hasSave=true;
        		builder.show();
        	}
        	// Drops the message's reference to the request once it has been handled.
        	msg.obj=null;
        }
	}
		
	/**
	 * Only a one-pointer down, move or up is forwarded, as the raw event, to EventQueue, and
	 * returns true. The mapped code only decides whether to forward. Two pointers, or any other
	 * count or action, return false.
	 */
	private boolean handleTouch(MotionEvent ev)
	{
	    int pcount=ev.getPointerCount();
	    // The coordinates and id come from the pointer that caused the action, not always pointer
	    // 0.
	    int pix=ev.getActionIndex();
	    int pid=ev.getPointerId(pix);
	    float mx=ev.getX(pix);
	    float my=ev.getY(pix);
	    int m=0;
	    switch(pcount)
	    {
	    case 1:
	        //1 = down, 2 = up, 3 = move
	        switch(ev.getActionMasked())
	        {
	        case MotionEvent.ACTION_DOWN:
	            m=1;
	            break;
	        case MotionEvent.ACTION_MOVE:
	            m=3;
	            break;
	        case MotionEvent.ACTION_UP:
	            m=2;
	            break;
	        }
	        if(m!=0)
	        {
	        	EventQueue.instance.onTouchEvent(ev);
	            return true;
	        }
	        break;
	    case 2:
	    	if(multiTouch)
	    	{
	        	int act=ev.getActionMasked();
	        	int pid0=ev.getPointerId(0);
	        	float x0=ev.getX(0);
	        	float y0=ev.getY(0);
	        	int pid1=ev.getPointerId(1);
	        	float x1=ev.getX(1);
	        	float y1=ev.getY(1);
	    	}
	        return false;
	    }
	    return false;
	}
    
	/**
	 * Payload in obj of an arg1 1000 message. kind selects the dialog form (0 yes/no, 1 notice, 2
	 * text entry, 3 name entry, 4 exit prompt, 6 code-selected exit notice). message is the shown
	 * text, or for kind 6 the tail of the page address. text prefills entry fields, and
	 * buttonCount above 1 adds a cancel button to kind 2.
	 */
	public static class DialogRequest
	{
		public String message="";
		public String text="";
		public int code=0;
		public int value=0;
		public int buttonCount=0;
		public int kind=0;
	}
	
}
