/*
 * Shows the soft keyboard for the given EditText when the watched view gains focus, reaching the
 * input service through the helper's activity; losing focus does nothing.
 */
package app.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class FocusKeyboardListener implements View.OnFocusChangeListener {
   public final EditText editText;
   public final ActionBarHelper helper;

   public FocusKeyboardListener(ActionBarHelper helper, EditText editText) {
      this.helper = helper;
      this.editText = editText;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      if(hasFocus) {
         ((InputMethodManager)this.helper.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
               .showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
      }
   }
}
