/*
 * Holds static shop data and three entry points that switch the game into its shop or purchase
 * screens. The string fields hold product codes and display names, and purchaseItems lists the
 * purchasable entries. itemIds and itemNames are parallel four-element arrays. The two list
 * methods act only while GameInfo.state is 3 or 4 and leave every other state unchanged.
 * openRecharge switches the canvas to state 8 in any state.
 */
package game.shop;

import app.text.HashTableHolder;

import game.GameCanvas;
import game.GameInfo;
import game.GameScene;

public class ShopCatalog {
	public static String productCodeA = "202";
	public static String productCodeB = "C00200";
	public static String productCodeC = "110225501000";
	public static String productCodeD = "1000";
	public static String productNameA = "冰雪之子";
	public static String productNameB = "星辰网络";
	public static String productNameC = "4元";
	public static String productCodeE = "106500002";
	private static String productCodeF = "12";
	private static String productCodeG = "C00318";
	private static String productCodeH = "120122580000";
	private static String[] productCodes = new String[] { "120122580001",
			"120122580002", "120122580003" };
	private static String productCodeI = "1000";
	private static String productCodeJ = "000000000000";
	private static String productCodeK = "WHM700";
	private static String productCodeL = "0000000000000000";
	public static String productNameD = "诸葛逗西施";
	public static String companyName = "蓝海软件";

	private static HashTableHolder sdkHelper;

	// Each entry: title, price text, purchase confirmation text
	static final String[][] purchaseItems = {
			{ "关卡激活", "400点（折合人民币4元）", "您已成功购买：\n关卡激活" },
			{ "复活购买", "200点（折合人民币2元）", "您已成功购买：\n关卡激活" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" },
			{ "道具购买", "300点（折合人民币3元）", "您已成功购买：\n道具购买" } };
	/**
	 * The price texts in purchaseItems use this same ratio, with 400 points shown as 4 yuan.
	 */
	public static int pointRate = 100;
	/**
	 * The score: 100 per enemy killed, reported and set back to 100 on each stage change.
	 */
	public static int maxBuyCount = 100;
	/**
	 * itemIds[i] pairs with itemNames[i]. Any change to one array must keep the two the same
	 * length and in the same order.
	 */
	public static final byte[] itemIds = { 2, 3, 4, 5 };
	public static final String[] itemNames = { "双倍经验", "10000金钱", "顶级武器",
			"强化套装" };

	static {
		// Created once when the class loads, before any static method runs.
		ShopCatalog.sdkHelper = new HashTableHolder();
	}

	public ShopCatalog() {
		super();
	}

	/**
	 * From state 3 or 4 this switches the canvas to state 8 and then resets the current level. In
	 * any other state the call has no effect.
	 */
	public static void openPurchaseList() {
		switch(GameInfo.state) {
		 case 3:
		 case 4: {
				GameCanvas.getInstance().setState(((byte)8));
				GameScene.getInstance().resetLevel();
				break;
		 }
		 default:
				break;
		}
	}

	/**
	 * From state 3 or 4 this returns to the main menu. In any other state the call has no effect.
	 */
	public static void refreshPurchaseList() {
		switch(GameInfo.state) {
		 case 3:
		 case 4: {
				GameScene.getInstance().backToMainMenu();
				break;
		 }
		 default:
				break;
		}
	}

	/**
	 * Unlike openPurchaseList, this does not check GameInfo.state and does not reset the level.
	 */
	public static void openRecharge() {
		GameCanvas.getInstance().setState(((byte)8));
	}

}
