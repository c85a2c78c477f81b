/*
 * Holds a MIDlet's game start until its subscription license is checked. start2 lays PurchaseAct_
 * app properties over the built-in defaults and restores license state saved in a one-record
 * RecordStore. It then either starts the game through the listener or runs this canvas on a new
 * thread. That thread asks a license server over HTTP, saves the reply and either starts the game
 * or shows a message. While a message is on screen, paint wraps the text and draws the soft-key
 * labels, and keyPressed sends soft-key presses to performSoftKeyAction. All state sits in static
 * fields shared by these paths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SubscriptionCanvas extends Canvas implements Runnable {

	private static MIDlet midlet;
	private static Display display;
	private static LicenseListener listener;
	private static SubscriptionCanvas canvas;
	/**
	 * State code. 0 makes start2 run a new server check, 1 is set while that check runs, and 3 or
	 * 4 let start2 start the game at once. The message states 5, 6, 7, 8, 9 and 10 choose the soft
	 * keys in showMessage.
	 */
	private static byte state;
	/**
	 * License type from the server's reply. start2 accepts only 1 and 2 as valid, and any other
	 * value forces a new check.
	 */
	private static byte licenseType;
	private static String message;
	private static String storeName;
	/**
	 * Absolute expiry time in milliseconds. It stays -1 until a license is stored, which start2
	 * treats as already expired.
	 */
	private static long expiryTime;
	private static boolean isFirstLaunch;
	private static long accountId;
	/**
	 * Failed checks still tolerated. It is set to 5 after each valid license and decremented after
	 * the test when a check fails.
	 */
	private static byte retriesLeft;
	private static byte demoFlag;
	private static String purchaseUrl;
	/**
	 * Indexes into softKeyLabels for the two sides of the screen, where -1 means that side shows
	 * no label.
	 */
	private static byte leftKey;
	private static byte rightKey;
	private static final String[] softKeyLabels;
	/**
	 * Parallel to defaultProperties: entry i there is replaced by the app property "PurchaseAct_"
	 * plus propertyNames[i]. Later code reads the values by index, for example 4 for OneTimeCheck
	 * and 10 for SwapKeys.
	 */
	private static final String[] propertyNames;
	private static String[] defaultProperties;

	static {
		midlet = null;
		display = null;
		listener = null;
		canvas = null;
		state = 0;
		licenseType = 0;
		message = "";
		storeName = "";
		expiryTime = -1L;
		isFirstLaunch = true;
		accountId = -1L;
		retriesLeft = 0;
		demoFlag = 0;
		purchaseUrl = "http://www.games.example";
		leftKey = -1;
		rightKey = -1;
		softKeyLabels = new String[]{"Exit", "Continue", "Buy", "Goto", "Yes", "No"};
		propertyNames = new String[]{"Enable", "CheckURL", "BuyURL", "TimeToAdd", "OneTimeCheck", "Valid_LicenseMsg", "Network_UnavailMsg", "Demo_Msg", "UnsubMsg", "ErrorMsg", "SwapKeys", "BuyError", "NeedExit", "DemoEnable", "NeedConfirmation", "ExitConfirm", "NoServiceRepaint", "RequiresSleep"};
		defaultProperties = new String[]{"1", "http://license.games.example/prodmgr2/subscription", "http://license.games.example/prodmgr2/subscription", "86400000", "2678400000", "Validating License", "We are unable to validate your license. Please check your network settings and relaunch the application. You may press 'Continue' to play in demo mode.", "In demo mode you can experience only limited features. Press 'Buy' to purchase the game or press 'Continue' to play demo.", "You are no longer subscribed to this application.", "Unable to connect. Please try again later or press 'Goto' to visit www.games.example.", "no", "We are unable to identify your account. Please check your network settings and relaunch the application or press 'Goto' to visit www.games.example.", "yes", "1", "no", "This will exit the application. Do you want to continue?", "no", "no"};
	}

	/**
	 * The first call, while midlet is still null, stores the app and its Display. Later calls only
	 * clear isFirstLaunch, so the app passed then is ignored, and the callback is stored only on
	 * the first enabled launch.
	 */
	public static void start2(MIDlet app, LicenseListener callback) {
		if(midlet == null) {
			midlet = app;
			display = Display.getDisplay(app);
			isFirstLaunch = true;
		} else {
			isFirstLaunch = false;
		}

		boolean enabled = false;
		if(midlet != null) {
			// The check runs only when the PurchaseAct_Enable app property is exactly "1". If it
			// is missing, the game starts through the else branch.
			String enableProperty = midlet.getAppProperty("PurchaseAct_Enable");
			if(enableProperty != null && "1".equals(enableProperty)) {
				enabled = true;
			}
		}

		if(enabled) {
			if(isFirstLaunch) {
				// application properties override the built-in defaults
				for(int index = 0; index < propertyNames.length; ++index) {
					String value = midlet.getAppProperty("PurchaseAct_" + propertyNames[index]);
					if(value != null) {
						defaultProperties[index] = value;
					}
				}

				listener = callback;
				storeName = buildStoreName();
				// A bare "purchase_" name means MIDlet-Name could not be read, so no saved state
				// is loaded.
				if(!"purchase_".equals(storeName)) {
					RecordStore store = null;

					try {
						store = RecordStore.openRecordStore(storeName, true);
						// Only record 1 is read: long expiry, byte state, long account id and
						// three bytes, 20 bytes in all. If the read stops partway, the fields
						// already read keep their new values.
						if(0 != store.getNumRecords()) {
							ByteArrayInputStream byteStream = null;
							DataInputStream dataStream = null;

							try {
								byte[] record = store.getRecord(1);
								byteStream = new ByteArrayInputStream(record);
								dataStream = new DataInputStream(byteStream);
								expiryTime = dataStream.readLong();
								state = dataStream.readByte();
								accountId = dataStream.readLong();
								licenseType = dataStream.readByte();
								retriesLeft = dataStream.readByte();
								demoFlag = dataStream.readByte();
							} catch (Exception e) {
								if(byteStream != null) {
									try {
										byteStream.close();
									} catch (Exception closeError) {
										;
									}

									byteStream = null;
								}

								if(dataStream != null) {
									try {
										dataStream.close();
									} catch (Exception closeError) {
										;
									}

									dataStream = null;
								}
							} finally {
								if(byteStream != null) {
									try {
										byteStream.close();
									} catch (Exception closeError) {
										;
									}
								}

								if(dataStream != null) {
									try {
										dataStream.close();
									} catch (Exception closeError) {
										;
									}
								}

							}
						}
					} catch (RecordStoreFullException e) {
						;
					} catch (RecordStoreNotFoundException e) {
						;
					} catch (IllegalArgumentException e) {
						;
					} catch (RecordStoreException e) {
						;
					} finally {
						if(store != null) {
							try {
								store.closeRecordStore();
							} catch (Exception closeError) {
								;
							}
						}

					}
				}

				// For example, licenseType 1 whose expiryTime has passed gets state 0 here, so a
				// server check runs below.
				if((licenseType != 2 && licenseType != 1) || expiryTime <= System.currentTimeMillis()) {
					state = 0;
				}
			}

			// A new canvas is built on every call. State 0 moves to 1 and starts the check thread.
			// States 3 and 4 start the game and pass true when this is not the first launch. Every
			// other state returns and leaves the current screen as it is.
			canvas = new SubscriptionCanvas();
			switch(state) {
				case 0:
					state = 1;
					(new Thread(canvas)).start();
					return;
				case 3:
				case 4:
					listener.startGame(!isFirstLaunch);
					return;
				case 5:
				case 6:
				case 8:
				case 10:
					return;
				case 7:
				case 9:
				default:
					return;
			}
		} else {
			// With the check disabled, every call after the first tells the listener it is a
			// resumed start.
			boolean firstLaunch = isFirstLaunch;
			isFirstLaunch = false;
			callback.startGame(!firstLaunch);
		}
	}

	/**
	 * Shows text full screen with soft keys chosen by the current state. Keys are cleared before
	 * they are set because setSoftKey puts a label on a side according to which side is already
	 * taken. The order of the two calls therefore decides the layout.
	 */
	private void showMessage(String text) {
		message = text;
		display.setCurrent(this);
		this.setFullScreenMode(true);
		clearSoftKey((byte)1);
		clearSoftKey((byte)0);
		clearSoftKey((byte)2);
		clearSoftKey((byte)4);
		clearSoftKey((byte)5);
		if(state == 6) {
			setSoftKey((byte)1);
			setSoftKey((byte)2);
		} else if(state == 7) {
			setSoftKey((byte)1);
			setSoftKey((byte)0);
		} else if(state == 9) {
			setSoftKey((byte)0);
		} else if(state == 5) {
			setSoftKey((byte)0);
			setSoftKey((byte)2);
		} else if(state == 8) {
			setSoftKey((byte)0);
			setSoftKey((byte)3);
		} else if(state == 10) {
			setSoftKey((byte)5);
			setSoftKey((byte)4);
		}

		this.repaint();
		// With NoServiceRepaint set to "yes", the repaint is left pending and is not forced to
		// finish before return.
		if(!defaultProperties[16].toLowerCase().equals("yes")) {
			this.serviceRepaints();
		}
	}

	/**
	 * Draws white text on black, word-wrapped and centred, with line n at y = (font height + 1) *
	 * n. Anchor 17 is HCENTER|TOP; 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT for the soft-key
	 * labels.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(255, 255, 255);
		String text = message;
		int line = 1;

		// word-wrap the message to the screen width
		while(text.length() > 0) {
			if(text.startsWith(" ")) {
				text = text.substring(1);
			} else {
				int lineWidth = 0;
				int length = 0;
				boolean reachedEnd = false;
				int lastSpace = 0;

				// Adds character widths until the next character would pass the screen width. It
				// records the last space seen and whether the whole remaining text fit.
				for(int index = 0; index < text.length(); ++index) {
					int charWidth = graphics.getFont().charWidth(text.charAt(index));
					if(lineWidth + charWidth > this.getWidth()) {
						break;
					}

					lineWidth += charWidth;
					if(text.charAt(index) == 32) {
						lastSpace = index;
					}

					++length;
					if(index == text.length() - 1) {
						reachedEnd = true;
					}
				}

				// The line breaks at the last space unless all the remaining text fit. For
				// example, if "ab cd ef" fits only up to "ab cd e", lastSpace is 5. The line drawn
				// is "ab cd", and the leading space of " ef" is stripped on the next pass.
				if(lastSpace > 0 && !reachedEnd) {
					length = lastSpace;
				}

				graphics.drawSubstring(text, 0, length, this.getWidth() / 2, (graphics.getFont().getHeight() + 1) * line, 17);
				if(length >= text.length() - 1) {
					text = "";
				} else {
					text = text.substring(length);
				}

				++line;
			}
		}

		graphics.setColor(16777215);
		if(leftKey != -1) {
			graphics.drawString(softKeyLabels[leftKey], 0, this.getHeight(), 36);
		}

		if(rightKey != -1) {
			graphics.drawString(softKeyLabels[rightKey], this.getWidth(), this.getHeight(), 40);
		}

	}

	/**
	 * Runs on the thread from start2. It builds the query from CheckURL: sellId always, subNo only
	 * when CarrierDeviceId is non-empty, uaid only once an account id is known, and demo=false
	 * always.
	 */
	public final void run() {
		InputStream input = null;
		HttpConnection connection = null;
		StringBuffer url = new StringBuffer();
		byte result = -1;
		this.showMessage(defaultProperties[5]);

		try {
			url.append(defaultProperties[1]);
			url.append("?sellId=".concat(String.valueOf(String.valueOf(midlet.getAppProperty("Subscription_SellableEntityId")))));
			String deviceId = midlet.getAppProperty("CarrierDeviceId");
			if(deviceId != null && !deviceId.equals("")) {
				url.append("&subNo=".concat(String.valueOf(String.valueOf(deviceId))));
			}

			if(accountId != -1L) {
				url.append("&uaid=".concat(String.valueOf(String.valueOf(accountId))));
			}

			url.append("&demo=".concat(String.valueOf(String.valueOf("false"))));
			connection = (HttpConnection)Connector.open(url.toString());
			input = connection.openInputStream();
			// Any status other than 200 or 100 is thrown into the retry-or-error path below.
			if(connection.getResponseCode() != 200 && connection.getResponseCode() != 100) {
				throw new Exception();
			}

			ByteArrayOutputStream response = new ByteArrayOutputStream();

			int read;
			while((read = input.read()) != -1) {
				response.write(read);
			}

			byte[] data = response.toByteArray();
			response.close();

			// the reply is either "<licenseType>|<accountId>" or just "<licenseType>"
			try {
				String body;
				// Given the reply "2|12345", this gives license type 2 and account id 12345. A
				// reply with no '|' is read whole as the type and sets demoFlag. If parsing fails,
				// result stays -1.
				if((body = (new String(data)).trim()) != null && body.indexOf(124) != -1) {
					result = (byte)Integer.parseInt(body.substring(0, body.indexOf(124)));
					accountId = Long.parseLong(body.substring(body.indexOf(124) + 1));
					saveState();
				} else if(body != null && !body.equals("")) {
					result = (byte)Integer.parseInt(body);
					demoFlag = 1;
					saveState();
				}
			} catch (Exception e) {
				;
			}

			licenseType = result;
			// Type 2 gets OneTimeCheck milliseconds of validity (default 2678400000, 31 days).
			// Type 1 gets TimeToAdd (default 86400000, one day). Both reset retries and start the
			// game.
			if(result == 2) {
				retriesLeft = 5;
				state = 3;
				expiryTime = System.currentTimeMillis() + Long.parseLong(defaultProperties[4]);
				saveState();
				listener.startGame(false);
			} else if(licenseType == 1) {
				retriesLeft = 5;
				state = 3;
				expiryTime = System.currentTimeMillis() + Long.parseLong(defaultProperties[3]);
				saveState();
				listener.startGame(false);
			} else {
				retriesLeft = 0;
				state = 5;
				this.showMessage(defaultProperties[8]);
				saveState();
			}
		} catch (Exception e) {
			// With retriesLeft at 5, the next five failures still start the game. The sixth finds
			// 0, shows ErrorMsg in state 9 and does not save that state.
			if(retriesLeft-- > 0) {
				state = 3;
				saveState();
				listener.startGame(false);
			} else {
				state = 9;
				this.showMessage(defaultProperties[9]);
			}
		} finally {
			if(input != null) {
				try {
					input.close();
				} catch (Exception closeError) {
					;
				}
			}

			if(connection != null) {
				try {
					connection.close();
				} catch (Exception closeError) {
					;
				}
			}
		}

	}

	/**
	 * Sets state back to 0, so the next start2 call runs a new server check.
	 */
	public static void reset() {
		state = 0;
		canvas = null;
		listener = null;
	}

	/**
	 * Writes the 20-byte record in the order start2 reads it. It adds the record when the store is
	 * empty and otherwise overwrites record 1. Errors are swallowed, so a failed save leaves the
	 * old record in place.
	 */
	private static void saveState() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			// same field order as read back in start2
			dataStream.writeLong(expiryTime);
			dataStream.writeByte(state);
			dataStream.writeLong(accountId);
			dataStream.writeByte(licenseType);
			dataStream.writeByte(retriesLeft);
			dataStream.writeByte(demoFlag);
			byte[] record = byteStream.toByteArray();
			if(0 == store.getNumRecords()) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			dataStream.close();
			byteStream.close();
		} catch (IOException e) {
			;
		} catch (RecordStoreFullException e) {
			;
		} catch (RecordStoreNotFoundException e) {
			;
		} catch (IllegalArgumentException e) {
			;
		} catch (RecordStoreException e) {
			;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
					;
				}
			}

		}

	}

	/**
	 * Gives "purchase_" plus the trimmed, lower-cased MIDlet-Name cut to 20 characters, at most 29
	 * characters in all. If the name cannot be read, only the prefix is returned.
	 */
	private static String buildStoreName() {
		String name = "purchase_";

		try {
			if(midlet.getAppProperty("MIDlet-Name").trim().length() > 20) {
				name = name + midlet.getAppProperty("MIDlet-Name").trim().toLowerCase().substring(0, 20);
			} else {
				name = name + midlet.getAppProperty("MIDlet-Name").trim().toLowerCase();
			}
		} catch (Exception e) {
			;
		}

		return name;
	}

	/**
	 * With SwapKeys "no", labels 0, 2 and 5 (Exit, Buy, No) go left unless left is taken, and all
	 * other labels go right. With swapping on, 0, 2 and 5 go right unless right is taken, and
	 * others go left. For example, state 10 sets 5 on the left and then 4 (Yes) on the right.
	 */
	private static void setSoftKey(byte key) {
		if(defaultProperties[10].toLowerCase().equals("no")) {
			if(key != 0 && key != 2 && key != 5) {
				rightKey = key;
				return;
			}

			if(leftKey != -1) {
				rightKey = key;
				return;
			}
		} else if(key == 0 || key == 2 || key == 5) {
			if(rightKey == -1) {
				rightKey = key;
				return;
			}

			leftKey = key;
			return;
		}

		leftKey = key;
	}

	/**
	 * Only one side is cleared, and left is checked first.
	 */
	private static void clearSoftKey(byte key) {
		if(leftKey == key) {
			leftKey = -1;
		} else if(rightKey == key) {
			rightKey = -1;
		}

	}

	/**
	 * Acts only while some soft-key label shows. The directional game actions UP, DOWN, LEFT and
	 * RIGHT are ignored, and FIRE counts as the right soft key. Both SwapKeys branches test the
	 * same key codes, so swapping moves only the labels.
	 */
	public final void keyPressed(int keyCode) {
		if(leftKey != -1 || rightKey != -1) {
			int gameAction = 0;

			try {
				gameAction = this.getGameAction(keyCode);
			} catch (Exception e) {
				;
			}

			if(gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5) {
				if(defaultProperties[10].toLowerCase().equals("no")) {
					if(rightKey != -1 && (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == -7 || gameAction == 8)) {
						this.performSoftKeyAction(rightKey);
					} else if(leftKey != -1 && (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == -6 || keyCode == -8)) {
						this.performSoftKeyAction(leftKey);
						return;
					}
				} else if(rightKey != -1 && (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == -7 || gameAction == 8)) {
					this.performSoftKeyAction(rightKey);
				} else if(leftKey != -1 && (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == -6 || keyCode == -8)) {
					this.performSoftKeyAction(leftKey);
				}

			}
		}
	}

	/**
	 * Acts on a softKeyLabels index. Continue starts the game in state 4. Buy builds and opens the
	 * purchase URL. Exit quits the application. Goto opens purchaseUrl as it is set. Yes opens it
	 * at once, and No shows the demo message in state 6.
	 */
	private void performSoftKeyAction(byte key) {
		if(key == 1) {
			state = 4;
			listener.startGame(false);
		} else {
			if(key == 2) {
				try {
					String purchaseUrl = defaultProperties[2];
					// Without demo mode, Buy needs a known account id; if there is none, BuyError
					// is shown in state 8 with the fallback URL. The id, or -1 in demo mode, is
					// joined to BuyURL as decimal digits with no separator.
					if(demoFlag == 0) {
						if(accountId == -1L) {
							state = 8;
							SubscriptionCanvas.purchaseUrl = "http://www.games.example";
							canvas.showMessage(defaultProperties[11]);
							return;
						}

						purchaseUrl += accountId;
					} else {
						purchaseUrl += -1;
					}

					SubscriptionCanvas.purchaseUrl = purchaseUrl;
					// With NeedConfirmation set to "yes", the page opens only after Yes is pressed
					// on the ExitConfirm screen in state 10.
					if(!defaultProperties[14].toLowerCase().equals("yes")) {
						openPurchasePage();
						return;
					}

					state = 10;
					canvas.showMessage(defaultProperties[15]);
				} catch (Exception e) {
					;
				}

				return;
			}

			if(key == 0) {
				listener.exitApplication();
				return;
			}

			if(key == 3) {
				if(!defaultProperties[14].toLowerCase().equals("yes")) {
					openPurchasePage();
					return;
				}

				state = 10;
				canvas.showMessage(defaultProperties[15]);
				return;
			}

			if(key == 4) {
				openPurchasePage();
				return;
			}

			if(key == 5) {
				state = 6;
				this.showMessage(defaultProperties[7]);
			}
		}

	}

	/**
	 * Hands purchaseUrl to the platform. The application exits only when the request did not fail
	 * and either the platform requires an exit or NeedExit is anything but "no". Exceptions other
	 * than ConnectionNotFoundException and SecurityException do not count as failures.
	 */
	private static void openPurchasePage() {
		boolean failed = false;
		boolean mustExit = false;

		try {
			mustExit = midlet.platformRequest(purchaseUrl);
		} catch (ConnectionNotFoundException e) {
			failed = true;
		} catch (SecurityException e) {
			failed = true;
		} catch (Exception e) {
			;
		}

		// RequiresSleep "yes" pauses 100 ms after the request, before the exit decision.
		if(defaultProperties[17].toLowerCase().equals("yes")) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				;
			}
		}

		if(!failed && (mustExit || !defaultProperties[12].toLowerCase().equals("no"))) {
			listener.exitApplication();
		}

	}
}
