/*
 * Lists the app's tabs in order, each with a full title and a shorter label.
 */
package com.drarizo.sara.ui.app

enum class AppTab(val title: String, val shortTitle: String) {
    Panel("Guvenlik Merkezi", "Panel"),
    Phishing("Phishing Kalkani", "Phishing"),
    Tehditler("Tehditler", "Tehditler"),
    Ayarlar("Ayarlar", "Ayarlar")
}
