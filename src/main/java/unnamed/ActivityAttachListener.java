/*
 * Single-method callback that receives a ComponentActivity when onAttach is called.
 */
package unnamed;

import androidx.activity.ComponentActivity;

public interface ActivityAttachListener {
   void onAttach(ComponentActivity context);
}
