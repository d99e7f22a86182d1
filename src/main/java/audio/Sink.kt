package audio

/** The audio sink whose track is released (caller's). */
interface Sink
