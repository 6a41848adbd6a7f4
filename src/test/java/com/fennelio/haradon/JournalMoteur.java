package com.fennelio.haradon;

/** Reads the journal of engine calls kept by the engine stand-in (stubs/engine/game.c). */
final class JournalMoteur {
    private JournalMoteur() {}

    /** The calls made since the last read, each followed by ";". */
    static native String lire();
}
