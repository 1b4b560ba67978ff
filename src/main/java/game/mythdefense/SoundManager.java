package game.mythdefense;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Audio behind GameManager.soundManager: one music track (res/raw id) on a MediaPlayer and sound
 * effects (res/raw ids) on a SoundPool, each effect loaded on its first use. pauseAll() pauses all
 * audio while the game is hidden, resumeAll() resumes it. update(dt) is called once per frame.
 */
public class SoundManager {

    private static final String TAG = "SoundManager";
    private static final int MAX_STREAMS = 8;

    private final Context context;
    private MediaPlayer music;
    private int musicId = -1;
    /** The music should be playing (started and not stopped). */
    private boolean musicOn;
    private boolean paused;

    private SoundPool pool;
    /** res/raw id -> SoundPool sample id. */
    private final SparseArray<Integer> samples = new SparseArray<Integer>();
    /** SoundPool sample ids whose loading has finished. */
    private final SparseBooleanArray loaded = new SparseBooleanArray();
    /** Plays asked for while their sample was still loading: {sampleId, left, right, loop}. */
    private final List<float[]> pending = new ArrayList<float[]>();
    private final List<Integer> streams = new ArrayList<Integer>();

    public SoundManager(Context context) {
        this.context = context;
    }

    /** Pauses the music and every playing effect. */
    public synchronized void pauseAll() {
        paused = true;
        if (music != null && music.isPlaying()) {
            music.pause();
        }
        if (pool != null) {
            pool.autoPause();
        }
    }

    /** Resumes what pauseAll() paused. */
    public synchronized void resumeAll() {
        paused = false;
        if (music != null && musicOn && !music.isPlaying()) {
            music.start();
        }
        if (pool != null) {
            pool.autoResume();
        }
    }

    /** Stops the music; with release the track is dropped, otherwise it stays ready to start again. */
    public synchronized void stopMusic(boolean release) {
        musicOn = false;
        if (music == null) {
            return;
        }
        try {
            if (release) {
                music.release();
                music = null;
                musicId = -1;
            } else if (music.isPlaying()) {
                music.pause();
                music.seekTo(0);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "stopMusic", e);
            music = null;
            musicId = -1;
        }
    }

    /** Stops every effect that is playing or waiting for its sample. */
    public synchronized void stopSounds() {
        pending.clear();
        if (pool != null) {
            for (int stream : streams) {
                pool.stop(stream);
            }
        }
        streams.clear();
    }

    public synchronized void playMusic(int resId, boolean loop) {
        if (music != null && musicId == resId) {
            music.setLooping(loop);
            musicOn = true;
            if (!paused && !music.isPlaying()) {
                music.start();
            }
            return;
        }
        stopMusic(true);
        MediaPlayer player;
        try {
            player = MediaPlayer.create(context, resId);
        } catch (RuntimeException e) {
            player = null;
        }
        if (player == null) {
            Log.w(TAG, "music " + resId + " could not be prepared");
            return;
        }
        music = player;
        musicId = resId;
        musicOn = true;
        music.setLooping(loop);
        if (!paused) {
            music.start();
        }
    }

    public void playSound(int resId) {
        play(resId, 1.0f, 1.0f, 0);
    }

    /**
     * Plays an effect at a place on screen: pan runs from 0.5 (left edge) through 0 (centre) to
     * -0.5 (right edge); loop is SoundPool's repeat count (0 plays once).
     */
    public void playPositionalSound(int resId, float volume, float pan, int loop) {
        float left = volume * Math.min(1.0f, 1.0f + 2.0f * pan);
        float right = volume * Math.min(1.0f, 1.0f - 2.0f * pan);
        play(resId, Math.max(0.0f, left), Math.max(0.0f, right), loop);
    }

    /** Called every frame: lets the positional-sound limiter recover. */
    public void update(float dt) {
        if (SoundThrottle.instance != null) {
            SoundThrottle.instance.update(dt);
        }
    }

    private synchronized void play(int resId, float left, float right, int loop) {
        if (paused) {
            return;
        }
        if (pool == null) {
            pool = new SoundPool.Builder()
                    .setMaxStreams(MAX_STREAMS)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    onLoaded(sampleId, status == 0);
                }
            });
        }
        Integer sample = samples.get(resId);
        if (sample == null) {
            int id;
            try {
                id = pool.load(context, resId, 1);
            } catch (RuntimeException e) {
                id = 0;
            }
            if (id == 0) {
                Log.w(TAG, "sound " + resId + " could not be loaded");
                return;
            }
            sample = id;
            samples.put(resId, sample);
        }
        if (loaded.get(sample)) {
            start(sample, left, right, loop);
        } else {
            pending.add(new float[]{sample, left, right, loop});
        }
    }

    private synchronized void onLoaded(int sampleId, boolean ok) {
        if (ok) {
            loaded.put(sampleId, true);
        }
        for (Iterator<float[]> it = pending.iterator(); it.hasNext(); ) {
            float[] p = it.next();
            if ((int) p[0] == sampleId) {
                it.remove();
                if (ok && !paused) {
                    start(sampleId, p[1], p[2], (int) p[3]);
                }
            }
        }
        if (!ok) {
            Log.w(TAG, "sample " + sampleId + " failed to load");
        }
    }

    private void start(int sampleId, float left, float right, int loop) {
        int stream = pool.play(sampleId, left, right, 1, loop, 1.0f);
        if (stream != 0) {
            streams.add(stream);
            if (streams.size() > MAX_STREAMS) {
                streams.remove(0);
            }
        }
    }
}
