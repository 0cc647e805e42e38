package com.callenia.a;

/**
 * Game state events the host screen reacts to.
 */
public interface GameListener {
    void initGame();

    void onGameStarted();

    void onGameIdle();
}
