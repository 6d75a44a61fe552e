package app.barcode

/** The barcode types a card can show. */
enum class BarcodeType { QR, CODE39, CODE128, PDF417, AZTEC }
