/*
 * Runs the game's MIDlet lifecycle. The first startApp fetches the Display and builds and
 * initializes a GameCanvas, and every start runs its game loop. Pausing sets the canvas stop flag
 * unless gameState is 3. Destroying saves the record store, disposes assets and signals the
 * platform.
 */
package com.ixtatec.ms3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ConstantTables2;
import unnamed.GameCanvas;
import unnamed.ProxyRecordStore;
import unnamed.SoundManager;

public class MetalSlug3 extends MIDlet {
    /**
     * The canvas is static, so it persists across pause and resume; startApp creates it only while
     * it is null.
     */
    public static GameCanvas game;
    public static boolean exitRequested;
    public static Display display;

    public MetalSlug3() {
        exitRequested = false;
    }

    public void pauseApp()
    {
        int i = ConstantTables2.sizeH;
        if (0 != 0)
        {
            SoundManager.stopAll();
        }
        if (GameCanvas.gameState != 3)
        {
            GameCanvas.stopRequested = true;
        }
    }
    
    public void startApp()
    {
        if(game == null)
        {
            display = Display.getDisplay(this);
            game = new GameCanvas(this);
            game.initialize();
        }
        int j = ConstantTables2.sizeH;
        if (0 == 0)
        {
            game.startGameLoop();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        // Saves before the assets are disposed and the canvas reference is dropped.
        ProxyRecordStore.writeStore((byte)3);
        if(game != null)
        {
            GameCanvas.disposeAssets();
            game = null;
        }
        notifyDestroyed();
    }
}
