// Stand-in for the OpenAL 3D-audio library, which can't be had here: it keeps the values it is given and plays no sound.
package org.talvitia.openal;

public class Buffer {
	final String name;

	Buffer(String name) {
		this.name = name;
	}
}
