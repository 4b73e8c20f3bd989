package com.mivorio.dev230101.app214421;

/**
 * How sounds reach the player. STREAM: assets and remote files are played where they are.
 */
enum PlayerType { STREAM }
