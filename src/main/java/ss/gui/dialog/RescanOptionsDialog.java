/*
 * Lets the user pick which library-rescan checks to run, editing the RescanOptions object passed
 * to the constructor in place. createDialogArea builds a help text listing each shown check's
 * description and one check box per shown check, seeded from options; newCheck records each box in
 * an array indexed by the check's ordinal. Pressing OK copies every recorded box's state back into
 * options before the dialog closes, so callers read results through getOptions after open returns.
 * Cancel leaves options untouched.
 */
package ss.gui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.platform.Platform;
import ss.sources.Source;
import ss.sources.rescan.RescanOptions;
import ss.sources.rescan.RescanOptions.checks;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

public class RescanOptionsDialog extends Dialog implements SuperSyncConstants, Version

{	
	/**
	 * Measured in horizontal dialog units, not pixels; initializeBounds converts it using the
	 * dialog font.
	 */
	private static final int dialogMinWidth = 300;
	
	Button okButton;
	
	static final int maxButtons = 6;
	/**
	 * Slots are indexed by checks ordinal, so the array needs at least as many slots as there are
	 * checks constants; slots for hidden checks stay null.
	 */
	Button buttons[] = new Button[maxButtons];
	Text scheduleAmt;
	Combo scheduleUnits;
	
	final RescanOptions options;
	final Source src;
	boolean useSchedule = isBeta;

	public RescanOptions getOptions() 
	{
		return options;
	}

	public RescanOptionsDialog(Shell parentShell, Source src, RescanOptions options) 
	{
		super(parentShell);
		this.src = src;
		this.options = options;		
	}
	
	@Override
	protected void buttonPressed(int buttonId) 
	{
		switch (buttonId) {
		case IDialogConstants.OK_ID:
			// Options must be read before super.buttonPressed, which closes the dialog and
			// disposes the check boxes.
			getFromDialog();
			super.buttonPressed(buttonId);
			break;
		case IDialogConstants.CANCEL_ID:
			super.buttonPressed(buttonId);
			break;
		}
	}
	
	/**
	 * Called from each check box's selection listener with the check that box was created for;
	 * only PREVIEW has special handling.
	 */
	protected void buttonPressed(Button b, checks id)
	{
		switch ( id ){
			case PREVIEW:
				// In demo mode a click that clears the preview box is undone after the message, so
				// preview stays selected.
				if ( SuperSync.instance.isDemo() && !b.getSelection() ){
					MessageBoxFactory.showDemoOK(getShell(), 
							"Feature disabled in demo...",
							"This feature is available in the full version of SuperSync.");
					b.setSelection(true);
				}
				break;
		}
	}
	
	/**
	 * Null slots belong to checks that were never shown, so those options keep whatever value they
	 * had before the dialog opened.
	 */
	private void getFromDialog()
	{
		for ( checks c : checks.values() )			
		{ if ( buttons[c.ordinal()] != null ) options.set( c, buttons[c.ordinal()].getSelection() ); }
	}
	
	/**
	 * Configures the dialog shell.
	 * 
	 * @param shell
	 *            the shell.
	 */
	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText("Analyze and Repair Library");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.CANCEL_ID, GUI.i18n.getTranslation("BUTTON_CANCEL"), false).setFont(FontShop.dialogFont());
		// Passing true makes this the default button, so Enter starts the rescan.
		okButton = createButton(parent, IDialogConstants.OK_ID, GUI.i18n.getTranslation("Start Rescan"), true );
		okButton.setEnabled(true);
		okButton.setFont(FontShop.dialogFont());
	}

	protected Button newCheck( Composite parent, checks id )
	{
		Button b = new Button( parent, SWT.CHECK);
		b.setFont(FontShop.dialogFont());
		b.setText( id.getText() );
		b.setSelection( options.get(id) );
		b.setData( id );
		// The listener captures id, so each box reports its own check rather than reading it back
		// from getData.
		b.addSelectionListener( new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event)
			{ buttonPressed( (Button)event.widget, id ); }
		} );
		// remember the check box so its state can be read back on OK
		buttons[id.ordinal()] = b;
		
		return b;
	}
	
    @Override
    protected Control createDialogArea(Composite parent)
    {
       Composite composite = (Composite)super.createDialogArea(parent);
       
       // Readonly help
       Group helpGroup = new Group(composite, SWT.NONE);
       helpGroup.setLayout( new GridLayout(2, true));
       helpGroup.setText(GUI.i18n.getTranslation("About Analyze and Repair Library"));
       helpGroup.setLayoutData( LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
       helpGroup.setFont(FontShop.dialogFont());
       Group tg = helpGroup;
       tg.setLayout(new GridLayout(2, false));
       {
	        CLabel icn = new CLabel( tg, SWT.NONE );
	        Image info = PaintShop.getSystemImage( SWT.ICON_INFORMATION );
			icn.setImage(info);
	        GridData gd = new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING );
	        icn.setLayoutData(gd);
	        CLabel cl = new CLabel( tg, SWT.NONE );
	        cl.setFont(FontShop.dialogFont());
	
	        // Each shown check adds one indented line with its description under this intro.
	        String msg = "A library rescan can search this library and repair inconsistances.\n\n";       
	        for ( checks c : checks.values() )
            { if ( show(c) ) msg += "  - " + c.getDesc() + "\n"; }
	        
	        SuperSyncApp.instance.isDemo();
	        cl.setText(msg);
        }
       
        Group rg = new Group(composite, SWT.NONE);
        rg.setLayout( new GridLayout(2, true));
        rg.setText(GUI.i18n.getTranslation("Library Repair Options"));
        rg.setLayoutData( LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
        rg.setFont(FontShop.dialogFont());
        
        {
        	// check box list; the preview option sits outside the group
        	Composite bg = new Composite(rg, SWT.NONE);
	        bg.setLayoutData( LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
	        bg.setLayout(new GridLayout(1, false));
            
	        for ( checks c : checks.values() )
            { if ( show(c) ) if ( c.equals(checks.PREVIEW) ) newCheck( composite, c ); else newCheck( bg, c); }
        }
        
        // Added to parent rather than composite, so the separator lies between the dialog area and
        // the button bar.
        Composite sep = new Composite( parent, SWT.NONE );
        sep.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
        sep.setLayout( LayoutShop.createGridLayout(1, 0, 0) );
        
        Label separator = new Label( sep, SWT.SEPARATOR|SWT.HORIZONTAL );
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }
    
    private boolean show( checks c )
    {
    	// ART never appears in the help text or as a box, so the dialog never changes its option.
    	if ( c == checks.ART ) return false;
    	
    	return true;
    }
    
    /**
     * Initializes the bounds of the shell.
     */   
    @Override
    protected void initializeBounds()
    {
        // Width is fixed and only height is computed; with an average character width of 6 pixels,
        // 300 DLUs become (300*6+2)/4 = 450 pixels.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);
        Point location = getInitialLocation(bestSize);
        getShell().setBounds(location.x, location.y, bestSize.x, bestSize.y); 
    }
    
    /**
     * Sets the data of the button.
     * 
     * @param button
     *            the button.
     */  
    @Override
    protected void setButtonLayoutData(Button button)
    {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        // Taking the larger of the standard button width and the label's own width keeps longer
        // labels such as the start button's from being clipped.
        data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }
    
}
