package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.supersync.SuperSyncDebugInfo;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.shop.FontShop;

public class SyncInspector extends InspectDialog implements Listener
{
	static SyncInspector instance = null;
	
	SuperSyncDebugInfo debugInfo = new SuperSyncDebugInfo();

	static final String lf = "\n";
	
	final int kMaxListItems = 1500;
	
	/**
	 * Static, so the font task can hand its text back to toString; every instance shares this
	 * field.
	 */
	static String temp = "";
	
	/**
	 * GUI inspector takes a query of the visual GUI environment,
	 *  using summaries of the SWT and font state rather than
	 *  straight dumps of objects
	 */
	class guiInspector
	{
		@Override
		public String toString()
		{
			// check for the SWT environment
			String out = "SuperSync GUI\n";
			
			// directly query SWT for the platform and jni library version
			out += "SWT:" + SWT.getPlatform() + SWT.getVersion() + lf;
			
			// query fonts
			out += "Fonts: " + FontShop.getInstance().fontDebug;
			
			// toString reads temp right after this call, so the task must have finished by the
			// time block returns.
			SWTAsync.block(new SWTAsync("font")
			{@Override
			public void task()
			{
				temp = "LineHeight:" + AboutDialog.lineHeight + lf;
				Font f = FontShop.tableFont();
				temp += " table Font=" + f.getFontData()[0].getName() + lf; 
				try {
					// A throwaway shell and text field give the table font real metrics to
					// measure; any failure is printed and added to the output instead of aborting
					// the dump.
					Shell shell = new Shell( Display.getDefault() );
					Text text = new Text(shell, SWT.NONE);
					text.setFont(f);
					GC gc = new GC(text);

				    FontMetrics fm = gc.getFontMetrics();
				    int h = fm.getHeight();
				    int cw = fm.getAverageCharWidth();
				    int numDigits = 8;
				    int w = text.computeSize(cw*numDigits, SWT.DEFAULT).x;
				    gc.dispose();
				    
				    temp += "FM: " + fm + " height = " + fm.getHeight();

				    shell.dispose();
				} 
				
				catch ( Throwable th){
					th.printStackTrace();
					temp += th;
				}
			}});
			
			out += lf + temp;
					
			return out;
		}
	}
	
	/**
	 * An open inspector is brought to the front, while a disposed one is dropped and a new one is
	 * created.
	 */
	public static void show()
	{
		if ( instance != null ) 
		{ 
			if ( !instance.shell.isDisposed() )
			{ 	instance.shell.setActive(); } 
			else { instance = null; } // the instance can be summarily closed
		}
		if ( instance == null ) 
		{ 
			instance = new SyncInspector( "Debug Inspector" ); 
			// The close listener clears the static instance so the next show creates a fresh
			// window.
			instance.addListener(SWT.Close, instance );
		}
	}
	
	/**
	 * Use the SWT thread to show and execute command i
	 * @param i
	 */
	public static void show( final int i )
	{
		SWTAsync.run(new SWTAsync("show inspect"){
			@Override
			public void task()
			{
				SyncInspector.show();
				// The window is cleared first so it holds only this command's output.
				SyncInspector.instance.clear();
				SyncInspector.instance.doCommand(i);
			}
		});
	}
	
	public SyncInspector( String title ) 
	{
		super( title );
		debugInfo.gui = new guiInspector();
	}


	/**
	 * Implements the Listener callback
	 * Basically wipes the instance field
	 * for the static show method
	 */
	public void handleEvent( Event event )
	{
		if ( event.type == SWT.Close )
		{ instance = null; }
	}
	
	@Override
	public int numButtons()
	{
		return SuperSyncDebugInfo.cmd.values().length;
	}
	
	@Override
	public String getButtonName(int zIndex)
	{
		return SuperSyncDebugInfo.cmd.values()[zIndex].name();
	}

	/**
	 * Invoke the command and show its results
	 */
	@Override
	public void doCommand(int i)
	{
		// i is a command ordinal and must be below numButtons, because the button names come from
		// the same enum order.
		SuperSyncDebugInfo.cmd command = SuperSyncDebugInfo.cmd.values()[i];
		
		final String result = debugInfo.doCommand( command );
	
		// dump the command output to the debug window	
		setText(result);
	}
	
	private void inspectSelected()
	{
		final SelectedTracks st = SuperSyncApp.instance.getSelected();
		
		Track t = st.firstTrack();
		
		if ( t != null )
		{
			appendLine(t.inspectFull("\n"));
			appendLine(t.getFile());
		}
	}
	
	public void inspectSWTTimes()
	{
		appendLine(SWTAsync.inspectTimeStats());
	}

	public static boolean isOpen() {
		
		// A disposed window also clears the instance, so isOpen never reports a closed inspector.
		if ( instance != null && instance.shell.isDisposed() )
		{ instance = null; }
		
		if ( instance != null)
		{ return true; }
		
		return false;
	}
	
}
