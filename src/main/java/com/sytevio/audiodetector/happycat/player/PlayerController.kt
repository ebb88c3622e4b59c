package com.sytevio.audiodetector.happycat.player

/**
 * Hands the shared [PlayerHolder] to the recording list controls.
 */
class PlayerController(val holder: PlayerHolder)
