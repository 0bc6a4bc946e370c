/*
 * Runs network requests for the game's online services on a worker thread and publishes their
 * outcomes through static fields. Requests wait in a queue of four aligned vectors (type, target,
 * string argument, id). run takes the oldest request under the object's lock, sleeps while the
 * queue is empty, and dispatches on the type. Each handler opens an HTTP connection, writes a
 * command name and its arguments with DataOutputStream, and reads back a status and a payload.
 * Unless the worker was stopped or discardNextResult is set, it then fills fields such as
 * itemTexts, highScores, displayName or pendingText and sets netState to a result code.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Instances play two roles: the worker that owns the request queue, and, in the high-score
 * handler, a plain holder for one parsed score table kept in the entry fields.
 */
public final class GameServices implements Runnable {
	/**
	 * Stop flag. run loops while it is false and returns after a wake-up once it is true. Any
	 * result computed after it becomes true is dropped.
	 */
	private volatile boolean running;
	
	/**
	 * Parallel FIFO queues in which entry k of each vector belongs to the same request. Producers
	 * must add to all four together, and run removes index 0 from all four under the same lock.
	 */
	private Vector requestTypes;
	private Vector requestTargets;
	private Vector requestArgs;
	private Vector requestIds;

	/**
	 * These are filled only on the temporary instance built from a getHighScore reply: entryCount
	 * entries of rank, name, score and details, with rank holding the player's own rank.
	 */
	public String[] entryNames;
	public int[] entryScores;
	public int rank;
	public int[] entryRanks;
	public String[] entryDetails;
	public int entryCount;
	private static final Integer HIGH_SCORES_TYPE, NICKNAME_TYPE, SET_NICKNAME_TYPE, RATE_GAME_TYPE, RECOMMEND_TYPE, REGISTER_TYPE, USER_STATS_TYPE, ADD_SCORE_TYPE;

	public static final int[][] brakeTable;
	public static final byte[] soldierChargeStartFrames;
	private static int bgTileHeight;
	private static GameServices instance;
	private static byte[] buffer;
	private static String[] inputLabels;
	private static String[] wrappedLines;
	private static boolean discardNextResult;
	/**
	 * Holds, for each label, the wrapped-line count of the labels before it. It is written by
	 * rebuildLines, so it must hold at least lastLabelIndex + 1 entries.
	 */
	private static int[] indexMap;
	private static int alertTimer;
	private static int contentWidth;
	private static int lastLabelIndex;
	public static MIDlet midlet;
	public static StringBuffer extraText;
	public static String displayName;
	public static String communityName;
	public static boolean unregistered;
	public static boolean resumeAfterSubmit;
	public static boolean scoreSubmitted;
	public static String draftText;
	public static String pendingText;
	public static int playerRank;
	public static int[] highScores;
	/**
	 * run writes a result code here after each handled reply. The worker reads it back only when
	 * restoring savedState after a score submission.
	 */
	public static int netState;
	public static String[] itemTexts;
	public static int highScoreRank;
	public static int savedState;
	public static boolean registerRejected;
	public static int pendingRank;
	public static int[] itemActions;
	public static int[] itemArgs;
	public static int returnState;

	public GameServices() {
		requestTypes = new Vector();
		requestTargets = new Vector();
		requestArgs = new Vector();
		requestIds = new Vector();
	}

	public void run() {
		while (!this.running) {
			Integer type;
			GameServices target;
			String arg;
			synchronized (this) {
				// Waiting in a loop means a wake-up with an empty queue, or an interrupt, goes
				// back to waiting unless the stop flag has been set.
				while (requestTypes.size() == 0) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}

					if (this.running) {
						return;
					}
				}

				type = (Integer) this.requestTypes.elementAt(0);
				target = (GameServices) this.requestTargets.elementAt(0);
				arg = (String) this.requestArgs.elementAt(0);
				((Integer) this.requestIds.elementAt(0)).intValue();
				// Removing inside the lock keeps the four vectors aligned with concurrent
				// producers. The network work below runs outside the lock, so producers are not
				// blocked during it.
				this.requestTypes.removeElementAt(0);
				this.requestTargets.removeElementAt(0);
				this.requestArgs.removeElementAt(0);
				this.requestIds.removeElementAt(0);
			}

