// Stand-in for the OpenAL 3D-audio library, which can't be had here: it keeps the values it is given and plays no sound.
package org.talvitia.openal;

public class Source {
	final Buffer buffer;
	float x, y, z;
	float pitch = 1;

	Source(Buffer buffer) {
		this.buffer = buffer;
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}
}
