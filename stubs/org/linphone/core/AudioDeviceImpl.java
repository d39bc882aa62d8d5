// Stand-in for the org.linphone.core SDK: audio output device entry (our own code, no media, no network).
package org.linphone.core;

final class AudioDeviceImpl implements AudioDevice {
    final String name;
    private final Type type;

    AudioDeviceImpl(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
