package com.drarizo.sara.security.core

import android.content.Context
import android.hardware.input.InputManager
import android.hardware.usb.UsbManager
import android.view.InputDevice

/**
 * Lists external peripherals the platform reports: USB devices, USB accessories and external input
 * devices such as keyboards or mice that could inject input.
 */
class PeripheralGuard(private val context: Context) {

    /**
     * summary is null when nothing external is attached.
     */
    data class Detection(val summary: String?)

    fun detect(): Detection {
        val peripherals = mutableListOf<String>()
        val usbManager = context.getSystemService(UsbManager::class.java)
        // Either query may throw on devices without USB host support, which counts as none found.
        runCatching { usbManager?.deviceList?.values.orEmpty() }.getOrDefault(emptyList()).forEach { device ->
            peripherals += "USB cihazı: ${device.productName ?: device.deviceName}"
        }
        runCatching { usbManager?.accessoryList.orEmpty().toList() }.getOrDefault(emptyList()).forEach { accessory ->
            peripherals += "USB aksesuarı: ${accessory.manufacturer} ${accessory.model}"
        }
        val inputManager = context.getSystemService(InputManager::class.java)
        inputManager?.inputDeviceIds?.forEach { id ->
            val device = InputDevice.getDevice(id) ?: return@forEach
            if (device.isExternal && !device.isVirtual) {
                peripherals += "Harici giriş cihazı: ${device.name}"
            }
        }
        return Detection(
            summary = peripherals.takeIf { it.isNotEmpty() }?.joinToString(
                prefix = "Harici çevre birimi algılandı: ",
                separator = ", "
            )
        )
    }
}
