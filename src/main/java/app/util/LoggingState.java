/*
 * Holds an active flag that starts true, and a tag from StateHolder's simple name.
 */
package app.util;

import regulatory.StateHolder;

public class LoggingState {

    private static final String TAG = StateHolder.class.getSimpleName();

    private boolean active = true;
}
