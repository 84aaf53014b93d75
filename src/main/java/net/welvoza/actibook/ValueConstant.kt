/*
 * Holds app-wide constants: a user-agent token and an in-app purchase currency code.
 */
package net.welvoza.actibook

class ValueConstant {
    companion object {
        const val WELVOZA_APP_USER_AGENT = "WelvoZaMovileApp"
        const val IN_APP_PURCHASE_CURRENCY = "JPY"
    }
}
