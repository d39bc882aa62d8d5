/*
 * Ties a DialpadView and an EraseButton to one AddressText and checks how key presses, long
 * presses and the field's enabled state change the text at the cursor. Keys are found by their
 * Character tags and clicked as a user would.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welsanor.call.custom.views.AddressText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ui.EraseButton;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialpadViewTest {

    private AddressText address;
    private DialpadView dialpad;
    private EraseButton erase;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        address = new AddressText(activity, Robolectric.buildAttributeSet().build());
        dialpad = new DialpadView(activity, Robolectric.buildAttributeSet().build());
        erase = new EraseButton(activity, Robolectric.buildAttributeSet().build());
        dialpad.setAddressWidget(address);
        erase.setAddressWidget(address);
    }

    /**
     * findViewWithTag compares with equals, so each key must be tagged with a boxed Character, not
     * a String.
     */
    private void press(String keys) {
        for (char key : keys.toCharArray()) {
            dialpad.findViewWithTag(key).performClick();
        }
    }

    @Test
    public void keysTypeAtTheCursorAndALongZeroTypesPlus() {
        StringBuilder heard = new StringBuilder();
        dialpad.setOnDigitListener(heard::append);

        press("123#");
        address.setSelection(1);
        press("*");
        dialpad.findViewWithTag('0').performLongClick();

        // The text is "123#" with the cursor moved to 1. "*" goes in there, giving "1*23#" with
        // the cursor at 2, and the long-pressed 0 then puts "+" at 2, giving "1*+23#".
        assertEquals("1*+23#", address.getText().toString());
        // The listener hears only clicked keys, in the order clicked. The long-pressed 0 adds
        // nothing here.
        assertEquals("123#*", heard.toString());
    }

    @Test
    public void eraseDeletesBeforeTheCursorAndALongPressEmptiesTheField() {
        press("5551234");
        address.setSelection(3);
        // With the cursor at 3, the character before it, at index 2, is removed: "5551234" becomes
        // "551234".
        erase.performClick();
        assertEquals("551234", address.getText().toString());

        address.setSelection(address.getText().length());
        erase.performClick();
        assertEquals("55123", address.getText().toString());

        erase.performLongClick();
        assertEquals("", address.getText().toString());
    }

    @Test
    public void aLockedFieldTakesNoKeys() {
        press("12");
        address.setEnabled(false);

        press("34");
        erase.performClick();

        // While the field is disabled, neither the dialpad nor the erase button changes its text.
        assertEquals("12", address.getText().toString());
    }
}
