/*
 * Declares the resume, pause and destroy callbacks of a screen controller; only resume is given
 * the screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

public interface ScreenController {
    
    public void onResume(Screen screen);

    public void onPause();
    
    public void onDestroy();

}
