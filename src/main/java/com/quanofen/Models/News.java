package com.quanofen.Models;

/**
 * A news item of the player's news list.
 */
public class News {
}
