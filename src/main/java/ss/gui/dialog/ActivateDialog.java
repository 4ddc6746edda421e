/*
 * A JFace dialog for entering a 10-character activation code, plus static helpers that tell the
 * user about the license state at startup. The static activate method builds and opens the dialog.
 * The buttons then send the typed code to the activation server through an Activate instance, or
 * import a code or license text from the clipboard. refresh keeps OK enabled only while the field
 * holds a usable code. showLicenseMessage loops over LicenseState values, showing a message or
 * prompt for each one, and may open this dialog, run a license update or open a license web page
 * in a browser.
 */
package ss.gui.dialog;

import java.security.GeneralSecurityException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressTask;
import ss.license.Activate;
import ss.license.LicenseManager;
import ss.license.LicenseState;
import ss.supersync.Globals;
import ss.util.StringUtil;
import ss.util.log.Log;
import ss.util.shop.BrowserShop;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.URLShop;
import ss.util.shop.WidgetShop;

public class ActivateDialog extends Dialog {

	/**
	 * Minimum dialog width in dialog units, not pixels; initializeBounds converts it with the
	 * current font.
	 */
	private static final int dialogMinWidth = 320;
	static Log logger = Log.getLog("EventManager");
	private Text code;
	private Text name;
	/**
	 * Static, so the last value survives after the dialog closes; buttonPressed copies it from the
	 * name field on every press, but only when that field exists.
	 */
	public static String nameValue = "";
	/**
	 * Static for the whole process: the first needActivate state updates the license without
	 * asking, and every later one shows a prompt instead.
	 */
	private static boolean autoUpdate = true; 

	Button ok;
	Button cancel;
	Button importButton;
	boolean isImport = false;
	Color bgColor;


	/**
	 * One Activate per dialog; its cid (computer ID) is shown in the support text, compared
	 * against the typed code in refresh, and quoted in the error message.
	 */
	Activate activate = new Activate();

	/**
	 * Runs the dialog inside SWTAsync.block. Once open returns, the shell is hidden if it still
	 * exists and has not been disposed.
	 */
	public static void activate(final Shell s) {
		SWTAsync.block(new SWTAsync("activate") {
			@Override
            public void task() {
				ActivateDialog ld = new ActivateDialog(s);
				ld.open();
				Shell lds = ld.getShell();
				if (lds != null && !lds.isDisposed()) {
					lds.setVisible(false);
				}
			}
		});
	}

	/**
	 * Sends the code from the field to the activation server inside a progress dialog. On failure,
	 * a message that wraps the server error and the computer ID is shown from within the task.
	 */
	private void doActivateRequest() {

		String reg = code.getText();
		String user = "";

		ProgressDialog.doProgressTaskIgnoreErrors(null, new ProgressTask("Activating...") {
			boolean canceled=false;

			// Cancelling the progress task ends the whole process with System.exit(0), not just
			// this request.
			@Override
            public void userCanceled() {
				super.userCanceled();
				canceled = true;
				System.exit(0);
			}

			@Override
            public void run() {
				setName("Activation request");
				// The second argument is passed as an empty string; the task itself is given so
				// Activate can work with the progress dialog.
				boolean success = activate.run(reg, "", this);
				if (!success) {
					String err = activate.error;
					String msg = 
							StringUtil.wrap("Sorry! An error occurred connecting to the activation server. \n\n" +
									"Please try later. \n" +
									"If you do not have network access, you may register manually at:\n" +
									"http://www.vendor.example/gencode.php \n\n" +
									"You can also register by emailing your reg code and computer ID [" +
									activate.cid +
									"] to support@vendor.example  \n\n" +
									"The error message is: " +
									err, 
									60);


					MessageBoxFactory.showError(null, "Activation Error", msg);

				}
			}
		});
	}

	private ActivateDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Enables OK only for a usable code. The text is upper-cased and run through
	 * activate.stripNonAscii, and must then be exactly 10 characters long, e.g. "ab12-cd34ef"
	 * gives 10 characters only if the stripper drops the dash.
	 */
	private void refresh() {
		String text = activate.stripNonAscii(code.getText().toUpperCase());
		boolean en = text.length() == 10;

		// A code equal to the computer ID shows an error and keeps OK disabled. Because refresh
		// runs on every key release and every text change, this error appears each time the match
		// is seen.
		if (activate.cid.equals(text)) {
			MessageBoxFactory.showError(getShell(), "Oops", "You've entered your computer ID, not your activation code!\n\n" +
					"Your activation code should be in an email message or on a card that came with your order.");
			en = false;
		}

		// In licensed mode, re-entering the code already in use leaves OK disabled, so only a new
		// code can be submitted.
		if (!Globals.demo && text.equals(Globals.getInstance().licenseCode)) {
			en = false;
		}

		ok.setEnabled(en);
	}

