/*
 * Callback interface reporting the plugged state as a boolean.
 */
package com.talnolix;

import java.util.EventListener;

interface StateListener extends EventListener {

    public void onStateChanged(boolean plugged);
}
