package com.mivorio.dev230101.app214421;

/**
 * A command a player may or may not support (see Player.canPerform).
 */
interface PlaybackCommand {
    enum SeekCommand implements PlaybackCommand { SEEK_TO }
}