	/**
	 * Returns true only when the clipboard held a full license that Activate imported, in which
	 * case the dialog is already closed.
	 */
	private boolean doImport() {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		TextTransfer data = TextTransfer.getInstance();
		String content = (String) clipboard.getContents(data);

		if (content!=null) {
			// Short clipboard text is treated as a bare code. If it strips down to 10 characters,
			// it is put into the field, which triggers refresh, and the dialog stays open.
			if (content.length()<20) {
				String test = activate.stripNonAscii(content);
				if (test.length()==10){
					code.setText(test);
					return false;
				}
			}

			// Anything else, including short text that did not strip to 10 characters, is handed
			// to Activate.doImport as a full license.
			boolean ok = activate.doImport(content);
			if (ok) {
				close();
				return ok;
			}
		}

		// Reached when the clipboard holds no text or the import failed.
		MessageBoxFactory.showError(getShell(), "Unable to import your reg code. Please select the emailed code and copy it, then try again.");
		return false;
	}

	@Override
    public boolean close() {
		// bgColor is owned by this dialog, so it is disposed here before the shell goes away.
		if (bgColor!=null)
			bgColor.dispose();

		return super.close();
	}

	/**
	 * OK sends the activation request before okPressed closes the dialog. Paste imports from the
	 * clipboard only while the field does not hold exactly 10 characters; if it does, the dialog
	 * closes with no request sent.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (name!=null){
			nameValue = name.getText();
		}
		switch (buttonId) {
		case IDialogConstants.OK_ID:
			isImport = false;
			doActivateRequest();
			okPressed();
			break;
		case kIMPORT:
			if (code.getText().length()!=10) isImport = doImport();
			else {isImport = false; okPressed();}
			break;
		}
		super.buttonPressed(buttonId);
	}	

	@Override
    protected void configureShell(Shell shell) {
		super.configureShell(shell);

		shell.setText("Network Activation of your SuperSync License");
		shell.setImages(PaintShop.getAppIconList());
	}

	/**
	 * Custom button id for Paste. It is passed to createButton and matched in buttonPressed.
	 */
	private static final int kIMPORT = 99;

