// Stand-in for the OpenAL 3D-audio library, which can't be had here: it keeps the values it is given and plays no sound.
package org.talvitia.openal;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SoundEnv {
	private static SoundEnv instance;

	private final Activity activity;
	final List<Buffer> buffers = new ArrayList<Buffer>();
	final List<Source> sources = new ArrayList<Source>();
	float listenerOrientation;

	private SoundEnv(Activity activity) {
		this.activity = activity;
	}

	public static synchronized SoundEnv getInstance(Activity activity) {
		if (instance == null)
			instance = new SoundEnv(activity);
		return instance;
	}

	/**
	 * Loads the sound "name.wav" from the app's assets; a missing sound throws.
	 */
	public Buffer addBuffer(String name) throws IOException {
		InputStream in = activity.getAssets().open(name + ".wav");
		in.close();
		Buffer buffer = new Buffer(name);
		buffers.add(buffer);
		return buffer;
	}

	public Source addSource(Buffer buffer) {
		Source source = new Source(buffer);
		sources.add(source);
		return source;
	}

	public void setListenerOrientation(float heading) {
		listenerOrientation = heading;
	}

	public void onLowMemory() {
	}

	public void stopAllSources() {
	}

	public void release() {
		sources.clear();
		buffers.clear();
		synchronized (SoundEnv.class) {
			if (instance == this)
				instance = null;
		}
	}
}
