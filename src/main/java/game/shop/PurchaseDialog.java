/*
 * Fills the dialog's texts from the first purchase item and pays for it through Billing, keyed by
 * that item's first string.
 */
package game.shop;

import billing.Billing;

/**
 * The purchase of ShopCatalog.purchaseItems[0], asked of the billing service.
 */
public class PurchaseDialog extends DialogBox
{
	public PurchaseDialog()
	{
		String[] item = ShopCatalog.purchaseItems[0];
		promptText = item[0] + "\n" + item[1];
		confirmText = "确认购买" + item[0] + "？";
		finishText = item[2];
		cancelText = "购买失败！";
		recordName = "activation";
	}

	public void run()
	{
		if (Billing.pay(ShopCatalog.purchaseItems[0][0]))
		{
			finish(true);
		}
		else
		{
			setState((byte)5);
		}
	}
}
