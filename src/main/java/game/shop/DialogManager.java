/*
 * Lazily builds one shared manager holding a purchase dialog sized to the screen, and passes show,
 * update and paint calls on to it; while ready is set, pressing 0 finishes the dialog as a
 * success.
 */
package game.shop;

import app.text.Screen;

import javax.microedition.lcdui.Graphics;

/**
 *对话框管理
 */
public class DialogManager
{
	private static DialogManager instance;
	private boolean ready=false;
	// current dialog box
	private DialogBox dialog;
	
	private DialogManager()
	{
		init();
	}

	public static DialogManager getInstance()
	{
		if(instance==null)
			instance=new DialogManager();
		return instance;
	}
	
	public DialogBox getDialog()
	{
		return dialog;
	}
	
	private void init()
	{
		//设置对话框尺寸
		try
		{
			dialog = new PurchaseDialog();
			dialog.setBounds(Screen.fitWidth,Screen.fitHeight,Screen.swapSoftKeys);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void reset()
	{
		dialog.show();
	}
	
	public void update()
	{
		dialog.update();
		if (ready && Screen.wasPressed(Screen.keyNum0))
		{
			// Runs after the dialog's own update, so the success state overrides whatever that
			// update chose.
			dialog.finish(true);
		}
	}

	public void draw(Graphics g)
	{
		dialog.paint(g);
	}
}
