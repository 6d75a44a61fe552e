package com.camera.overlay

/** A box for the camera preview: its size in pixels, the orientation it was made for and its aspect (long side / short side). */
class ScreenAspect {
    var aspect: Double = 0.0
    var width: Int = 0
    var height: Int = 0
    var orientation: Int = 0
}
