/*
 * Drives the score-upload conversation as a chain of MessageDialog prompts whose action codes come
 * back through handleChoice. setScore shows the first prompt, where OK (code 0) starts the upload
 * and cancel (code 2) opens the recharge screen. The upload shows a waiting message with no
 * buttons, then sends the score by SMS on a new thread. Success leads to the recharge screen (code
 * 2), and failure leads to a retry prompt (code 1), which loops back to the same choice.
 */
package game.score;

import app.text.ResourceLoader;

import game.shop.ShopCatalog;

public class ScoreUploader {
	private byte state;
	private String userId;
	private int score;
	private static ScoreUploader instance;

	public static ScoreUploader getInstance() {
		if (ScoreUploader.instance == null) {
			ScoreUploader.instance = new ScoreUploader();
		}
		return ScoreUploader.instance;
	}

	private ScoreUploader() {
		super();
		this.state = 2;
		this.resetState();
	}

	private void resetState() {
		this.state = 2;
	}

	public void setUserId(final String userId) {
		this.storeUserId(userId);
	}

	private void storeUserId(final String userId) {
		this.userId = userId;
	}

	/**
	 * Runs the send off the calling thread so the game loop keeps painting the button-less waiting
	 * dialog meanwhile. doUpload replaces that dialog when it finishes.
	 */
	private void uploadScore(final int score) {
		MessageDialog.getInstance()
				.show("积分上传中，请等待...", (byte) 0, (byte) 0, (byte) (-1),
						(byte) (-1));
		Runnable upload = new Runnable() {
			public void run() {
				ScoreUploader.this.doUpload(score);
			}
		};
		new Thread(upload).start();
		return;
	}

	public void setScore(final int score) {
		this.score = score;
		MessageDialog.getInstance().show(
				new StringBuffer().append("您当前的积分为").append(score).append(
						"分。\n是否上传积分？").toString(), (byte) 1, (byte) 2, (byte) 0,
				(byte) 2);
	}

	private void askReupload(final int score) {
		MessageDialog.getInstance().show("是否重新上传积分？", (byte) 1, (byte) 2,
				(byte) 0, (byte) 2);
	}

	// Sends the score by SMS in the form #userId#score#
	private void doUpload(final int score) {
		String address = "1065000015";
		String separator = "#";
		StringBuffer content = new StringBuffer();
		content.append(separator).append(this.userId).append(separator)
				.append(score).append(separator);
		try {
			ResourceLoader.sendSms(address, content.toString());
			MessageDialog.getInstance().show("积分上传成功！", (byte) 1, (byte) 0,
					(byte) 2, (byte) (-1));
		} catch (Exception e) {
			MessageDialog.getInstance().show("积分上传失败！", (byte) 1, (byte) 0,
					(byte) 1, (byte) (-1));
		}
	}

	/**
	 * Reached after a successful upload or when the first prompt or the retry prompt is cancelled.
	 */
	private void openShop() {
		ShopCatalog.openRecharge();
	}

	/**
	 * Any code other than 0, 1 or 2, such as the -1 given to unused buttons, matches no case and
	 * does nothing.
	 */
	void handleChoice(final byte choice) {
		switch (choice) {
		case 0: {
			this.uploadScore(this.score);
			break;
		}
		case 1: {
			this.askReupload(this.score);
			break;
		}
		case 2: {
			this.openShop();
			break;
		}
		}
	}
}
