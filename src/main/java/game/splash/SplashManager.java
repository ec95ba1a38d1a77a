package game.splash;

import app.text.Screen;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class SplashManager
{
	private static SplashManager instance;
	// splash screen
	private SplashScreen splash;	
	private SplashManager()
	{
	}
	public static SplashManager getInstance()
	{
		if(instance==null)
			instance=new SplashManager();
		return instance;
	}
	//call splash
	public void start()
	{
		//boolean is if splash screen should have yes & no buttons
		splash=new SplashScreen(false);
		// Screen.swapSoftKeys is passed as the mirrored flag.
		splash.setSize(Screen.fitWidth,Screen.fitHeight,Screen.swapSoftKeys);
	}
	
	public void update()
	{
		splash.updateState();
	}
	
	public void draw(Graphics g)
	{
		splash.paintState(g);
		// Once finished, the canvas moves to state 4 and the splash is dropped. start must run
		// again before update or draw.
		if(splash.isFinished())
		{
			GameCanvas.getInstance().setState((byte)4);
			//remove splash
			splash=null;
		}
	}
	
}
