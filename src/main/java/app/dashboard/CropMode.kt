package app.dashboard

/** How the cropper frames the picture. */
enum class CropMode {
    DEFAULT,
}
