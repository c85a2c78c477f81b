"""Writes the blank sounds (resources 123-126) in forms MicroEmulator's media players accept.

MicroEmulator plays audio/midi and sampled audio/x-wav but has no AMR player, so the three
effect sounds keep their .amr names and hold a short silent WAV; SoundManager opens them as
audio/x-wav. The music is a standard MIDI file whose one track is silent for four seconds, so a
looping player doesn't spin on an empty track.
"""
import struct

from common import Out


def wav(ms):
    """Mono 16-bit PCM at 8000 Hz, all zero samples."""
    rate = 8000
    samples = bytes(rate * ms // 1000 * 2)
    body = b"WAVE" + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
    body += b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


def midi():
    """Format 0, 96 ticks a beat, 120 beats a minute; the end of track comes after 8 beats."""
    track = Out()
    track.u8(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20)  # tempo 500000 us a beat
    track.u8(0x86, 0x00, 0xFF, 0x2F, 0x00)  # delta 768 ticks, end of track
    out = Out()
    out.raw(b"MThd").s32(6).s16(0, 1, 96)
    out.raw(b"MTrk").s32(len(track.data)).raw(bytes(track.data))
    return out


if __name__ == "__main__":
    for name in ("accept.amr", "cancel.amr", "scroll.amr"):
        Out().raw(wav(100)).save(name)
    midi().save("two_fingers.mid")
