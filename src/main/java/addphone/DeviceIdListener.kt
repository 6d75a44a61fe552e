package addphone

/** Told the id of a registered device the user chose to unlink (MyDevicesFragment). */
interface DeviceIdListener {
    fun onDeviceIdReceived(deviceId: String)
}
