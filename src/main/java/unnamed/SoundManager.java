/*
 * Loads four sound resources into memory, one per call, then plays them through a pool of three
 * MIDP Players. loadSounds must be called until it returns true before play is used, because that
 * final call clears the slot table. The arrays soundData and soundTypes are indexed by sound,
 * while players, playerSounds and playing are indexed by slot. play reuses a slot that already
 * holds the sound or builds a new Player in a free slot. stopAll, refreshPlaying and releaseAll
 * maintain the shared slot state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    public static final String[] soundNames = new String[]{"theme_poly_16s", "complete", "explosion", "weapon_up"};
    public static final String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav"};
    public static final String[] fileExtensions = new String[]{".mid", ".wav"};
    private static Player[] players = new Player[3];
    private static byte[][] soundData;
    /**
     * Per sound, an index into mimeTypes and fileExtensions, or -1 when no resource loaded.
     */
    private static int[] soundTypes;
    /**
     * Per slot, the sound index its Player was built from, or -1 when the slot is empty.
     */
    private static int[] playerSounds;
    private static boolean[] playing;
    private static int loadCount = 0;

    // Loads one sound per call; returns true once all sounds have been attempted
    public static final boolean loadSounds() {
        // Post-increment, so the first call loads sound 0; calls after the fourth load nothing but
        // still return true.
        int loadIdx = loadCount++;

        try {
            if(loadIdx < 4) {
                soundData[loadIdx] = null;
                soundTypes[loadIdx] = -1;
                byte[] data = null;

                int i;
                // Tries ".mid" first, then ".wav", and stops at the first one that reads fully.
                for(i = 0; i < 2 && data == null; ++i) {
                    String filename = new StringBuffer().append(soundNames[loadIdx]).append(fileExtensions[i]).toString();
                    DataInputStream in = null;
                    ByteArrayOutputStream baos = null;

                    try { in = ResourceLoader.openResource(filename);
                        baos = new ByteArrayOutputStream();

                        int byteRead;
                        while((byteRead = in.read()) >= 0) {
                            baos.write(byteRead);
                        }

                        // Reached only if the whole stream was read; any exception leaves data
                        // null so the next extension is tried.
                        data = baos.toByteArray();
                    } catch (Throwable e) {
                    } finally {
                        try {
                            // If openResource threw, the resulting exception is swallowed here and
                            // the nested finally still closes baos.
                            in.close();
                        } catch (Exception e) {
                        } finally {
                            try {
                                baos.close();
                            } catch(Exception e) {
                            }
                        }
                    }
                }

                if(data != null) {
                    // The loop increments i once more after a success, so i-1 is the extension
                    // that worked: finding "complete.mid" leaves i at 1 and stores type 0 (midi).
                    soundTypes[loadIdx] = i-1;
                    soundData[loadIdx] = data;
                }
            }
        } catch (Throwable e) {
        }

        // Until this point playerSounds holds zeros from array creation, which would match sound
        // 0, so the slots are marked empty here.
        if(loadCount >= 4) {
            for(int i = 0; i < 3; ++i) {
                playerSounds[i] = -1;
            }

            return true;
        } else {
            return false;
        }
    }

    public static final void play(int soundIndex) {
                if(GameCanvas.soundOn) {
                    int slot = -1;
                    // Sounds whose resource was not found stay null and are silently ignored, and so
                    // is -1, which the stage passes where it has no sound.
                    if(soundIndex >= 0 && soundIndex < 4 && soundData[soundIndex] != null) {
                        slot = 0;

                        // Looks for a slot already holding this sound so its existing Player is
                        // restarted rather than recreated.
                        for(; slot < 3; ++slot) {
                            if(playerSounds[slot] == soundIndex) {
                                break;
                            }
                        }

                        // not yet loaded into any player slot
                        if(slot == 3) {
                            slot = -1;
                        }

                        if(slot == -1) {
                            // wav sounds use slot 0, the others slots 1 and 2
                            if(soundTypes[soundIndex] != 1) {
                                // A non-wav sound prefers slot 1 and falls back to slot 2; if both
                                // are flagged playing, slot stays -1 and the sound is dropped.
                                if(playing[1]) {
                                    if(!playing[2]) {
                                        slot = 2;
                                    }
                                } else {
                                    slot = 1;
                                }
                            } else if(!playing[0]) {
                                slot = 0;
                            }

                            if(slot != -1) {
                                // Stops and frees whatever Player occupied the chosen slot before
                                // it is replaced.
                                releasePlayer(slot);

                                try {
                                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), mimeTypes[soundTypes[soundIndex]]);
                                    playerSounds[slot] = soundIndex;
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }

                    // A slot still flagged as playing is not restarted; the flag clears only
                    // through stopAll or refreshPlaying.
                    if(slot != -1 && !playing[slot]) {
                        if(false) {
                            players[slot].setLoopCount(-1);
                        }

                        try {
                            players[slot].start();
                            playing[slot] = true;
                        } catch (Throwable e) {
                        }
                    }
                }
    }

    private static void releasePlayer(int slot) {
        if(players[slot] != null) {
            try {
                // Each step has its own try, so a failing stop does not prevent deallocate and
                // close.
                players[slot].stop();
            } catch (Throwable e) {
            }

            try {
                players[slot].deallocate();
            } catch (Throwable e) {
            }

            try {
                players[slot].close();
            } catch (Throwable e) {
            }

            players[slot] = null;
            playerSounds[slot] = -1;
        }
    }

    public static final void stopAll() {
        if(players != null) {
            for(int i = 0; i < 3; ++i) {
                if(players[i] != null) {
                    try {
                        players[i].stop();
                        playing[i] = false;
                        // Midi players are rewound so the next start plays from the beginning; wav
                        // players keep their position.
                        if(soundTypes[playerSounds[i]] == 0) {
                            players[i].setMediaTime(0L);
                        }
                    } catch (Throwable e) {
                    }
                }
            }

        }
    }

    public static final void refreshPlaying() {
        // Slots are left untouched while startup is pending; otherwise any Player no longer in the
        // STARTED state frees its slot for reuse.
        if(!GameCanvas.startupPending) {
            for(int i = 0; i < 3; ++i) {
                if(players[i] != null && players[i].getState() != Player.STARTED) {

                    playing[i] = false;
                }
            }

        }
    }

    public static final void releaseAll() {
        for(int i = 0; i < 3; ++i) {
            releasePlayer(i);
        }

    }

    static {
        // Sized for the four entries in soundNames and the three player slots.
        soundData = new byte[4][];
        soundTypes = new int[4];
        playerSounds = new int[3];
        playing = new boolean[3];
        new String("").getClass();
    }
}
