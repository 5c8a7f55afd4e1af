package com.elvalio.kit.rewards;

/**
 * An event of the game, kept in GameManager's archived event history. Nothing records events yet,
 * so the history stays empty.
 */
public class GameEventDefinition {
}