			if (type == HIGH_SCORES_TYPE) {
				acknowledge(target);
				// The argument is "name|index". For example, "bob|3" gives name "bob" and index 3;
				// a missing '|' makes substring throw before any connection is opened.
				int sep = arg.indexOf("|");
				String name = arg.substring(0, sep);
				int index = Integer.parseInt(arg.substring(sep + 1));
				HttpConnection conn = null;
				DataOutputStream output = null;
				DataInputStream input = null;

				// the input stream stays open on success so the table can be read below
				try {
					conn = openConnection();
					output = openPostStream(conn, 1);
					output.writeUTF("getHighScore");
					output.writeInt(index);
					output.writeInt(10);
					if (name == null) {
						name = "";
					}

					output.writeUTF(name);
					input = openInputStream(conn);
					// A negative leading status drops the stream, so the table is skipped and the
					// failure path below sets 518.
					if (input.readInt() < 0) {
						input.close();
						input = null;
					}
				} catch (Exception e) {
					closeStreams(input, output, conn);
					input = null;
					output = null;
					conn = null;
				} finally {
					closeStreams(null, output, conn);
				}

				if (input != null) {
					// A fresh instance starts with entryCount 0, which guarantees the arrays below
					// are allocated for any positive count.
					GameServices scoreTable = new GameServices();
					int count;

					try {
						// Reply layout after the status is a string, an int, the player's rank, an
						// int, then count entries of rank, name, score and details.
						input.readUTF();
						input.readInt();
						scoreTable.rank = input.readInt();
						input.readInt();
						count = input.readInt();
						Vector ranks = new Vector();
						Vector names = new Vector();
						Vector scores = new Vector();
						Vector details = new Vector();
						for (int i = 0; i < count; ++i) {
							ranks.addElement(new Integer(input.readInt()));
							names.addElement(input.readUTF());
							scores.addElement(new Integer(input.readInt()));
							details.addElement(input.readUTF());
						}

						// With count 0 the arrays stay null and entryCount stays 0, which the copy
						// loop and the empty branch below rely on.
						if (count > scoreTable.entryCount) {
							scoreTable.entryRanks = new int[count];
							scoreTable.entryNames = new String[count];
							scoreTable.entryScores = new int[count];
							scoreTable.entryDetails = new String[count];
						}

						scoreTable.entryCount = count;

						for (int i = 0; i < scoreTable.entryCount; ++i) {
							scoreTable.entryRanks[i] = ((Integer) ranks.elementAt(i)).intValue();
							scoreTable.entryNames[i] = (String) names.elementAt(i);
							scoreTable.entryScores[i] = ((Integer) scores.elementAt(i)).intValue();
							scoreTable.entryDetails[i] = null;
							scoreTable.entryDetails[i] = (String) details.elementAt(i);
						}
					} catch (IOException e) {
						// Marks a truncated reply, so the success branch is skipped and 518 is
						// reported instead.
						count = -1;
					} finally {
						try {
							input.close();
						} catch (IOException e) {
						}
					}

					if (count > -1 && !this.running) {
						boolean targetStopped = target.running;

						// When discardNextResult is set, this result is discarded and the flag is
						// cleared. It suppresses exactly one pending outcome.
						if (!discardNextResult) {
							int ownRank;
							// For example, three entries produce itemTexts and highScores of
							// length 3 plus the reply's rank. An empty table clears both and
							// reports rank -1.
							if (scoreTable.entryCount != 0) {
								int i = 0;
								itemTexts = new String[scoreTable.entryCount];
								highScores = new int[scoreTable.entryCount];

								for (; i < scoreTable.entryScores.length; ++i) {
									itemTexts[i] = scoreTable.entryNames[i];
									highScores[i] = scoreTable.entryScores[i];
								}

								ownRank = scoreTable.rank;
							} else {
								itemTexts = null;
								highScores = null;
								ownRank = -1;
							}

							playerRank = ownRank;
							netState = 517;
						} else {
							discardNextResult = false;
						}
						// continue skips the failure block, so a parsed table never also reports
						// 518.
						continue;
					}
				}

				// Reached when the connection, the status check or the parsing failed.
				if (!this.running) {
					boolean targetStopped = target.running;
					if (!discardNextResult) {
						netState = 518;
					} else {
						discardNextResult = false;
					}
				}
			} else if (type == NICKNAME_TYPE) {
				StringBuffer nicknameBuffer = new StringBuffer();
				// A positive status means the buffer holds the nickname. Status -40 and any other
				// non-positive value lead to different codes below.
				int status = fetchField("nickname", nicknameBuffer);
				if (!this.running) {
					if (status > 0) {
						String name = nicknameBuffer.toString();
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							communityName = name;
							displayName = communityName;
							// A 14-character name becomes its first 10 characters plus "...", 13
							// in all, while communityName keeps the full name.
							if (displayName.length() > 10) {
								displayName = new StringBuffer().append(displayName.substring(0, 10)).append("...").toString();
							}

							showMessage(communityName);
							netState = 504;
						} else {
							discardNextResult = false;
						}
					} else {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							int next;
							// Only a status other than -40 also calls resetSession before
							// reporting 501.
							if (status != -40) {
								next = 501;
								resetSession();
							} else {
								next = 502;
							}

							netState = next;
						} else {
							discardNextResult = false;
						}
					}
				}
			} else if (type == SET_NICKNAME_TYPE) {
				HttpConnection conn = null;
				DataOutputStream output = null;
				DataInputStream input = null;
				// The reply status is read but no shared field changes and no netState code is
				// set.
				try {
					conn = openConnection();
					output = openPostStream(conn, 1);
					output.writeUTF("SetUserProp");
					output.writeUTF("nickname");
					output.writeUTF(arg);
					input = openInputStream(conn);
					input.readInt();
				} catch (Exception e) {
				} finally {
					closeStreams(input, output, conn);
				}
			} else if (type == RECOMMEND_TYPE) {
				acknowledge(target);
				DataInputStream input = null;
				DataOutputStream output = null;
				Connection conn = null;
				Vector games = null;

				try {
					HttpConnection http = openConnection();
					conn = http;
					output = openPostStream(http, 1);
					output.writeUTF("M7RecommendGame");
					input = openInputStream(http);
					// Reply layout is a positive status, a count, then count strings. A negative
					// count throws, which sets games to null and reports 525.
					if (input.readInt() > 0) {
						int index = 0;
						int count = input.readInt();
						if (count < 0) {
							throw new IOException();
						}
						games = new Vector();

						while (index < count) {
							++index;
							games.addElement(input.readUTF());
						}
					}
				} catch (Exception e) {
					games = null;
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}

					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}

					if (conn != null) {
						try {
							conn.close();
						} catch (IOException e) {
						}
					}

				}

				if (!this.running) {
					if (games != null) {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							if (games.size() != 0) {
								extraText = new StringBuffer();
								int size = games.size();
								// For example, ["A","B","C"] gives "A, B and C.", ["A","B"] gives
								// "A and B." and ["A"] gives "A.".
								if (size > 2) {
									for (int i = 0; i < size - 2; ++i) {
										extraText.append(new StringBuffer().append(games.elementAt(i)).append(", ").toString());
									}
								}

								if (size > 1) {
									extraText.append(new StringBuffer().append(games.elementAt(size - 2)).append(" and ").toString());
								}

								extraText.append(new StringBuffer().append(games.elementAt(size - 1)).append(".").toString());
							} else {
								extraText = null;
							}

							netState = 524;
						} else {
							discardNextResult = false;
						}
					} else {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							netState = 525;
						} else {
							discardNextResult = false;
						}
					}
				}
			} else if (type == USER_STATS_TYPE) {
				acknowledge(target);
				DataOutputStream output = null;
				DataInputStream input = null;
				Connection conn = null;
				Hashtable stats = null;

				try {
					HttpConnection http = openConnection();
					conn = http;
					output = openPostStream(http, 1);
					output.writeUTF("M7GetUserStats");
					output.writeUTF(arg);
					input = openInputStream(http);
					// Reply layout is a positive status, a count, then count key and value string
					// pairs. A repeated key keeps its last value.
					if (input.readInt() > 0) {
						int count = input.readInt();
						int index = 0;
						if (count < 0) {
							throw new IOException();
						}
						stats = new Hashtable();

						while (index < count) {
							++index;
							stats.put(input.readUTF(), input.readUTF());
						}
					}
				} catch (Exception e) {
					stats = null;
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}

					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}

					if (conn != null) {
						try {
							conn.close();
						} catch (IOException e) {
						}
					}

				}

				if (!this.running && stats != null && stats.size() != 0 && !arg.equals("")) {
					arg.equals("GLOBAL_VIEW");
				}
			} else if (type == ADD_SCORE_TYPE) {
				String details = null;
				acknowledge(target);
				StringBuffer sb = new StringBuffer();
				// The argument is "index|name|details" or "index|name". "2|bob|lvl5" gives index
				// 2, name "bob" and details "lvl5"; "2|bob" leaves details null, which is sent as
				// "".
				int sep = arg.indexOf("|");
				int sep2 = arg.indexOf("|", sep + 1);
				int index = Integer.parseInt(arg.substring(0, sep));
				String playerName;
				if (sep2 != -1) {
					playerName = arg.substring(sep + 1, sep2);
					details = arg.substring(sep2 + 1);
				} else {
					playerName = arg.substring(sep + 1);
				}

				// Starts at -1, so any exception before the status is read takes the failure
				// branch and reports 515.
				int status = -1;
				DataInputStream input = null;
				DataOutputStream output = null;
				HttpConnection conn = null;

				try {
					conn = openConnection();
					output = openPostStream(conn, 1);
					output.writeUTF("addHighScore");
					output.writeInt(index);
					if (playerName == null) {
						playerName = "";
					}

					output.writeUTF(playerName);
					if (details == null) {
						details = "";
					}

					output.writeUTF(details);
					input = openInputStream(conn);
					status = input.readInt();
					sb.append(input.readUTF());
				} catch (Exception e) {
				} finally {
					closeStreams(input, output, conn);
				}

				if (!this.running) {
					if (status >= 0) {
						String message = sb.toString();
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							highScoreRank = -1;
							// Without resumeAfterSubmit, showMessage receives "-1" and 514 is
							// reported. Otherwise the state saved before submitting is restored
							// and savedState is cleared to -1.
							if (!resumeAfterSubmit) {
								showMessage(String.valueOf(highScoreRank));
								pendingText = message;
								netState = 514;
							} else {
								resumeAfterSubmit = false;
								pendingRank = -1;
								netState = savedState;
								savedState = -1;
								// A restored 513 becomes -1 and marks the score as submitted, with
								// highScoreRank taken from the target's entryCount.
								if (netState == 513) {
									highScoreRank = target.entryCount;
									netState = -1;
									scoreSubmitted = true;
								}
							}
						} else {
							discardNextResult = false;
						}
					} else {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							// Moves the current highScoreRank into pendingRank before clearing it.
							pendingRank = highScoreRank;
							highScoreRank = -1;
							netState = 515;
						} else {
							discardNextResult = false;
						}
					}
				}
			} else if (type == REGISTER_TYPE) {
				String lastField = null;
				// 124 is the char code of '|', and the last one splits the argument. "a|b|c" sends
				// "a|b" plus "c", while an argument without '|' is sent alone.
				int sep = arg.lastIndexOf(124);
				if (sep >= 0) {
					String name = arg.substring(0, sep);
					lastField = arg.substring(sep + 1);
					arg = name;
				}

				// Starts at 0, so a failed connection or read falls into the non-positive branch
				// and reports 509.
				int status = 0;
				StringBuffer result = new StringBuffer();
				DataOutputStream output = null;
				HttpConnection conn = null;
				DataInputStream input = null;

				try {
					conn = openConnection();
					output = openPostStream(conn, 1);
					output.writeUTF("REGISTERUSER");
					output.writeUTF(arg);
					if (lastField != null) {
						output.writeUTF(lastField);
					}

					input = openInputStream(conn);
					status = input.readInt();
					result.append(input.readUTF());
				} catch (Exception e) {
				} finally {
					closeStreams(input, output, conn);
				}

				if (!this.running) {
					String message = result.toString();
					if (status <= 0) {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							pendingText = message;
							returnState = -1;
							int next;
							// Statuses from -39 to 0 reset the session and report 509. Status -40
							// and below report 508 with returnState 505, and registerRejected is
							// set only for exactly -45.
							if (status <= 0 && status > -40) {
								next = 509;
								resetSession();
							} else {
								next = 508;
								returnState = 505;
								if (status == -45) {
									registerRejected = true;
								} else {
									registerRejected = false;
								}
							}

							netState = next;
						} else {
							discardNextResult = false;
						}
					} else {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							// Success takes the name from draftText rather than from the request
							// argument, so draftText must still hold the submitted name.
							communityName = draftText;
							displayName = draftText;
							pendingText = message;
							unregistered = false;
							showMessage(communityName);
							netState = 507;
						} else {
							discardNextResult = false;
						}
					}
				}
			} else if (type == RATE_GAME_TYPE) {
				acknowledge(target);
				// "5|note" sends index 5 followed by "note", while "5" sends only the index. A
				// non-numeric index throws NumberFormatException out of run.
				int sep = arg.indexOf("|");
				String secondArg = null;
				int index;
				if (sep != -1) {
					index = Integer.parseInt(arg.substring(0, sep));
					secondArg = arg.substring(sep + 1);
				} else {
					index = Integer.parseInt(arg);
				}
				HttpConnection conn = null;
				DataInputStream input = null;
				int status = 0;
				DataOutputStream output = null;
				try {
					conn = openConnection();
					output = openPostStream(conn, 1);
					output.writeUTF("RATEGAME");
					output.writeInt(index);
					if (secondArg != null) {
						output.writeUTF(secondArg);
					}

					input = openInputStream(conn);
					status = input.readInt();
				} catch (Exception e) {
				} finally {
					closeStreams(input, output, conn);
				}

				if (!this.running) {
					// Status starts at 0, so a failed request reports 522 just like a non-positive
					// reply.
					if (status > 0) {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							netState = 521;
						} else {
							discardNextResult = false;
						}
					} else {
						boolean targetStopped = target.running;
						if (!discardNextResult) {
							netState = 522;
						} else {
							discardNextResult = false;
						}
					}
				}
			}
		}

	}

	/**
	 * For each i from 0 to lastLabelIndex, it wraps the labels before i joined with "\n" and
	 * stores the line count in indexMap[i], which is 0 for i = 0 because the text is empty. Only
	 * labels 0 to lastLabelIndex - 1 are appended, so wrappedLines covers those. With two labels
	 * and lastLabelIndex 1, indexMap gets 0, then the line count of "A\n". Nothing happens while
	 * inputLabels is null.
	 */
	private static void rebuildLines() {
		StringBuffer text = new StringBuffer();
		if (inputLabels != null) {
			for (int i = 0; i <= lastLabelIndex; ++i) {
				String[] lines = DrawUtils.wrapText(text.toString(), contentWidth, null);
				indexMap[i] = !text.toString().equals("") ? lines.length : 0;
				if (i < lastLabelIndex) {
					text.append(inputLabels[i] + "\n");
				}
			}

			wrappedLines = DrawUtils.wrapText(text.toString(), contentWidth, null);
		}

	}

	/**
	 * Action and argument are narrowed to short before storing. For example, 40000 becomes -25536.
	 * Every call rewraps all labels.
	 */
	private static void setMenuItem(int i, String str, String[] list, int y, int rowArg) {
		inputLabels[i] = DrawUtils.formatText(str, list);
		itemActions[i] = (short) y;
		itemArgs[i] = (short) rowArg;
		rebuildLines();
	}

	/**
	 * Delegates with a null final argument.
	 */
	public static int renderText(String text, int x, int y) {
		return renderText(text, x, y, null);
	}

	/**
	 * The URL comes from the MIDlet property UNITYENTRYPOINT, trimmed. A missing property makes
	 * trim throw NullPointerException, which the handlers in run catch as Exception.
	 */
	public static HttpConnection openConnection() throws IOException {
		return (HttpConnection)Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());

	}

	/**
	 * Delegates with 0 as the third argument.
	 */
	public static void placeAt(int x, int y) {
		placeAt(x, y, 0);
	}
}