	@Override
    protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).marginHeight = 10;
		((GridLayout) parent.getLayout()).marginWidth = 10;
		// Buttons are added left to right: Paste, Cancel, then OK as the default button.
		importButton = createButton(parent, kIMPORT, 
				GUI.i18n.getTranslation("Paste"),
				false);

		cancel = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		ok = createButton(parent, IDialogConstants.OK_ID, GUI.i18n.getTranslation("BUTTON_OK"), true);

		cancel.setFont(FontShop.dialogFont());
		ok.setFont(FontShop.dialogFontBold());
		importButton.setFont(FontShop.dialogFont());

		// The first refresh must come here: JFace builds the dialog area before the button bar,
		// and refresh needs the ok button to exist.
		refresh();
	}

	/**
	 * Builds a titled group with a grid of the given columns. A two-column group also gets grid
	 * data spanning two columns.
	 */
	@SuppressWarnings("unused")
	protected Group newGroup(Composite parent, String title, int cols) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(GUI.i18n.getTranslation(title));
		group.setLayout(new GridLayout(cols, false));
		if (cols==2) {
			group.setLayoutData( LayoutDataShop.createGridData(SWT.NONE, cols));
		}
		group.setFont(FontShop.dialogFont());
		return group;
	}


	@Override
    protected Control createDialogArea(Composite parent) {
		parent.getShell().setBackground(bgColor);
		final int COLS = 70;
		Composite composite = new Composite((Composite)super.createDialogArea(parent), SWT.NONE);
		composite.setLayout( new GridLayout( 1, false ));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setBackground(bgColor);

		Label realmLabel = new Label(composite, SWT.WRAP);
		{
			String easy = "Activate your copy of SuperSync with one of the registration codes you received.\n\n";
			easy += "Use a unique registration code for each computer. SuperSync cannot communicate with another copy of SuperSync that is using the same code.";
			easy += "\n\nClicking ok will send your license code and computer ID to us and a final license file will be created.\n\n";

			// If isValid throws a GeneralSecurityException, ok stays false and the first-time
			// activation text is shown.
			LicenseManager lm = LicenseManager.getInstance(); 
			boolean ok = false;
			try{
				ok = lm.isValid();	
			} catch (GeneralSecurityException gse) {

			}
			if (!lm.isDemo() && ok) {
				easy = "Your license is activated. \n"
					+ "You can re-register your SuperSync by entering a new code.\n";
				easy=easy+ "Only re-register your code if you have accidentally used the same code on two computers.";
			}


			realmLabel.setText(StringUtil.wrap(easy, COLS));
			realmLabel.setLayoutData( LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1));
			realmLabel.setFont(FontShop.dialogFont());
			realmLabel.setBackground(bgColor);
		}

		// A single GridData with a 200-pixel width hint is shared by both the code label and the
		// text field.
		GridData ld = LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1);
		ld.widthHint = 200;
		ld.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		ld.grabExcessHorizontalSpace = true;


		Label codeLabel = new Label(composite, SWT.NONE);
		codeLabel.setText(GUI.i18n.getTranslation("Activation Code")+": (10 digit)");
		codeLabel.setLayoutData(ld);
		codeLabel.setFont(FontShop.dialogFontBold());
		codeLabel.setBackground(bgColor);

		code = new Text(composite, SWT.BORDER | SWT.SINGLE);
		code.setLayoutData( ld );
		code.setFont(FontShop.dialogFont());
		code.setToolTipText("This code should have been provided by email or on the packaging.");
		// The field is pre-filled before the listeners are added, so this setText does not call
		// refresh while ok is still null.
		code.setText(Globals.getInstance().licenseCode);
		code.addKeyListener(new KeyAdapter(){
			@Override
            public void keyReleased(KeyEvent e){refresh();};
		});
		code.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {refresh();}});	
		WidgetShop.tweakTextWidget(code);

		if (name != null) {
			WidgetShop.tweakTextWidget(name);
		}

		Label supportLabel = new Label(composite, SWT.WRAP);
		{
			String email = "If you are having problems registering, please visit vendor.example and click on the Support Link.\n\n";
			email += "Your computer ID is: "+activate.cid;
			email += "\n\nNo other information will be sent to SuperSync. Your license info, including your name, will be sent back in your license file.";
			supportLabel.setText(StringUtil.wrap(email, COLS));
			supportLabel.setLayoutData( LayoutDataShop.createGridData(GridData.HORIZONTAL_ALIGN_BEGINNING, 1));
			supportLabel.setFont(FontShop.dialogFont());
			supportLabel.setBackground(bgColor);
		}

		// The separator holder is added to parent, not to composite, so it sits below the whole
		// dialog area and spans two columns. The empty label before the separator adds spacing.
		Composite sepHolder = new Composite(parent, SWT.NONE);
		sepHolder.setLayoutData( LayoutDataShop.createGridData( GridData.FILL_HORIZONTAL, 2 ));
		sepHolder.setLayout( LayoutShop.createGridLayout(1,0,0) );

		new Label(sepHolder,SWT.NONE);
		Label separator = new Label(sepHolder,SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return composite;	
	}       

	/**
	 * Makes the width the larger of dialogMinWidth converted to pixels and the shell's natural
	 * width. The height is always the one computed for the minimum width. For example, if the
	 * minimum converts to 480 px and the natural width is 520 px, the size is 520 wide by the
	 * height computed at 480.
	 */
	@Override
    protected void initializeBounds(){
		super.initializeBounds();
		Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);
		int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (bestSizeWidth > bestSize.x) bestSize.x = bestSizeWidth;
		getShell().setSize(bestSize.x, bestSize.y);
		LayoutShop.positionShell(getShell());
	}

	/**
	 * Each button is at least the standard JFace button width, and wider if its label needs more
	 * room.
	 */
	@Override
    protected void setButtonLayoutData(Button button){
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}

	/**
	 * Switching to demo mode only reports LicenseState.none; no license data is changed here.
	 */
	private static LicenseState setDemo() {
		return LicenseState.none;
	}

	/**
	 * Starts from the manager's current state and feeds each returned state back in. current or
	 * none ends the loop at once. unknown, expiredApp and faulty set done, so the next pass
	 * returns after showing their message once. needActivate and expiredLicense leave done false
	 * and are shown again until a call returns another state.
	 */
	public static LicenseState showLicenseMessage(Shell shell) {
		LicenseState initialState = LicenseManager.getInstance().getState(); 
		LicenseState state = initialState;

		boolean done = false;
		do {
			if (done) { return state; }

			state = showLicenseMessage(shell, state);
			switch (state) {
			case unknown: done = true; break;
			case none: done = true; break;
			case current: done = true; break;
			case expiredApp: done = true; break;
			case faulty: done = true; break;
			}

			if (state==LicenseState.current) return state;
		} while (state != LicenseState.none);
		return state;
	}

	/**
	 * Shows the message or prompt for one state and returns the state to continue with. Only the
	 * needActivate and expiredLicense branches can return a state other than the one passed in.
	 */
	public static LicenseState showLicenseMessage(Shell shell, LicenseState state) {
		int result = -1;
		int wrapAmt = 80;
		switch (state) {
		case none: {
			String dmsg = "SuperSync is running in demo mode.\n" +
					"You can try out many of the features in SuperSync. If you like SuperSync, we hope you'll register your copy.";
			MessageBoxFactory.showDemoOK(shell, StringUtil.wrap(dmsg, wrapAmt));
		}
		break;
		case current: 
		{
		}
		break;
		case needActivate: {
			// The first time, the update runs without asking, and its result becomes the returned
			// state.
			if (autoUpdate) {
				autoUpdate = false;
				Activate task = new Activate();
				state = task.updateLicense(null);
			} else {
				String[] nabuts = {"OK", "Run in Demo Mode"};
				String natitle = "Update Your License";
				String namsg = "SuperSync needs to check your license. It may be elligible for a free upgrade to this version. (But it might not).";
				result = MessageBoxFactory.showGeneral(shell, natitle, StringUtil.wrap(namsg, wrapAmt), nabuts, 0, null);	

				switch (result) {
				// Choice 0 runs an update but keeps needActivate as the returned state; choice 1
				// switches to demo mode (none).
				case 0: { 
					Activate task = new Activate();
					task.updateLicense(null);
				}
				break;
				case 1: state = setDemo();break;
				}
			}
		}
		break;
		case expiredApp: {
			String emsg = "This version of SuperSync has expired.\n\n"+
					"We really appreciate you trying this copy of SuperSync, but its time to get a new version.\n\n"+
					"Please visit vendor.example for options or email your developer contact.";
			MessageBoxFactory.showError(shell, emsg);
		}
		break;
		case expiredLicense: {
			String[] elbuts = {"Upgrade Info", "Activate", "Continue"};
			String eltitle = "Incompatible SuperSync License";
			String elmsg = "Your SuperSync license is too old for this version of SuperSync!\n\n"+
					"SuperSync provides at least 1 year of free updates. \n\nPlease select an option: \n\n"+
					"Click 'Upgrade Info' to see discounted license upgrade options. \nClick " +
					"Continue to run in Demo Mode. \nClick Activate to enter a new registration code.";
			result = MessageBoxFactory.showGeneral(shell, eltitle, StringUtil.wrap(elmsg, wrapAmt), elbuts,  0, null);	
			// Choices 0 and 1 keep expiredLicense, so the caller's loop shows this prompt again
			// afterwards; only Continue returns none.
			switch (result) {
			case 0: licenseInfoWebPage(); break;
			case 1: activate(shell); break;
			case 2: state = setDemo(); break;
			}
		}
		break;
		case faulty: {
			MessageBoxFactory.showError(shell, "A problem with your license was found. \n\nPlease reload the SuperSync application. \n\nIf you continue to experience problems, please contact Support.");
		}
		break;
		case unknown: {
			MessageBoxFactory.showError(shell, "A license was not found. \n\nPlease reload the SuperSync application. \n\nIf you continue to experience problems, please contact Support.");
		}
		break;
		default:
			assert(false);
		}
		return state;
	}

	/**
	 * Turns a missing value into "" so the length checks in licenseInfoWebPage can skip absent
	 * fields.
	 */
	static String enc(String e) {
		if (e == null)
			return "";
		return URLShop.urlEncode(e);
	}

	/**
	 * Picks a page by license state: a purchase page for none, a license-info page with query
	 * parameters for current and expiredLicense, and the site root for any other state.
	 */
	public static void licenseInfoWebPage() {
		LicenseManager lm = LicenseManager.getInstance(); 
		String reg = enc(lm.getFeature("REG"));
		String email = enc(lm.getFeature("Email"));
		String order = enc(lm.getFeature("Order"));
		String name = enc(lm.getFeature("Name"));
		String link = "http://vendor.example/";

		switch (lm.getState()) {
		case none : link = "http://vendor.example/purchase.php"; break;
		case current:
		case expiredLicense: 
			// the feature values are already URL-encoded by enc()
			link = "http://vendor.example/licenseinfo.php";
			// The name parameter is always added, even when empty; email, reg and order are added
			// only when non-empty, and the state name always comes last.
			link += "?n="+name;
			if (email.length()>0) link += "&e="+email;
			if (reg.length()>0) link += "&r="+reg;
			if (order.length()>0) link += "&o="+order;
			link+= "&state="+lm.getState().name();
			break;
		default : break;
		}

		BrowserShop.openLink(link);
	}  

}
