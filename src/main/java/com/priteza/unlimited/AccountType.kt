package com.priteza.unlimited

/**
 * Account levels, with the values UpgradeActivity stores in the "account_value" preference.
 */
enum class AccountType(val value: Int) {
    FREE(0),
    RIPPLE(1),
    SPIN(2),
    WOLF(3),
    ELITE(4)
}
