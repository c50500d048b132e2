/*
 * Runs an in-game purchase screen that charges by text message: a prompt is shown, a confirm key
 * sends an SMS on a background thread, and the send outcome moves a shared state among prompt (0),
 * sending (1), failed (2) and success (3). Every field is static, so the GameCanvas given to the
 * constructor and the current purchaseType are shared by all instances. handleKey starts sendSms
 * or finishPurchase, and onSmsResult records the outcome, unlocks stages or stores counters
 * through RecordStorage. finishPurchase applies the game-side effect, then returns the state to 0
 * and purchaseType to -1.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PurchaseDialog {
	/**
	 * Set by the constructor; because it is static, a second PurchaseDialog replaces the canvas
	 * that every method here uses.
	 */
	public static GameCanvas gameCanvas = null;
	/**
	 * handleKey, paint and finishPurchase all branch on this value, and onSmsResult sets it to 0,
	 * 2 or 3.
	 */
	public static int state = 0;
	/**
	 * Read by paint in state 0; onSmsResult sets it to the prompt for the second message.
	 */
	public static WrappedText textView = null;
	public static String sendingMessage = "短信发送中，请等待...";
	public static String sendFailedMessage = "发送失败，请重试。";
	/**
	 * Filled by prepareSms, which leaves the previous value in place when purchaseType is outside
	 * 0 to 4.
	 */
	public static String smsContent;
	public static String smsNumber = null;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	/**
	 * sentFlag, sentCount and paidFlag are stored by onSmsResult under RecordStorage countKey0,
	 * countKey1 and countKey2.
	 */
	public static int sentFlag = 0;
	public static int sentCount = 0;
	public static int paidFlag = 0;
	public static int pendingFlag = 0;
	/**
	 * -1 means no purchase is open; values 0 to 4 pick the SMS code in prepareSms, the success
	 * handling in onSmsResult and the exit path in finishPurchase.
	 */
	public static int purchaseType = -1;
	/**
	 * Stored under countKey4: it becomes 5 after the second message of a two-message purchase and
	 * -1 after a type 3 or 4 purchase.
	 */
	public static int purchaseResult = 0;
	/**
	 * Each row holds a title, a prompt and a success text. In this file paint reads row 0 column 2
	 * in state 3 for every purchase type, and onSmsResult reads row 2 column 1 between the two
	 * messages.
	 */
	public static final String[][] messageTable = { 
		{ "开启全部任务", 
          "一关一关的玩的太慢？可发送短信直接显示所有关卡。需支付信息费2元，发送1条短信，2元/条（不含通信费）。客服电话：13800000000",
          "感谢您的使用，继续体验精彩刺激的冒险吧！", 
          "发送成功，请返回继续游戏。", 
          "发送失败，请重试。"
        }, 
        { "开启全部任务",
		  "精彩刺激的体验还在后面的关卡中，永久性开启所有关卡需支付信息费4元，并赠送5次复活机会哦！发送2条短信，2元/条（不含通信费）。本次是第1条。客服电话：13800000000",
          "感谢您的使用，继续体验精彩刺激的冒险吧！", 
          "发送成功，请返回继续游戏。", 
          "发送失败，请重试。"
        }, 
        { "购买羽毛",
         "更精彩的体验在后面的关卡中，永久性开启所有关卡需支付信息费4元，发送2条短信，2元/条（不含通信费）。本次是第2条。客服电话：13800000000",
          "感谢您的使用，继续体验精彩刺激的冒险吧！", 
          "发送成功，请返回继续游戏。", 
          "发送失败，请重试。"
        },
        { "1", 
          "真正的英雄要从哪里跌倒，再从哪里站起来！发送短信激活无限生命。需支付信息费2元，发送1条短信，2元/条（不含通信费）。客服电话：13800000000", 
          "感谢您的使用，能量已经补满，继续体验精彩刺激的冒险吧！", "05", "02" }, 
        { "2", 
          "一关一关的玩的太慢？可发送短信直接显示所有关卡。需支付信息费2元，发送1条短信，2元/条（不含通信费）。", 
          "感谢您的使用，从原地复活，继续体验精彩刺激的冒险吧！", "02", "03" 
        } };

	public PurchaseDialog(GameCanvas gameCanvas) {
		PurchaseDialog.gameCanvas = gameCanvas;
	}

	public final void handleKey(int keyCode) {
		// State 1 falls to default, so keys do nothing while a send is in progress.
		switch (state) {
		default:
			break;

		case 0:
			if (keyCode == -6) {
				sendSms();
			} else if (keyCode == -7) {
				finishPurchase();
			}
			break;

		// A failed send offers the same choices as the prompt, and each retry builds a new SMS.
		case 2:
			if (keyCode == -6) {
				sendSms();
			} else if (keyCode == -7) {
				finishPurchase();
			}
			break;

		case 3:
			// Here finishPurchase sees state 3 and takes the success path for the current type.
			if (keyCode == -6)
				finishPurchase();
			break;
		}
	}

	/**
	 * The screen is drawn at a fixed 240x320. States 1 to 3 build a new WrappedText every frame.
	 * State 0 draws whatever textView holds, so textView must be set before the first paint,
	 * because the page arrows below read it in every state.
	 */
	public final void paint(Graphics graphics) {
		// The black fill clears the whole fixed screen on every frame.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		switch (state) {
		case 0:
			textView.paint(graphics);
			drawSoftKeys(graphics, "确定", "返回");
			break;

		case 1:
			// 280 / fontHeight is the number of whole font rows that fit in 280 pixels, for
			// example 20 for a 14-pixel font.
			textView = new WrappedText(sendingMessage, 10, 10, 220, fontHeight, 280 / fontHeight, font);
			textView.paint(graphics);
			drawSoftKeys(graphics, null, null);
			break;

		case 2:
			textView = new WrappedText(sendFailedMessage, 10, 10, 220, fontHeight, 280 / fontHeight, font);
			textView.paint(graphics);
			drawSoftKeys(graphics, "重试", "返回");
			break;

		case 3:
			textView = new WrappedText(messageTable[0][2], 10, 10, 220, fontHeight, 280 / fontHeight, font);
			textView.paint(graphics);
			drawSoftKeys(graphics, "确定", null);
			break;

		default:
			break;
		}
		// The arrow image holds two halves stacked vertically, and anchor 17 is Graphics.HCENTER |
		// Graphics.TOP, so each half is centred at x 120; the top half appears while earlier pages
		// exist.
		if (textView.pageIndex > 0)
			SpriteDrawer
					.draw(graphics, gameCanvas.assets.image, 120, 320 - 2 * gameCanvas.assets.image.getHeight(), 0, 0,
							gameCanvas.assets.image.getWidth(), gameCanvas.assets.image.getHeight() / 2, 17);

		// The bottom half is drawn lower and appears while later pages remain, for example on page
		// 0 of 3.
		if (textView.pageIndex < textView.pageCount - 1)
			SpriteDrawer.draw(graphics, gameCanvas.assets.image, 120, 320 - gameCanvas.assets.image.getHeight(), 0,
					gameCanvas.assets.image.getHeight() / 2, gameCanvas.assets.image.getWidth(),
					gameCanvas.assets.image.getHeight() / 2, 17);
	}

	private static void finishPurchase() {
		// Type 0 always moves to the next level with the computed bonus. Types 1 and 3 reset
		// effects and stop sound on success, and types 2 and 4 reload the current level; otherwise
		// these types set asset state 5.
		switch (purchaseType) {
		default:
			break;

		case 0:
			gameCanvas.effects.reset();
			gameCanvas.completeStage(gameCanvas.currentLevel + 1, gameCanvas.computeBonus());
			gameCanvas.assets.setState((byte) 9);
			break;

		case 1:
			if (state == 3) {
				gameCanvas.effects.reset();
				gameCanvas.assets.stopSound();
			} else {
				gameCanvas.assets.setState((byte) 5);
			}
			break;

		case 2:
		case 4:
			if (state == 3) {
				gameCanvas.setLevel(gameCanvas.assets.levelIndex);
				gameCanvas.assets.setState((byte) 21);
			} else {
				gameCanvas.assets.setState((byte) 5);
			}
			break;

		case 3:
			if (state == 3) {
				gameCanvas.effects.reset();
				gameCanvas.assets.stopSound();
			} else {
				gameCanvas.assets.setState((byte) 5);
			}
			break;
		}
		// These resets run for every type, including -1, so the next purchase starts at the
		// prompt.
		state = 0;
		GameCanvas.menuActive = false;
		purchaseType = -1;
	}

	private static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
		// Resetting the clip to the full screen lets the labels at the bottom edge draw whatever
		// clip earlier drawing left behind.
		graphics.setClip(0, 0, 240, 320);
		// 16777215 is 0xFFFFFF, white on the black background.
		graphics.setColor(16777215);
		if (leftLabel != null)
			graphics.drawString(leftLabel, 0, 317, Graphics.BOTTOM | Graphics.LEFT);
		if (rightLabel != null)
			graphics.drawString(rightLabel, 240, 317, Graphics.BOTTOM | Graphics.RIGHT);

	}

	private static void prepareSms() {
		String commandPrefix;
		String commandSuffix = "108";
		Random random = new Random();
		int randomNum = random.nextInt();
		// nextInt may be negative, so the remainder lies in -2..2 and abs folds it into 0..2; for
		// example, -7 % 3 gives -1, which becomes 1.
		randomNum = Math.abs(randomNum % 3);
		System.out.println("&%*&%%&%*&%&%*&%^&*     " + randomNum);
		// pick one of the SMS channels at random
		switch (randomNum) {
		// Java requires commandPrefix to be definitely assigned, so default repeats case 0.
		default:
			commandPrefix = "9605";
			smsNumber = "106695883";
			break;

		case 0:
			commandPrefix = "9605";
			smsNumber = "106695883";
			break;

		case 1:
			commandPrefix = "J 240";
			smsNumber = "106610985";
			break;

		case 2:
			commandPrefix = "DG0006";
			smsNumber = "10668088";
			break;
		}
		// The body is the channel prefix, then a code for the type, then the "108" suffix. Types 1
		// and 2 share one code, and types 3 and 4 share another.
		switch (purchaseType) {
		default:
			break;

		case 0:
			smsContent = commandPrefix + "55600205" + commandSuffix;
			break;

		case 1:
		case 2:
			smsContent = commandPrefix + "55600206" + commandSuffix;
			break;

		case 3:
		case 4:
			smsContent = commandPrefix + "55600299" + commandSuffix;
			break;
		}
	}

	private static void sendSms() {
		prepareSms();
		Thread senderThread = new Thread(new SmsSender(smsNumber, smsContent));
		// The sending state is set first, so a sender that answers at once is not overwritten.
		state = 1;
		senderThread.start();
	}

	/**
	 * A failure only moves to state 2. On success, type 0 unlocks all stages with one message,
	 * types 1 and 2 need two counted sends, and types 3 and 4 set paidFlag; any other type changes
	 * nothing.
	 */
	public static void onSmsResult(boolean success) {
		if (success) {
			if (purchaseType == 0) {
				sentFlag = 1;
				for (int i = 0; i < GameCanvas.mapPaths.length; i++) {
					gameCanvas.stageCleared[i] = true;
					gameCanvas.saveScores();
				}
				state = 3;
				RecordStorage.saveCount(RecordStorage.countKey0, sentFlag);
				return;
			}
			if ((purchaseType == 1 || purchaseType == 2)) {
				sentFlag = 1;
				sentCount++;
				RecordStorage.saveCount(RecordStorage.countKey0, sentFlag);
				// On the first success sentCount is 1, so the prompt switches to row 2's text in
				// state 0 for a second confirm; on the second success the stages unlock.
				if (sentCount == 2) {
					for (int i = 0; i < GameCanvas.mapPaths.length; i++) {
						gameCanvas.stageCleared[i] = true;
						gameCanvas.saveScores();
					}
					purchaseResult = 5;
					RecordStorage.saveCount(RecordStorage.countKey4, purchaseResult);
					state = 3;
				} else {
					textView = new WrappedText(messageTable[2][1], 10, 10, 220, fontHeight, 280 / fontHeight, font);
					state = 0;
				}
				RecordStorage.saveCount(RecordStorage.countKey1, sentCount);
				return;
			}
			if ((purchaseType == 3 || purchaseType == 4)) {
				paidFlag = 1;
				state = 3;
				RecordStorage.saveCount(RecordStorage.countKey2, paidFlag);
				purchaseResult = -1;
				RecordStorage.saveCount(RecordStorage.countKey4, purchaseResult);
				return;
			}
		} else {
			state = 2;
		}
	}
}
