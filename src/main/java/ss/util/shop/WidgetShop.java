package ss.util.shop;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;

/** SWT widget tweaks. */
public class WidgetShop {
    /** The text is selected whole when the field gets the focus, so typing replaces it. */
    public static void tweakTextWidget(final Text text) {
        text.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                text.selectAll();
            }
        });
    }
}
