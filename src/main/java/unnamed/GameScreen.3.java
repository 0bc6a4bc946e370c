/*
 * Builds and refreshes the menu screens, choosing each one from screenState. On a layout pass
 * (rebuildLayout set), beginMenu, the add calls and finishMenu lay out titles, options, list items
 * and prompts. Every pass also resets the soft-key labels and binds keys through pushState and
 * setPosition. After the switch, pending flags append key-to-action rows to the parallel arrays
 * commandKeys, commandActions and commandArgs at commandCount. Screens numbered from 500 are used
 * only when Game.isUnityActive(), and six of them (500, 506, 513, 516, 520, 523) are wait screens
 * that make one request call through instance with activeThread as its last argument, then animate
 * dots until a result arrives or a timeout fires.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable {

	private static final Integer NICKNAME_TYPE;
	private static final Integer RATE_GAME_TYPE;
	private static final Integer RECOMMEND_TYPE;

	/**
	 * Passed as the last argument of every request call made on the wait screens, and used as the
	 * holder of savedRank.
	 */
	public static final GameScreen activeThread;

	private volatile boolean running;

	/**
	 * Receiver of the request calls made from the wait screens.
	 */
	private static GameScreen instance;

	private static final Integer USER_STATS_TYPE;
	private static final Integer ADD_SCORE_TYPE;

	private static Image backgroundImage;
	private static Image backgroundImage2;

	private static Sprite[] activeSprites;
	private static byte[] entityRangeStarts;
	private static short[] entityParamB;
	/**
	 * When true on screen 16 or 17, buildMenu calls handleCommand(136, -1) and returns at once.
	 * Each layout pass of those screens clears it.
	 */
	private static boolean finished;
	private static boolean discardNextResult;
	private static int cursorIndex;
	/**
	 * Set from contentBottom - contentTop when screen 16 or 17 is laid out, then lowered by one on
	 * every pass, the layout pass included.
	 */
	private static int countdown;
	private static int contentTop;
	private static int contentBottom;
	/**
	 * When it is non-null and not empty, its text replaces string 99 in the prompt of screen 524.
	 */
	public static StringBuffer extraText;
	public static byte arrowWidth;
	public static Sprite player;
	/**
	 * Time in milliseconds from System.currentTimeMillis at which a cycled character is taken as
	 * final. -1 means no deadline is pending.
	 */
	public static long repeatDeadline;
	/**
	 * Text of the second entry field on screen 505, filled from altHost when that screen is laid
	 * out.
	 */
	public static StringBuffer editBuffer;
	public static String displayName;
	public static boolean waitScreenPainted;
	/**
	 * Text of the first entry field on screens 9 and 505. On screen 9 a non-empty buffer adds the
	 * confirm key.
	 */
	public static StringBuffer inputBuffer;
	/**
	 * String id for the left soft key, and -1 for none. buildMenu resets it, and rightKeyLabel, at
	 * the start of every pass.
	 */
	public static byte leftKeyLabel;
	public static boolean booleanC;
	public static String altHost;
	public static byte rightKeyLabel;
	public static boolean booleanD;
	/**
	 * Number of animated dots on a wait screen, kept within 0 to 7.
	 */
	public static int dotCount;
	/**
	 * Set when a wait screen is laid out. Cleared just before the request call goes out, so each
	 * layout pass makes at most one request call.
	 */
	public static boolean requestPending;
	/**
	 * String id used as the name shown on screens 3, 501, 502, 509, 511 and 512.
	 */
	public static int serviceNameId;
	public static String draftText;
	/**
	 * Prompt text for screens 507, 508, 510 and 514. Each of those screens clears it right after
	 * its layout uses it, so it must be set again before the next rebuild.
	 */
	public static String pendingText;
	public static int playerRank;
	public static boolean pageCommandsPending;
	/**
	 * -1 means no result is waiting. Any other value is passed to runPending on the next polling
	 * pass and then reset to -1.
	 */
	public static int resultScreen;
	/**
	 * Passed to beginMenu by most screens, and set back to true at the end of every pass that does
	 * not return early.
	 */
	public static boolean booleanH = true;
	public static int highScoreRank;
	public static boolean textCommandsPending;
	public static int previousScreen;
	public static boolean cursorCommandsPending;
	public static boolean secondFieldActive;
	/**
	 * -1 means none. Any other value moves a wait screen to 513 with this rank as highScoreRank.
	 */
	public static int queuedRank;
	public static boolean newCharPending;
	public static boolean selectCommandsPending;
	public static boolean blinkOn;
	/**
	 * Chooses between a full layout and a refresh of per-pass values on each call of buildMenu.
	 */
	public static boolean rebuildLayout;
	/**
	 * commandKeys, commandActions and commandArgs form one table: row n binds key commandKeys[n]
	 * to action commandActions[n] with argument commandArgs[n]. buildMenu only appends rows and
	 * never resets commandCount.
	 */
	public static int[] commandArgs;
	public static int[] commandActions;
	public static int[] commandKeys;
	/**
	 * Row indexes returned by addListItem during layout, so later passes can rewrite those rows
	 * with setMenuItem.
	 */
	public static int[] itemIndexes;
	/**
	 * -1 means no character is being cycled. Text entry screens reset it when their layout is
	 * built or when repeatDeadline passes.
	 */
	public static int charCycleIndex;
	public static int firstItem;
	public static int firstRow;
	public static int lastCharKey;
	public static int textLength;
	public static int blinkTicks;
	public static int cursorPos;
	public static int caretPos;
	public static int commandCount;
	/**
	 * Selects the screen that buildMenu builds. Wait screens may change it to 513 while polling.
	 */
	public static int screenState;
	/**
	 * Screen that 510 and 517 go back to. Screen 511 sets it to 511, and screens 512 and 514 set
	 * it to 3.
	 */
	public static int returnScreen;
	/**
	 * Rating picked on screen 519, sent by the request on screen 520 and shown again on screen
	 * 521.
	 */
	public static int selectedRating;
	public static final byte[][] animationData;

	public static final int[] runShotFrames;
	public static final int[] crouchCycleFrames;
	public static final int[] valueTable;
	public static final byte[] basicShotFrames;
	public static final byte[] soldierMeleeFrames;

	public static final byte[] soldierIdleFrames;

	public static final byte[] soldierFireFrames;

	public static final byte[] soldierChargeStartFrames;

	/**
	 * Rank held by a wait screen when a queued rank replaces highScoreRank while already on screen
	 * 513.
	 */
	public int savedRank;

	/**
	 * Builds or refreshes the current screen selected by screenState. With rebuildLayout set, the
	 * layout is rebuilt. Without it, only per-pass values such as changing labels, timers and soft
	 * keys are updated. Soft keys and extra input rows are set again on every pass.
	 */
	public static void buildMenu() {
		// Reset here so a screen that sets no label shows no soft key.
		leftKeyLabel = -1;
		rightKeyLabel = -1;
		// A one-slot argument array filled in before each call that formats a string with it.
		String[] labelArgs = new String[1];
		switch (screenState) {
			case 1:
				// String 6 or string 7, depending on Game.soundEnabled, fills the sound row.
				labelArgs[0] = "" + Game.getString(Game.soundEnabled ? 6 : 7);

				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), false);
					addTitle(Game.getString(1), null);
					addOption(Game.getString(2), 131, -1);
					itemIndexes[0] = addListItem(Game.getString(4), 124, -1, labelArgs);
					// Each row with action 4 carries a screenState value as its argument, such as
					// 21 here, which has its own case below.
					addOption(Game.getString(5), 4, 21);
					finishMenu();
				}
				// Called on every pass, not only on layout, so the sound row label follows
				// Game.soundEnabled after it is toggled. The row index saved in itemIndexes[0] on
				// the layout pass says which row to rewrite.
				setMenuItem(itemIndexes[0], Game.getString(4), labelArgs, 124, -1);

				leftKeyLabel = 8;
				rightKeyLabel = 9;

				cursorCommandsPending = true;
				selectCommandsPending = true;
				setPosition(7, 131);
				break;
			case 21:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(17), null);
					addMessage(Game.getString(21), null, true, true);
					finishMenu();
				}

				leftKeyLabel = 18;
				rightKeyLabel = 19;
				// Key 6 goes to action 110, and key 7 goes back to screen 1.
				pushState(6, 110, -1);
				pushState(7, 4, 1);
				break;
			case 10:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(37), null);

					// Levels are numbered from 1: with Game.maxLevel 3 the rows show "1", "2" and
					// "3" and carry the arguments 1, 2 and 3 for action 130. With a maxLevel of 0
					// or less, only the title is added.
					for (int i = 0; i < Game.maxLevel; i++) {
						labelArgs[0] = i + 1 + "";
						addListItem(Game.getString(13), 130, i + 1, labelArgs);
					}
					finishMenu();
				}

				leftKeyLabel = 8;
				rightKeyLabel = 9;

				cursorCommandsPending = true;
				selectCommandsPending = true;
				pushState(7, 4, 4);
				break;
			case 20:
				// Nothing is laid out here, and both soft-key labels stay at -1.
				break;
			case 2:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(23), null);
					// All five rows share action 112 and differ only in their argument, 1 to 5.
					addOption(Game.getString(24), 112, 1);
					addOption(Game.getString(25), 112, 2);
					addOption(Game.getString(26), 112, 3);
					addOption(Game.getString(27), 112, 4);
					addOption(Game.getString(28), 112, 5);
					finishMenu();

				}
				leftKeyLabel = 8;

				// When Game.hideBack is set, no back key is shown and no back state is pushed, so
				// rightKeyLabel stays -1.
				if (!Game.hideBack) {
					// Key 7 returns to screen 5.
					rightKeyLabel = 9;
					pushState(7, 4, 5);
				}

				cursorCommandsPending = true;
				selectCommandsPending = true;
				break;
			case 3:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(22), null);
					addOption(Game.getString(32), 4, 4);
					// The row using serviceNameId shows only while Unity is active and booleanC is
					// false, and the row with string 38 shows only while it is inactive. With
					// Unity active and booleanC set, neither row appears.
					if (Game.isUnityActive() && !booleanC) {
						addOption(Game.getString(serviceNameId), 4, 511);
					}
					if (!Game.isUnityActive()) {
						addOption(Game.getString(38), 4, 11);
					}
					addOption(Game.getString(39), 4, 5);
					addOption(Game.getString(42), 4, 6);
					addOption(Game.getString(60), 4, 7);
					finishMenu();

				}

				leftKeyLabel = 8;

				// Unlike most screens, the right soft key uses string 60, and key 7 opens screen
				// 7.
				rightKeyLabel = 60;
				cursorCommandsPending = true;
				selectCommandsPending = true;
				pushState(7, 4, 7);
				break;
			case 4:
				if (rebuildLayout) {

					// This runs before Game.stage is tested below, so the continue row (string 49)
					// depends on the stage read at this point.
					Game.loadProgress();

					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(32), null);
					addOption(Game.getString(48), 120, -1);
					if (Game.stage != -1)
						addOption(Game.getString(49), 121, -1);
					addOption(Game.getString(37), 4, 10);
					finishMenu();
				}

				leftKeyLabel = 8;
				rightKeyLabel = 9;

				cursorCommandsPending = true;
				selectCommandsPending = true;
				pushState(7, 4, 3);
				break;
			case 5: {
				String[] valueArgs = new String[1];
				// The settings value picks a string from 34 on, so a settingValue of 0 shows
				// string 34 and 1 shows string 35.
				valueArgs[0] = Game.getString(34 + Game.settingValue);

				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(39), null);
					itemIndexes[0] = addListItem(Game.getString(33), 123, -1, valueArgs);

					// valueArgs is reused: its first value has already gone into the row above, so
					// replacing it here affects only the sound row.
					valueArgs[0] = Game.getString(Game.soundEnabled ? 6 : 7);
					itemIndexes[1] = addListItem(Game.getString(4), 124, -1, valueArgs);
					// The row leading to screen 2 is left out only when Unity is active and
					// operatorCode is 0 or 1.
					if (Game.isUnityActive()) {
						if (Game.operatorCode != 1 && Game.operatorCode != 0)
							addOption(Game.getString(23), 4, 2);
					} else {
						addOption(Game.getString(23), 4, 2);
					}
					finishMenu();
				} else {
					// A refresh pass rewrites both rows in place at the indexes saved when the
					// layout was built.
					setMenuItem(itemIndexes[0], Game.getString(33), valueArgs, 123, -1);
					valueArgs[0] = Game.getString(Game.soundEnabled ? 6 : 7);
					setMenuItem(itemIndexes[1], Game.getString(4), valueArgs, 124, -1);
				}
				leftKeyLabel = 8;
				rightKeyLabel = 9;
				cursorCommandsPending = true;
				selectCommandsPending = true;
				pushState(7, 4, 3);
				break;
			}

			case 6:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(42), null);
					addOption(Game.getString(43), 4, 12);
					addOption(Game.getString(44), 4, 13);
					addOption(Game.getString(45), 4, 14);
					addOption(Game.getString(46), 4, 15);
					finishMenu();
				}

				leftKeyLabel = 8;
				rightKeyLabel = 9;

				cursorCommandsPending = true;
				selectCommandsPending = true;
				if (false) {
					pushState(7, 4, 1);
					break;
				}
				pushState(7, 4, 3);
				break;
			case 7:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(60), null);
					addMessage(Game.getString(17), null, true, true);
					finishMenu();
				}

				leftKeyLabel = 18;
				rightKeyLabel = 19;

				// Key 6 runs action 133, and key 7 goes back to screen 3.
				pushState(6, 133, -1);
				pushState(7, 4, 3);
				break;
			case 8:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(17), (String[]) null);
					addMessage(Game.getString(63), null, true, true);
					finishMenu();
				}

				leftKeyLabel = 18;
				rightKeyLabel = 19;

				// Key 6 runs action 135, and key 7 goes back to screen 4.
				pushState(6, 135, -1);
				pushState(7, 4, 4);
				break;
			case 11:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(38), (String[]) null);
					// Resets the scroll to the first row each time the layout is rebuilt.
					firstRow = 0;
					finishMenu();
				}

				// This screen has no left key and no select rows, only cursor rows and key 7 back
				// to screen 3.
				leftKeyLabel = -1;
				rightKeyLabel = 9;
				pushState(7, 4, 3);
				cursorCommandsPending = true;
				break;
			case 12:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(43), (String[]) null);
					addPrompt(Game.getString(50), null, false);
					finishMenu();
				}

				leftKeyLabel = -1;
				rightKeyLabel = 9;
				// Help pages bind page-scroll rows, and key 7 goes back to screen 6.
				pageCommandsPending = true;
				pushState(7, 4, 6);
				break;
			case 13:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(44), (String[]) null);
					String[] args = {Game.getString(52)};
					addPrompt(Game.getString(51), args, false);
					finishMenu();
				}

				leftKeyLabel = -1;
				rightKeyLabel = 9;
				pageCommandsPending = true;
				pushState(7, 4, 6);
				break;
			case 14:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(45), (String[]) null);
					addPrompt(Game.getString(54), null, false);
					finishMenu();
				}

				leftKeyLabel = -1;
				rightKeyLabel = 9;
				pageCommandsPending = true;
				pushState(7, 4, 6);
				break;
			case 15:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(46), (String[]) null);
					// The three arguments fill the placeholders of strings 47 and 55, the last of
					// them being a line break.
					String[] args = {Game.aboutName, Game.aboutDetail, "\n"};
					addPrompt(Game.getString(47) + "\n\n" + Game.getString(55), args, false);
					finishMenu();
				}

				leftKeyLabel = -1;
				rightKeyLabel = 9;
				pageCommandsPending = true;
				pushState(7, 4, 6);
				break;
			case 9:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(38), null);
					addOption(Game.getString(66), 134, 0);
					// The layout pass empties the buffer and draftText, so every visit to this
					// screen starts with blank text and the caret at 0.
					inputBuffer.setLength(0);
					inputBuffer.append(draftText = "");

					secondFieldActive = false;

					caretPos = textLength = 0;

					charCycleIndex = -1;
					lastCharKey = -1;
					repeatDeadline = -1;
					newCharPending = true;
					finishMenu();
				}

				leftKeyLabel = 8;
				setPosition(6, 114);

				// The confirm key (label 67, key 21 to action 134) appears only once at least one
				// character has been entered.
				if (inputBuffer.length() > 0) {
					rightKeyLabel = 67;
					pushState(21, 134, -1);
				}

				textCommandsPending = true;
				break;
			case 22: {
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(40), null);
					addPrompt(Game.getString(41), null, false);
					finishMenu();
				}

				leftKeyLabel = 8;

				rightKeyLabel = -1;

				pageCommandsPending = true;

				// Key 6 goes to screen 2 by default. When Game.language is not -1, it goes to
				// screen 19 instead, with a ten-second timer started.
				int i = 2;
				if (Game.language != -1) {
					Game.timers[0] = 10000;
					i = 19;
				}

				pushState(6, 4, i);
				break;
			}
			case 16:
			case 17:
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), false);

					// Screen 17 uses title 16 and prompt 58. Screen 16 uses title 56 and prompt
					// 57.
					String string = Game.getString(58);

					if (screenState != 16) {
						addTitle(Game.getString(16), null);
					} else {
						addTitle(Game.getString(56), null);
						string = Game.getString(57);
					}
					addPrompt(string, null, false);
					finishMenu();

					// The countdown starts at the distance between contentTop and contentBottom, so 40
					// and 200 give 160. It drops by one on every pass after that.
					countdown = (contentBottom - contentTop);

					finished = false;
				}
				// Because this runs on the layout pass too, the countdown is already one below
				// contentBottom - contentTop when that pass ends.
				countdown--;
				leftKeyLabel = 8;
				setPosition(6, 136);
				if (finished) {
					// The return skips the command rows and the reset of booleanH below for this
					// pass.
					handleCommand(136, -1);
					return;
				}
				break;
			case 19: {
				String[] values = new String[2];
				if (rebuildLayout) {
					// The timer starts at 10000 ms only on a layout pass, so refresh passes read
					// whatever remains of it.
					Game.timers[0] = 10000;
				}
				// remaining time in whole seconds, rounded up
				int sec = (Game.timers[0] + 999) / 1000;
				values[0] = "" + (Game.soundEnabled ? Game.getString(6) : Game.getString(7));
				// With 2500 ms left, (2500 + 999) / 1000 = 3 is shown. With 0 ms left, 0 is shown.
				values[1] = "" + Integer.toString(sec);
				if (rebuildLayout) {
					beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
					addTitle(Game.getString(29), null);
					addMessage(Game.getString(30), values, true, false);
					addPrompt(Game.getString(68), null, true);
					finishMenu();
				}

				// Once the timer reaches zero, Game.phase is set to 0 when Unity is inactive, and
				// loadCommunity() is called when it is active.
				if (Game.timers[0] == 0) {
					if (!Game.isUnityActive())
						Game.phase = 0;
					else
						loadCommunity();
				}

				// Called on every pass, so the sound label and the seconds shown follow the
				// current values.
				updateMessage(Game.getString(30), values, true);
				leftKeyLabel = 18;
				rightKeyLabel = 19;

				setPosition(6, 101);
				setPosition(7, 102);

				pageCommandsPending = true;
			}
			break;
			default:
				// the following screens exist only when Game.isUnityActive()
				if (Game.isUnityActive()) {
					switch (screenState) {
						case 500:
						case 506:
						case 513:
						case 516:
						case 520:
						case 523:
							// A fresh array of seven spaces makes the dot line keep the same width
							// however many dots are drawn.
							labelArgs = new String[1];
							char[] dots = new char[7];
							dots[0] = dots[1] = dots[2] = dots[3] = dots[4] = dots[5] = dots[6] = ' ';
							labelArgs[0] = new String(dots);

							if (!rebuildLayout) {
								GameScreen screen = activeThread;
								boolean wasRunning = screen.running;

								try {
									// A waiting result takes priority: runPending runs once for
									// it, and nothing else is polled on that pass.
									if (resultScreen != -1) {
										runPending(resultScreen);
										resultScreen = -1;
									} else if (waitScreenPainted) {
										// A queued rank switches this screen to 513 and remembers
										// the previous screen in previousScreen. When already on 513,
										// the old rank is kept in savedRank first.
										if (queuedRank != -1) {
											if (screenState == 513)
												screen.savedRank = highScoreRank;
											highScoreRank = queuedRank;
											queuedRank = -1;
											booleanD = true;
											previousScreen = screenState;
											screenState = 513;
										}

										if (requestPending) {
											System.out.println("connect");
											// requestPending is cleared before the request call, so a
											// request that throws is not sent again on the next
											// pass; the catch below swallows it and the screen
											// keeps polling.
											discardNextResult = false;
											requestPending = false;
											// Zeroed at send time, so the 20000 check below
											// measures from this request.
											Game.timers[7] = 0;
											System.gc();
											// Stays null except on screen 506 with an operatorCode
											// other than 2, where altHost is passed.
											String postParams = null;


											// Exactly one request call is made for the current
											// wait screen. Each call receives screen, the
											// activeThread instance, as its last argument.
											switch (screenState) {
												case 520:
													instance.requestItem(selectedRating, null, screen);
													break;


												case 506:
													if (Game.operatorCode != 2)
														postParams = altHost;

													instance.sendForm(draftText, postParams, screen);
													break;

												case 516:
													instance.requestPage((String) null, 0, screen);
													break;

												case 513:
													instance.requestRanking(highScoreRank, null, null, screen);
													break;

												case 523:
													instance.requestStatus(screen);
													break;

												case 500:
													instance.requestStart(screen);
													break;
											}
										} else {
											// Past 20000 on timers[7], string 75 is shown through
											// showError. Otherwise a dot is added each time
											// timers[1] runs down to 0, and timers[1] is set back
											// to 500 each time.
											if (Game.timers[7] > 20000) {
												System.out.println("TIMEOUT!!!");

												showError(Game.getString(75));
											} else if (Game.timers[1] == 0) {
												Game.timers[1] = 500;
												dotCount++;
												// The mask keeps dotCount within 0 to 7, so the
												// dot loop below never fills more than the seven
												// slots of dots.
												dotCount = dotCount & 7;
											}
										}
									} else {
										Game.timers[1] = 500;
										long currentTime = System.currentTimeMillis();

										dotCount = 0;
									}

								} catch (Throwable ex) {
									// errors while polling are ignored
								}
							} else {
								// The layout pass arms requestPending so the request goes out on a later
								// pass, once waitScreenPainted has been set.
								beginMenu(5, 5, menuWidth(), menuHeight(), false);
								addTitle(Game.getString(77), (String[]) null);
								addMessage(Game.getString(78), labelArgs, true, true);
								waitScreenPainted = false;
								requestPending = true;
								discardNextResult = false;
								finishMenu();
							}

							// On a layout pass requestPending is true, so the line keeps its seven
							// spaces. On a later pass with dotCount 3, dots[0] to dots[2] become
							// character 187 and four spaces remain.
							if (!requestPending) {
								for (int i = 0; i < dotCount; i++) {
									dots[i] = 187;
								}
								labelArgs[0] = new String(dots);
								updateMessage(Game.getString(78), labelArgs, true);
								leftKeyLabel = -1;
								// While waiting, only the right key (label 73) is offered, with
								// key 7 bound through setPosition(7, 207).
								rightKeyLabel = 73;
								setPosition(7, 207);
							}
							break;
						case 500 + 1:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), null);

								labelArgs[0] = Game.getString(serviceNameId);

								addPrompt(Game.getString(110), labelArgs, false);
								finishMenu();
								// Only this screen calls refreshLayout after finishMenu.
								refreshLayout();
							}
							leftKeyLabel = 8;
							rightKeyLabel = -1;

							pushState(6, 7, 0);

							pageCommandsPending = true;
							break;
						case 500 + 2:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(79), null);

								labelArgs[0] = Game.getString(serviceNameId);
								// Both rows are list items: the first uses action 201, and the
								// second uses action 200 with argument 1.
								addListItem(Game.getString(83), 201, -1, labelArgs);
								labelArgs[0] = Game.getString(82);
								addListItem(Game.getString(81), 200, 1, labelArgs);

								finishMenu();
							}

							leftKeyLabel = 3;
							rightKeyLabel = -1;

							cursorCommandsPending = true;
							selectCommandsPending = true;
							break;
						case 500 + 4:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(80), null);
								// The first row shows displayName with action 200 and argument 0,
								// and the second row uses the same action with argument 1.
								labelArgs[0] = displayName;

								addListItem(Game.getString(81), 200, 0, labelArgs);

								labelArgs[0] = Game.getString(82);

								addListItem(Game.getString(81), 200, 1, labelArgs);

								finishMenu();
							}

							leftKeyLabel = 3;
							rightKeyLabel = -1;

							cursorCommandsPending = true;
							selectCommandsPending = true;
							break;
						case 500 + 5:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), false);
								addTitle(Game.getString(84), (String[]) null);
								addOption(Game.getString(85), 134, 0);

								inputBuffer.setLength(0);
								// Unlike screen 9, this keeps the earlier draftText, and altHost
								// goes into editBuffer only when the second field exists.
								inputBuffer.append(draftText);
								if (Game.operatorCode != 2) {
									addOption(Game.getString(86), 134, 1);
									editBuffer.setLength(0);
									editBuffer.append(altHost);
								}

								// secondFieldActive picks which buffer is being edited. The caret and text
								// length start at the end of that buffer's text.
								caretPos = textLength = ((secondFieldActive) ? editBuffer : inputBuffer).length();
								finishMenu();
							}

							leftKeyLabel = 3;
							setPosition(6, 114);
							textCommandsPending = true;

							if (Game.operatorCode != 2) {
								// The extra bindings for keys 1 and 2 are added only when the
								// second field is shown.
								setPosition(1, 1);
								setPosition(2, 2);
							}

							// The right key depends on the buffer being edited: with text, label
							// 67 and key 21 run action 134. When empty, label 9 and key 7 go back
							// to screen 502.
							if ((secondFieldActive && editBuffer.length() > 0) || (!secondFieldActive && inputBuffer.length() > 0)) {
								rightKeyLabel = 67;
								pushState(21, 134, -1);
							} else {
								rightKeyLabel = 9;
								pushState(7, 4, 502);
							}
							break;
						case 500 + 9:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), null);
								labelArgs[0] = Game.getString(serviceNameId);

								addPrompt(Game.getString(110), labelArgs, false);
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = 9;

							// Key 6 runs action 7 with argument 0, and key 7 goes back to screen
							// 502.
							pushState(6, 7, 0);
							pushState(7, 4, 502);

							pageCommandsPending = true;
							break;
						case 500 + 7:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(87), (String[]) null);
								addPrompt(pendingText, null, false);
								pendingText = null;
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;
							pushState(6, 208, -1);

							pageCommandsPending = true;
							break;
						case 500 + 8:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(88), (String[]) null);
								addPrompt(pendingText, null, false);
								pendingText = null;
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;

							// Key 6 returns to the entry screen 505.
							pushState(6, 4, 505);

							pageCommandsPending = true;
							break;
						case 500 + 10:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), null);
								addPrompt(pendingText, null, false);
								pendingText = null;
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;
							// The target is read on every pass, so it follows any change to
							// returnScreen made after the layout was built.
							pushState(6, 4, returnScreen);

							pageCommandsPending = true;
							break;
						case 500 + 14:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(105), null);
								addPrompt(pendingText, null, false);
								pendingText = null;
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;

							// Set on every pass before key 6 leads to screen 516.
							returnScreen = 3;
							pushState(6, 4, 516);

							pageCommandsPending = true;
							break;
						case 500 + 15:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), null);
								addPrompt(Game.getString(108), null, false);
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;
							pushState(6, 4, 3);

							pageCommandsPending = true;
							break;
						case 500 + 17:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(96), (String[]) null);

								String messageText;
								// A positive rank is formatted into string 64: playerRank 12 fills
								// in "12". A rank of 0 or less drops the arguments and shows
								// string 65.
								if (playerRank > 0) {
									labelArgs[0] = playerRank + "";
									messageText = Game.getString(64);
								} else {
									labelArgs = null;
									messageText = Game.getString(65);
								}

								addMessage(messageText, labelArgs, false, false);

								firstRow = 0;
								finishMenu();
							}

							leftKeyLabel = -1;
							rightKeyLabel = 9;
							pushState(7, 4, returnScreen);

							cursorCommandsPending = true;
							break;
						case 500 + 18:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), (String[]) null);
								addPrompt(Game.getString(97), null, false);
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;

							pushState(6, 4, 511);

							pageCommandsPending = true;
							break;
						case 500 + 19:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(101), (String[]) null);

								// operatorCode 1 shows message 102 and strings 116 to 125 for
								// ratings 10 down to 1, with the cursor starting on the sixth row.
								// operatorCode 2 shows strings 111 to 115 for ratings 5 to 1. Any
								// other code shows strings 111 to 120 for ratings 10 to 1. All
								// rows use action 206.
								if (Game.operatorCode == 1) {
									addMessage(Game.getString(102), null, true, false);
									addOption(Game.getString(116), 206, 10);
									addOption(Game.getString(117), 206, 9);
									addOption(Game.getString(118), 206, 8);
									addOption(Game.getString(119), 206, 7);
									addOption(Game.getString(120), 206, 6);
									addOption(Game.getString(121), 206, 5);
									addOption(Game.getString(122), 206, 4);
									addOption(Game.getString(123), 206, 3);
									addOption(Game.getString(124), 206, 2);
									addOption(Game.getString(125), 206, 1);

									// setCursor at middle
									firstItem = 5;
									cursorPos = 5;

								} else if (Game.operatorCode == 2) {
									addOption(Game.getString(111), 206, 5);
									addOption(Game.getString(112), 206, 4);
									addOption(Game.getString(113), 206, 3);
									addOption(Game.getString(114), 206, 2);
									addOption(Game.getString(115), 206, 1);

								} else {

									addOption(Game.getString(111), 206, 10);
									addOption(Game.getString(112), 206, 9);
									addOption(Game.getString(113), 206, 8);
									addOption(Game.getString(114), 206, 7);
									addOption(Game.getString(115), 206, 6);
									addOption(Game.getString(116), 206, 5);
									addOption(Game.getString(117), 206, 4);
									addOption(Game.getString(118), 206, 3);
									addOption(Game.getString(119), 206, 2);
									addOption(Game.getString(120), 206, 1);
								}

								finishMenu();
							}

							leftKeyLabel = 3;
							rightKeyLabel = 9;

							cursorCommandsPending = true;
							selectCommandsPending = true;
							pushState(7, 4, 511);
							break;
						case 500 + 21:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(94), (String[]) null);
								// For an operatorCode other than 0, 1 and 2, this first value is
								// the one passed to the prompt.
								labelArgs[0] = "";

								if (Game.operatorCode != 1) {
									if (Game.operatorCode == 0) {
										// Maps selectedRating back to the label row 519 showed for it:
										// 10 gives string 111 and 1 gives string 120. This matches
										// the default list of screen 519.
										labelArgs[0] = "\n\n" + Game.getString(111 + (10 - selectedRating));
									} else if (Game.operatorCode == 2) {
										// With operatorCode 2, a selectedRating of 5 gives string
										// 111 and 1 gives string 115, matching the five-row list
										// of screen 519. No line breaks are prefixed in this case.
										labelArgs[0] = Game.getString(111 + (5 - selectedRating));
									}
								} else {
									// With operatorCode 1 the labels start at 116, so selectedRating 10
									// gives 116 and 1 gives 125.
									labelArgs[0] = "\n\n" + Game.getString(116 + (10 - selectedRating));
								}
								addPrompt(Game.getString(103), labelArgs, true);
								finishMenu();
							}

							leftKeyLabel = 106;

							rightKeyLabel = 9;

							// Key 6 continues to screen 511, and key 7 goes back to screen 519 to
							// pick again.
							pushState(6, 4, 511);
							pushState(7, 4, 519);
							pageCommandsPending = true;
							break;

						case 500 + 25:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), (String[]) null);
								addPrompt(Game.getString(100), null, false);
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;
							pushState(6, 4, 511);
							pageCommandsPending = true;
							break;
						case 500 + 11:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(serviceNameId), (String[]) null);

								// Screens that return through returnScreen (510 and 517) come back
								// to this menu after it has been shown.
								returnScreen = 511;
								addOption(Game.getString(91), 4, 516);
								addOption(Game.getString(94), 4, 519);

								// operatorCode 0 gets string 92 leading to screen 523 and an extra
								// row with action 205. operatorCode 1 gets string 93 leading to
								// screen 523. Other codes get neither row.
								if (Game.operatorCode != 0) {
									if (Game.operatorCode == 1) {
										addOption(Game.getString(93), 4, 523);
									}
								} else {
									addOption(Game.getString(92), 4, 523);
								}

								if (Game.operatorCode == 0) {
									addOption(Game.getString(121), 205, -1);
								}


								finishMenu();
							}

							leftKeyLabel = 3;
							rightKeyLabel = 9;

							cursorCommandsPending = true;
							selectCommandsPending = true;
							pushState(7, 4, 3);
							break;
						case 500 + 12:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), false);
								labelArgs[0] = Game.getString(serviceNameId);
								addMessage(Game.getString(107), labelArgs, true, true);
								finishMenu();
							}

							leftKeyLabel = 18;
							rightKeyLabel = 19;

							// Key 6 opens the ranking wait screen 513, and key 7 opens the page
							// wait screen 516. Either path later returns to screen 3.
							pushState(6, 4, 513);
							pushState(7, 4, 516);
							returnScreen = 3;
							break;
						case 500 + 22:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								addTitle(Game.getString(89), (String[]) null);
								addPrompt(Game.getString(104), null, false);
								finishMenu();
							}

							leftKeyLabel = 8;
							rightKeyLabel = -1;

							pushState(6, 4, 511);

							pageCommandsPending = true;
							break;
						case 500 + 24:
							if (rebuildLayout) {
								beginMenu(5, 5, menuWidth(), menuHeight(), booleanH);
								// Only operatorCode 0 (string 92) or 1 (string 93) gets a title.
								// Other codes show the prompt with no title.
								if (Game.operatorCode != 0) {
									if (Game.operatorCode == 1) {
										addTitle(Game.getString(93), (String[]) null);
									}
								} else {
									addTitle(Game.getString(92), (String[]) null);
								}
								labelArgs[0] = Game.getString(99);
								if (extraText != null && extraText.length() > 0) {
									labelArgs[0] = extraText.toString();
								}
								addPrompt(Game.getString(98), labelArgs, false);
								finishMenu();
							}

							leftKeyLabel = -1;
							rightKeyLabel = 9;

							pushState(7, 4, 511);

							pageCommandsPending = true;
							break;
					}
				}
				break;
		}
		// Each flag adds its rows once and then clears itself, so the rows belong only to this
		// pass. One pass can add up to 22 entries (3 + 4 + 4 + 11) at commandCount across the three
		// parallel arrays.
		if (selectCommandsPending) {
			selectCommandsPending = false;

			// Keys 6, 5 and 16 all map to action 3 with argument 0.
			commandKeys[commandCount] = 6;
			commandActions[commandCount] = 3;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 5;
			commandActions[commandCount] = 3;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 16;
			commandActions[commandCount] = 3;
			commandArgs[(commandCount++)] = 0;
		}

		if (cursorCommandsPending) {
			cursorCommandsPending = false;

			// Keys 1 and 13 map to action 1, and keys 2 and 19 map to action 2.
			commandKeys[commandCount] = 1;
			commandActions[commandCount] = 1;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 13;
			commandActions[commandCount] = 1;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 2;
			commandActions[commandCount] = 2;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 19;
			commandActions[commandCount] = 2;
			commandArgs[(commandCount++)] = 0;
		}

		if (pageCommandsPending) {
			pageCommandsPending = false;

			// These are the same keys as the cursor rows, bound instead to actions 6 and 5 for
			// page scrolling.
			commandKeys[commandCount] = 1;
			commandActions[commandCount] = 6;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 13;
			commandActions[commandCount] = 6;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 2;
			commandActions[commandCount] = 5;
			commandArgs[(commandCount++)] = 0;

			commandKeys[commandCount] = 19;
			commandActions[commandCount] = 5;
			commandArgs[(commandCount++)] = 0;
		}

		if (textCommandsPending) {
			textCommandsPending = false;

			// Keys 11 to 20 and key 9 all go to action 134 with argument -1, the action that the
			// entry rows of screens 9 and 505 also use.
			commandKeys[commandCount] = 11;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 12;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 13;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 14;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 15;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 16;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 17;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 18;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 19;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 20;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;
			commandKeys[commandCount] = 9;
			commandActions[commandCount] = 134;
			commandArgs[(commandCount++)] = -1;

			// This runs only on passes that add text rows, so blinkOn flips once every 8 such
			// passes.
			if (--blinkTicks <= 0) {
				blinkTicks = 8;
				blinkOn = !blinkOn;
			}

			// Once the deadline passes, the caret moves one place on, cycling ends (charCycleIndex
			// -1) and newCharPending is set, so the next key starts a new character.
			if (repeatDeadline != -1 && System.currentTimeMillis() > repeatDeadline) {
				repeatDeadline = -1;
				newCharPending = true;
				caretPos++;
				blinkOn = true;
				charCycleIndex = -1;
			}
		}

		// Reached by every pass except the one where screen 16 or 17 returns early.
		booleanH = true;
	}
}
